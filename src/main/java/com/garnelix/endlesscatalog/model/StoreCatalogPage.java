/*
 * Persisted page of a StoreCatalog, named and keyed by pageKey, that holds the products placed on
 * it and its images. A page's identity is its catalog plus its pageKey, so equality and hash
 * depend on the catalog's own identity fields. StoreCatalogPageProduct in turn folds this page's
 * hash into its own.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;
import java.util.Collection;

public class StoreCatalogPage extends BaseDaoEnabled<StoreCatalogPage, Integer> implements Serializable, IEntity {

    public static final String TABLE_NAME = "store_catalog_page";
    private static final long serialVersionUID = -6287573915153186892L;

    /**
     * Unlike StoreCatalog.Columns, this interface does not extend IEntity.Columns and declares ID
     * itself.
     */
    public interface Columns {
        String NAME = "name";
        String ID = "_id";
        String PAGE_KEY = "page_key";
        String CATALOG_ID = "catalog_id";
    }

    private Integer id;
    private String name;
    private String pageKey;

    private StoreCatalog catalog;

    /**
     * Typed as ForeignCollection, unlike images, so it exposes ORMLite's collection API.
     */
    private ForeignCollection<StoreCatalogPageProduct> products;

    private Collection<StoreCatalogPageImage> images;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setProducts(ForeignCollection<StoreCatalogPageProduct> products) {
        this.products = products;
    }

    public ForeignCollection<StoreCatalogPageProduct> getProducts() {
        return products;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getPageKey() {
        return pageKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StoreCatalog getCatalog() {
        return catalog;
    }

    public void setCatalog(StoreCatalog catalog) {
        this.catalog = catalog;
    }

    public void setImages(Collection<StoreCatalogPageImage> images) {
        this.images = images;
    }

    public Collection<StoreCatalogPageImage> getImages() {
        return images;
    }

    @Override
    public int hashCode() {
        // Because catalog.hashCode depends on merchantCatalogId and catalogKey, changing those
        // catalog fields changes this page's hash. With a null catalog and a null pageKey the
        // result is 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((catalog == null) ? 0 : catalog.hashCode());
        result = prime * result + ((pageKey == null) ? 0 : pageKey.hashCode());
        return result;
    }

    /**
     * Requires catalog to be equal by StoreCatalog.equals and pageKey to match. id, name, products
     * and images are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StoreCatalogPage other = (StoreCatalogPage) obj;
        if (catalog == null) {
            if (other.catalog != null)
                return false;
        } else if (!catalog.equals(other.catalog))
            return false;
        if (pageKey == null) {
            if (other.pageKey != null)
                return false;
        } else if (!pageKey.equals(other.pageKey))
            return false;
        return true;
    }

}
