/*
 * Plain holder for one saved row. The MyItem accessors it overrides read and write its own fields.
 * Its fields match MyRecentsItem's one for one, except that position stands where MyRecentsItem
 * has time.
 */
package com.garnelix.endlesscatalog.model;

import java.io.Serializable;

/**
 * An item the user saved (table my_saved), ordered by position.
 */
public class MySavedItem extends MyItem<MySavedItem, Integer> implements Serializable {

	private static final long serialVersionUID = 6924734853922898226L;

	/**
	 * Has no default, so it is null on a new object until it is set or the row is read back.
	 */
	private Integer id;
	/**
	 * An int, so a new item sits at position 0 until setPosition is called; nothing here keeps
	 * positions unique.
	 */
	private int position;
	/**
	 * Read back through MyItemType's ordinals, so reordering that enum's constants changes what
	 * existing rows mean.
	 */
	private MyItemType itemType;
	private String itemId;
	private String userId;
	private String bgColor;
	private String name;
	private ImageData imageData;
	private String imageFile;

	public MySavedItem() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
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
