package com.garnelix.endlesscatalog.service;

/**
 * The MyFinds lists, one per ProductType; getName() is the "listname" request parameter.
 */
public enum ListType {
	PRODUCTS("products"), STORES("stores"), RECENT_SEARCHES("recentsearches"), RECENT_SCANS("recentscans");

	private final String name;

	private ListType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
