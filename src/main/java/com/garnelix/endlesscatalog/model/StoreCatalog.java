/*
 * Persisted catalog of a store, holding display data such as background colour, pillar image and
 * issue name, plus dates, a tag string and the key of the product last visited. It links to one
 * ManifestItem and holds collections of its pages and images, whose entries point back to it.
 * Identity for equals and hashCode is the pair merchantCatalogId and catalogKey, so two instances
 * with different ids but the same pair count as one catalog in sets and maps. StoreCatalogPage
 * folds this hash into its own, so changing either field changes the hashes of its pages.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public class StoreCatalog extends BaseDaoEnabled<StoreCatalog, Integer> implements Serializable, ITaggedEntity, IEntity {
    public static final String TABLE_NAME = "store_catalog";
    private static final long serialVersionUID = 3791896219580595999L;

    /**
     * Column names for queries on store_catalog; the shared entity columns come from
     * IEntity.Columns.
     */
    public interface Columns extends IEntity.Columns {
        String CATALOG_KEY = "catalog_key";
        String MANIFEST_ID = "manifest_id";
        String BG_COLOR = "bg_color";
        String PILLAR_IMG = "pillar_img";
        String ISSUE_NAME = "issue_name";
        String TAGS = "tags";
        String CATALOG_NAME = "catalog_name";
        String CATALOG_ID = "catalog_id";
        String PHONE = "phone";
        String DATE = "date";
        String EXPIRES_DATE = "expires_date";
        String STORE_NAME = "store_name";
        String LAST__VISIT_PRODUCT_DDKEY = "last_visit_product_ddkey";
    }

    private Integer id;
    private String catalogKey;
    private ManifestItem manifestItem;
    private String backgroundColor;
    private ImageData pillarImage;
    private String issueName;
    private String tags;
    private String catalogName;
    private String merchantCatalogId;
    private String phone;
    private Date date;
    private Date expiresDate;
    private String storeName;
    /**
     * A primitive, so it reads 0 until it is set.
     */
    private long lastVisitProductDdkey;

    /**
     * Pages of this catalog; each StoreCatalogPage refers back to its catalog.
     */
    private Collection<StoreCatalogPage> pages;

    /**
     * Images attached directly to the catalog, as opposed to the per-page images in
     * StoreCatalogPageImage.
     */
    private Collection<StoreCatalogImage> images;


    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }


    public ImageData getPillarImage() {
        return pillarImage;
    }

    public void setPillarImage(ImageData pillarImage) {
        this.pillarImage = pillarImage;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getIssueName() {
        return issueName;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    public ManifestItem getManifestItem() {
        return manifestItem;
    }

    public void setManifestItem(ManifestItem manifestItem) {
        this.manifestItem = manifestItem;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getCatalogKey() {
        return catalogKey;
    }

    public void setCatalogKey(String catalogKey) {
        this.catalogKey = catalogKey;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getMerchantCatalogId() {
        return merchantCatalogId;
    }

    public void setMerchantCatalogId(String merchantCatalogId) {
        this.merchantCatalogId = merchantCatalogId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(Date expiresDate) {
        this.expiresDate = expiresDate;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }


    public void setPages(Collection<StoreCatalogPage> pages) {
        this.pages = pages;
    }

    public Collection<StoreCatalogPage> getPages() {
        return pages;
    }

    public void setImages(Collection<StoreCatalogImage> images) {
        this.images = images;
    }

    public Collection<StoreCatalogImage> getImages() {
        return images;
    }

    public long getLastVisitProductDdkey() {
        return lastVisitProductDdkey;
    }

    public void setLastVisitProductDdkey(long lastVisitProductDdkey) {
        this.lastVisitProductDdkey = lastVisitProductDdkey;
    }

    @Override
    public int hashCode() {
        // Combines the two identity fields, using 0 for null. With both null the result is 31 *
        // (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((merchantCatalogId == null) ? 0 : merchantCatalogId.hashCode());
        result = prime * result + ((catalogKey == null) ? 0 : catalogKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only merchantCatalogId and catalogKey, treating two nulls as equal, so hashCode
        // stays consistent with it.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // StoreCatalog.
        if (getClass() != obj.getClass())
            return false;
        StoreCatalog other = (StoreCatalog) obj;
        if (merchantCatalogId == null) {
            if (other.merchantCatalogId != null)
                return false;
        } else if (!merchantCatalogId.equals(other.merchantCatalogId))
            return false;

        if (catalogKey == null) {
            if (other.catalogKey != null)
                return false;
        } else if (!catalogKey.equals(other.catalogKey))
            return false;

        return true;
    }

}
