/*
 * DAO-enabled, serializable row that links an ontology node to one ImageData under an Integer id;
 * Columns names the node and image data key columns.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

public class OntologyNodeImage extends BaseDaoEnabled<OntologyNodeImage, Integer> implements Serializable, IEntity, IImageDataProvider {

	private static final long serialVersionUID = -3957315278155137476L;

	public static final String TABLE_NAME = "ontology_node_image";
	
	public static interface Columns extends IEntity.Columns {
		public static final String NODE_ID = "node_id";
		public static final String IMAGE_DATA_ID = "image_data_id";
	}

	private Integer id;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}	

	/**
	 * Held as an object reference and passed in and out unchanged by the accessors below.
	 */
	private ImageData imageData;
	
	@Override
	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	@Override
	public ImageData getImageData() {
		return imageData;
	}
	
	/**
	 * The node this image belongs to, read and written only through getNode and setNode.
	 */
	private OntologyNode node;

	public OntologyNode getNode() {
		return node;
	}

	public void setNode(OntologyNode node) {
		this.node = node;
	}
	
}
