package com.garnelix.endlesscatalog.model;

/**
 * Stored by ordinal (ENUM_INTEGER), so the order of the constants is part of the schema.
 */
public enum MyItemType {

	CATEGORY, PRODUCT, CATALOG;

	/**
	 * The constant whose ordinal is value.
	 */
	public static MyItemType valueOf(int value) {
		return values()[value];
	}

}
