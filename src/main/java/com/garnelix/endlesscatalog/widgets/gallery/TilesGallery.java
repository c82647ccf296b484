package com.garnelix.endlesscatalog.widgets.gallery;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Drops a lone recycled view when the adapter has more than one item.
 */
public class TilesGallery extends PageGallery
{

	public TilesGallery(Context context)
	{
		super(context);
	}

	public TilesGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TilesGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void recycleAllViews()
	{
		super.recycleAllViews();
		// drop a single recycled view when the adapter holds more than one item
		if (mRecycler.size() == 1 && mAdapter != null && mAdapter.getCount() > 1)
			mRecycler.clear();
	}

}
