/*
 * Persisted row that links one RootItem to one ImageData, exposing that image through
 * IImageDataProvider so it can be handled like other image holders.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

public class RootItemImage extends BaseDaoEnabled<RootItemImage, Integer> implements Serializable, IImageDataProvider, IEntity {
	public static final String TABLE_NAME = "root_item_image";

	private static final long serialVersionUID = -8173758956627974349L;

	/**
	 * Column names for queries on root_item_image; the shared entity columns come from
	 * IEntity.Columns, and these add the two link columns.
	 */
	public interface Columns extends IEntity.Columns {
		public final static String ROOT_ITEM_ID = "root_item_id";
		public final static String IMAGE_DATA_ID = "image_data_id";
	}

    private Integer id;
	private RootItem rootItem;
	private ImageData imageData;

	public ImageData getImageData() {
		return imageData;
	}

	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public RootItem getRootItem() {
		return rootItem;
	}

	public void setRootItem(RootItem rootItem) {
		this.rootItem = rootItem;
	}
}
