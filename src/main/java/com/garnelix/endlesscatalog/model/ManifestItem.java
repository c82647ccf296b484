/*
 * A persisted record of one manifest entry, a file name with its type code and last-modified
 * stamp, holding nothing but plain accessors; OntologyNode refers to it through its manifestItem
 * field.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

/**
 * One row per parsed XML file. itemType holds a CatalogDataType value code, not an ordinal.
 */
public class ManifestItem extends BaseDaoEnabled<ManifestItem, Integer> implements Serializable, IEntity {

	private static final long serialVersionUID = 5009184330492184542L;

	/**
	 * An Integer with no default, so it stays null on a new object, unlike ImageData's id, which
	 * starts at 0.
	 */
	private Integer id;
	private String fileName;
	private int itemType;
	private long lastModified;

	public ManifestItem() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

}
