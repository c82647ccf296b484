/*
 * Holds the stores of a reply; the getter returns the live list, so callers add to it directly.
 */
package com.garnelix.endlesscatalog.service.retailigence;

import com.garnelix.endlesscatalog.model.Store;

import java.util.ArrayList;
import java.util.List;

public class RetailigenceResponce {
	private List<Store> stores = new ArrayList<Store>();

	public List<Store> getStores() {
		return stores;
	}
}
