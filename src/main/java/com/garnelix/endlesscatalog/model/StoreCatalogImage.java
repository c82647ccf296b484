/*
 * Persisted row that attaches one ImageData to a StoreCatalog, serving that image through
 * IImageDataProvider; several rows may point to the same catalog.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

public class StoreCatalogImage extends BaseDaoEnabled<StoreCatalogImage, Integer> implements Serializable, IEntity, IImageDataProvider {
    public static final String TABLE_NAME = "store_catalog_image";
    private static final long serialVersionUID = -3957315278155137476L;

    /**
     * Column names for queries on store_catalog_image: the catalog link and the image link, plus
     * the shared entity columns.
     */
    public interface Columns extends IEntity.Columns {
        String IMAGE_DATA_ID = "image_data_id";
        String CATALOG_ID = "catalog_id";

    }

    private Integer id;

    private StoreCatalog catalog;
    private ImageData imageData;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public ImageData getImageData() {
        return imageData;
    }

    @Override
    public void setImageData(ImageData imageData) {
        this.imageData = imageData;
    }

    public StoreCatalog getCatalog() {
        return catalog;
    }

    public void setCatalog(StoreCatalog catalog) {
        this.catalog = catalog;
    }
}
