/*
 * Holds detached views keyed by position for reuse, at most one per position, with put replacing
 * any earlier view. get hands a view out and removes it, while peek only looks. clear asks the
 * owning RecycableViewGroup to remove each stored view as a detached child, then empties the map.
 */
package com.garnelix.endlesscatalog.views;

import android.util.SparseArray;
import android.view.View;

public class RecycleBin {
	
	private SparseArray<View> scrapHeap = new SparseArray<View>();
	private final RecycableViewGroup viewGroup;

	public static interface RecycableViewGroup {
		void removeDetachedView(View child, boolean animate);
	}
	
	public RecycleBin(RecycableViewGroup viewGroup) {
		super();
		this.viewGroup = viewGroup;
	}
	
	public void put(int position, View v) {
		scrapHeap.put(position, v);
	}
	
	public int size() {
		return scrapHeap.size();
	}
	
	public View get(int pos) {
		View result = scrapHeap.get(pos);
		if (result != null) {
			scrapHeap.delete(pos);
		}
		return result;
	}

	public View peek(int pos) {
		return scrapHeap.get(pos);
	}
	
	public void clear() {
		final int count = scrapHeap.size();
		for (int i = 0; i < count; i++) {
			final View view = scrapHeap.valueAt(i);
			if (view != null) {
				viewGroup.removeDetachedView(view, false);
			}
		}

		scrapHeap.clear();
	}
	
	/**
	 * SparseArray.indexOfValue compares by reference, so only this exact view instance matches.
	 */
	public boolean containsView(View v) {
		return scrapHeap.indexOfValue(v) >= 0;
	}
}
