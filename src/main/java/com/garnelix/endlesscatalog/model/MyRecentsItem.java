/*
 * Plain holder for one recents row. The MyItem accessors it overrides read and write its own
 * fields. Its fields match MySavedItem's one for one, except that time stands where MySavedItem
 * has position.
 */
package com.garnelix.endlesscatalog.model;

import java.io.Serializable;

/**
 * An item the user viewed recently (table my_recents); time is when it was last seen.
 */
public class MyRecentsItem extends MyItem<MyRecentsItem, Integer> implements Serializable {

	private static final long serialVersionUID = -5997674704178659300L;

	/**
	 * Has no default, so it is null on a new object until it is set or the row is read back.
	 */
	private Integer id;
	private long time;
	/**
	 * Read back through MyItemType's ordinals, so reordering that enum's constants changes what
	 * existing rows mean.
	 */
	private MyItemType itemType;
	private String itemId;
	private String userId;
	private String bgColor;
	private String name;
	/**
	 * A whole ImageData object rather than a plain id; ImageData equality ignores its id, so two
	 * rows can hold equal images under different ids.
	 */
	private ImageData imageData;
	private String imageFile;

	public MyRecentsItem() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public MyItemType getItemType() {
		return itemType;
	}

	@Override
	public void setItemType(MyItemType itemType) {
		this.itemType = itemType;
	}

	@Override
	public String getItemId() {
		return itemId;
	}

	@Override
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getBgColor() {
		return bgColor;
	}

	@Override
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ImageData getImageData() {
		return imageData;
	}

	@Override
	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	@Override
	public String getImageFile() {
		return imageFile;
	}

	@Override
	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

}
