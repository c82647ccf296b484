/*
 * Serializable record of one user's filter entry: the owner's user id, a MyItemType and an integer
 * value, plus an Integer id. Columns gives the column names for these fields.
 */
package com.garnelix.endlesscatalog.model;

import java.io.Serializable;

public class MyCatalogFilterItem implements Serializable, IEntity {

	private static final long serialVersionUID = 7729547475107703241L;
	public static final String TABLE_NAME = "mycatalog_filter";

	
	public static interface Columns extends IEntity.Columns {
		public static final String ITEM_TYPE = "item_type";
		public static final String ITEM_VALUE = "item_value";
		public static final String USER_ID = "user_id";
	}
	
	private Integer id;
	
	private MyItemType itemType;

	private String userId;

	private int itemValue;
	

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}
	
	public MyItemType getItemType() {
		return itemType;
	}

	public void setItemType(MyItemType itemType) {
		this.itemType = itemType;
	}

	/**
	 * Leaves every field at its default, with itemType null and itemValue 0.
	 */
	public MyCatalogFilterItem(){}
	
	public MyCatalogFilterItem(String userId, int filterItemType, int filterItemValue){
		this.userId = userId;
		// This overload converts the integer code with MyItemType.valueOf before storing it; the
		// next one stores the enum as given.
		this.itemType = MyItemType.valueOf(filterItemType);
		this.itemValue = filterItemValue;
	}
	
	public MyCatalogFilterItem(String userId, MyItemType itemType, int itemValue){
		this.userId = userId;
		this.itemType = itemType;
		this.itemValue = itemValue;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}


	public int getItemValue() {
		return itemValue;
	}

	public void setItemValue(int itemValue) {
		this.itemValue = itemValue;
	}
	
}
