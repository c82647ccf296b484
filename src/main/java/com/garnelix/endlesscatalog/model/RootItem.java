package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

/**
 * An entry of the root page. itemType is a CatalogDataType value code and itemId the id of the
 * OntologyNode or StoreCatalog it stands for. data holds that entity in memory only; it is not a
 * column.
 */
public class RootItem extends BaseDaoEnabled<RootItem, Integer> implements Serializable, ITaggedEntity, IImageDataProvider {

	private static final long serialVersionUID = 124927720404019454L;

	private Integer id;
	private int itemType;
	private int itemId;
	private int position;
	private String tags;
	private String name;
	private int catalogNum;
	private int catalogIssueCount;
	private int catalogIssueNum;
	private String catalogIssueName;
	private String backgroundColor;
	private Date dateTime;
	private Date expiresDate;
	/**
	 * Filled by the ORM directly, not through accessors.
	 */
	private ForeignCollection<RootItemImage> images;

	private transient IEntity data;

	public RootItem() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public String getTags() {
		return tags;
	}

	@Override
	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getName() {
		return name;
	}

	/** The search dialog's catalogs filter matches this text. */
	@Override
	public String toString() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCatalogNum() {
		return catalogNum;
	}

	public void setCatalogNum(int catalogNum) {
		this.catalogNum = catalogNum;
	}

	public int getCatalogIssueCount() {
		return catalogIssueCount;
	}

	public void setCatalogIssueCount(int catalogIssueCount) {
		this.catalogIssueCount = catalogIssueCount;
	}

	public int getCatalogIssueNum() {
		return catalogIssueNum;
	}

	public void setCatalogIssueNum(int catalogIssueNum) {
		this.catalogIssueNum = catalogIssueNum;
	}

	public String getCatalogIssueName() {
		return catalogIssueName;
	}

	public void setCatalogIssueName(String catalogIssueName) {
		this.catalogIssueName = catalogIssueName;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public Date getExpiresDate() {
		return expiresDate;
	}

	public void setExpiresDate(Date expiresDate) {
		this.expiresDate = expiresDate;
	}

	public ForeignCollection<RootItemImage> getImages() {
		return images;
	}

	public IEntity getData() {
		return data;
	}

	public void setData(IEntity data) {
		this.data = data;
	}

	/**
	 * The image data of the first RootItemImage, or null when there is none.
	 */
	@Override
	public ImageData getImageData() {
		ImageData img = null;
		if (images != null) {
			CloseableIterator<RootItemImage> it = images.closeableIterator();
			try {
				if (it.hasNext()) {
					img = it.next().getImageData();
				}
				it.close();
			} catch (SQLException e) {
			}
		}
		return img;
	}

	/**
	 * The image comes from the images collection, so there is nothing to set here.
	 */
	@Override
	public void setImageData(ImageData imageData) {
	}

}
