/*
 * Plain persisted record of one product, with accessors only; no field is computed from another,
 * so nothing here keeps price and priceString, or imageUrl and imageData, in step. It implements
 * IImageDataProvider by storing the ImageData directly, whereas RootItem reads its image from its
 * image collection and ignores setImageData.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

/**
 * A product from a search result or a catalog page, identified by ddkey. shipping is stored by
 * ordinal, not by Shipping.getValue().
 */
public class Product extends BaseDaoEnabled<Product, Integer> implements Serializable, IEntity, IImageDataProvider {

	private static final long serialVersionUID = 352094945704383322L;

	/**
	 * Has no default, so it is null on a new object until it is set or the row is read back.
	 */
	private Integer id;
	private String url;
	private String imageUrl;
	/**
	 * Set separately from priceString; nothing here derives one from the other, and hidePrice does
	 * not change what either getter returns.
	 */
	private double price;
	private String priceString;
	private long ddkey;
	private String title;
	private String description;
	/**
	 * A String here, though ImageData keeps its siteId as a long.
	 */
	private String siteId;
	private String siteName;
	private boolean onSale;
	private boolean hidePrice;
	private boolean ad;
	/**
	 * Null on a new object; because the column holds the ordinal, reordering Shipping's constants
	 * changes the meaning of stored rows.
	 */
	private Shipping shipping;
	private int type;
	private ImageData imageData;
	private boolean isVisual;

	public Product() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPriceString() {
		return priceString;
	}

	public void setPriceString(String priceString) {
		this.priceString = priceString;
	}

	public long getDdkey() {
		return ddkey;
	}

	public void setDdkey(long ddkey) {
		this.ddkey = ddkey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public boolean getOnSale() {
		return onSale;
	}

	public void setOnSale(boolean onSale) {
		this.onSale = onSale;
	}

	public boolean getHidePrice() {
		return hidePrice;
	}

	public void setHidePrice(boolean hidePrice) {
		this.hidePrice = hidePrice;
	}

	public boolean getAd() {
		return ad;
	}

	public void setAd(boolean ad) {
		this.ad = ad;
	}

	public Shipping getShipping() {
		return shipping;
	}

	public void setShipping(Shipping shipping) {
		this.shipping = shipping;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public ImageData getImageData() {
		return imageData;
	}

	@Override
	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	public boolean getIsVisual() {
		return isVisual;
	}

	public void setIsVisual(boolean isVisual) {
		this.isVisual = isVisual;
	}

}
