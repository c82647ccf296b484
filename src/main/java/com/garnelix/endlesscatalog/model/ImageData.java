package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;
import java.util.Objects;

/**
 * One image request: where the file lives and how it should be served. id, width and height start
 * at 0, not null; an id of 0 means the object has no stored row yet.
 */
public class ImageData extends BaseDaoEnabled<ImageData, Integer> implements Serializable, IEntity, Cloneable {

	private static final long serialVersionUID = 407508881739294178L;

	private Integer id = 0;
	private String fileUrl;
	private Integer width = 0;
	private Integer height = 0;
	private long siteId;
	private String cat;
	private String fileName;
	private float grow;
	private boolean matting;

	public ImageData() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public float getGrow() {
		return grow;
	}

	public void setGrow(float grow) {
		this.grow = grow;
	}

	public boolean getMatting() {
		return matting;
	}

	public void setMatting(boolean matting) {
		this.matting = matting;
	}

	/**
	 * Copies every field of other into this object, the id included. Nothing is saved.
	 */
	public void assign(ImageData other) {
		id = other.id;
		fileUrl = other.fileUrl;
		width = other.width;
		height = other.height;
		siteId = other.siteId;
		cat = other.cat;
		fileName = other.fileName;
		grow = other.grow;
		matting = other.matting;
	}

	/**
	 * A separate copy: changing its fields leaves this object as it is.
	 */
	@Override
	public ImageData clone() throws CloneNotSupportedException {
		return (ImageData) super.clone();
	}

	/**
	 * Compares the fields that make up the image request; the id is ignored, so a stored row and
	 * an unsaved copy of the same request are equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fileUrl, width, height, siteId, cat, fileName, grow, matting);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ImageData other = (ImageData) obj;
		return Objects.equals(fileUrl, other.fileUrl) && Objects.equals(width, other.width)
				&& Objects.equals(height, other.height) && siteId == other.siteId
				&& Objects.equals(cat, other.cat) && Objects.equals(fileName, other.fileName)
				&& Float.compare(grow, other.grow) == 0 && matting == other.matting;
	}

}
