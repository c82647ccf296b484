/*
 * Persisted image entry for a catalog page, holding three ImageData links named source, thumb and
 * preview. Each entry refers both to its page and directly to the page's catalog.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

public class StoreCatalogPageImage extends BaseDaoEnabled<StoreCatalogPageImage, Integer> implements Serializable, IEntity {
    public static final String TABLE_NAME = "store_catalog_page_image";
    private static final long serialVersionUID = -2216343534285555033L;

    /**
     * Column names for queries on store_catalog_page_image, with one column per ImageData link.
     */
    public interface Columns {
        String ID = "_id";
        String PAGE_ID = "page_id";
        String IMAGE_DATA_ID_SRC = "image_data_id_src";
        String IMAGE_DATA_ID_THUMB = "image_data_id_thumb";
        String IMAGE_DATA_ID_PREVIEW = "image_data_id_preview";
        String CATALOG_ID = "catalog_id";
    }

    private Integer id;

    private StoreCatalogPage page;

    /**
     * Stored next to page, so it can point to a different catalog than page.getCatalog(); whatever
     * sets it must keep the two in step.
     */
    private StoreCatalog catalog;

    /**
     * The source, thumb and preview links are independent, and any of them may be null.
     */
    private ImageData source;

    private ImageData thumb;

    private ImageData preview;


	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setPage(StoreCatalogPage page) {
        this.page = page;
    }

    public StoreCatalogPage getPage() {
        return page;
    }

    public void setCatalog(StoreCatalog catalog) {
		this.catalog = catalog;
	}

	public StoreCatalog getCatalog() {
		return catalog;
	}

	public void setSource(ImageData source) {
        this.source = source;
    }

    public ImageData getSource() {
        return source;
    }

    public void setThumb(ImageData thumb) {
        this.thumb = thumb;
    }

    public ImageData getThumb() {
        return thumb;
    }

    public void setPreview(ImageData preview) {
        this.preview = preview;
    }

    public ImageData getPreview() {
        return preview;
    }

}
