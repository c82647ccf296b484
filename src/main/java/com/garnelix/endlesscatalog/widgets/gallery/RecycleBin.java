/*
 * Holds detached views keyed by adapter position, so a gallery can reuse the view at the same
 * position. get hands a view out and removes it, while peek leaves it in place. clear asks the
 * owning group to remove each held view as detached and then empties the map.
 */
package com.garnelix.endlesscatalog.widgets.gallery;

import android.util.SparseArray;
import android.view.View;

public class RecycleBin
{

	public RecycleBin(RecycableViewGroup viewGroup)
	{
		this.viewGroup = viewGroup;
	}

	public static interface RecycableViewGroup
	{
		public void removeDetachedView(View child, boolean animate);
	}

	private final RecycableViewGroup viewGroup;

	private SparseArray<View> scrapHeap;
	{
		scrapHeap = new SparseArray<View>();
	}

	/**
	 * One view per position: putting a second view at a position replaces the first in the map,
	 * and the group is not asked to remove the first.
	 */
	public void put(int position, View v)
	{
		scrapHeap.put(position, v);
	}

	public int size()
	{
		return scrapHeap.size();
	}

	/**
	 * @param position
	 * @return A previously scrapped view that is at the specified position or
	 *         null
	 */
	public View get(int position)
	{
		View result = scrapHeap.get(position);
		if (result != null)
		{
			scrapHeap.delete(position);
		}
		return result;
	}

	public View peek(int position)
	{
		return scrapHeap.get(position);
	}

	public void clear()
	{
		int count = scrapHeap.size();
		for (int i = 0; i < count; i++)
		{
			View view = scrapHeap.valueAt(i);
			if (view != null)
			{
				viewGroup.removeDetachedView(view, false);
			}
		}
		scrapHeap.clear();
	}

	public boolean containsView(View v)
	{
		return scrapHeap.indexOfValue(v) >= 0;
	}
}
