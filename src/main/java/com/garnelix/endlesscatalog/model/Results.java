/*
 * Bundles one search result: the filter used, the matching stores and products, and a total count.
 * Listeners kept in a synchronized set are notified by onUpdated, and because it is a set, a
 * listener added twice is still called only once per update.
 */
package com.garnelix.endlesscatalog.model;

import com.garnelix.endlesscatalog.service.Filter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Results {
	
	public Filter filter;
	public List<Store> stores;
	public List<Product> items;
	public int totalCount;

	public Results(){
		
	}
	
	/**
	 * HashSet iteration order is unspecified, so listeners are called in no fixed order.
	 */
	private Set<OnUpdateListener> onUpdateListeners = Collections.synchronizedSet(new HashSet<OnUpdateListener>());
	
	public void registerOnUpdateListener(OnUpdateListener updateListener) {
		onUpdateListeners.add(updateListener);
	}

	public void unregisterOnUpdateListener(OnUpdateListener updateListener) {
		onUpdateListeners.remove(updateListener);
	}

	public void onUpdated() {
		// Walks a copy taken under the set's lock, so a listener may register or unregister meanwhile.
		for (OnUpdateListener onUpdateListener : onUpdateListeners.toArray(new OnUpdateListener[0])) {
			onUpdateListener.onUpdated();
		}
	}

	public interface OnUpdateListener {
		public void onUpdated();
	}
	
}
