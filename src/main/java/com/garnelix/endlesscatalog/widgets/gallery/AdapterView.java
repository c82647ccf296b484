package com.garnelix.endlesscatalog.widgets.gallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the gallery: a view group whose children come from an adapter. It keeps the positions
 * (first visible, selected, next selected, last reported selection), the item count, and the
 * item listeners. The item click listener also gets the tap event and reports whether it handled
 * it.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup
{
	public static final int INVALID_POSITION = -1;

	/**
	 * Adapter position of the first child.
	 */
	int mFirstPosition = 0;
	int mSelectedPosition = INVALID_POSITION;
	/**
	 * The selection that the next layout applies; equal to mSelectedPosition when none is pending.
	 */
	int mNextSelectedPosition = INVALID_POSITION;
	/**
	 * The selection last reported to the OnItemSelectedListener.
	 */
	int mOldSelectedPosition = INVALID_POSITION;
	int mItemCount;
	/**
	 * Set when the adapter's data changed; cleared by the next layout.
	 */
	boolean mDataChanged;
	boolean mInLayout = false;
	/**
	 * While true, requestLayout does nothing.
	 */
	boolean mBlockLayoutRequests = false;

	OnItemClickListener mOnItemClickListener;
	OnItemSelectedListener mOnItemSelectedListener;

	final DataSetObserver mDataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			mDataChanged = true;
			mItemCount = getAdapter().getCount();
			requestLayout();
		}

		@Override
		public void onInvalidated()
		{
			mDataChanged = true;
			mItemCount = 0;
			requestLayout();
		}
	};

	private final Runnable mSelectionNotifier = new Runnable()
	{
		@Override
		public void run()
		{
			fireOnSelected();
		}
	};

	public interface OnItemClickListener
	{
		/**
		 * @param evt the tap that made the click
		 * @return true if the click was handled
		 */
		boolean onItemClick(AdapterView<?> parent, View view, int position, long id, MotionEvent evt);
	}

	public interface OnItemSelectedListener
	{
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}

	public AdapterView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract View getSelectedView();

	public abstract void setSelection(int position);

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		mOnItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		mOnItemSelectedListener = listener;
	}

	public int getSelectedItemPosition()
	{
		return mNextSelectedPosition;
	}

	public int getFirstVisiblePosition()
	{
		return mFirstPosition;
	}

	public int getCount()
	{
		return mItemCount;
	}

	void setNextSelectedPositionInt(int position)
	{
		mNextSelectedPosition = position;
	}

	void setSelectedPositionInt(int position)
	{
		mSelectedPosition = position;
	}

	@Override
	public void requestLayout()
	{
		if (!mBlockLayoutRequests)
			super.requestLayout();
	}

	/**
	 * Reports the selection to the listener if it differs from the last one reported. Inside a
	 * layout the report is posted, so the listener never changes views while they are laid out.
	 */
	void checkSelectionChanged()
	{
		if (mSelectedPosition == mOldSelectedPosition)
			return;
		mOldSelectedPosition = mSelectedPosition;
		if (mInLayout || mBlockLayoutRequests)
		{
			removeCallbacks(mSelectionNotifier);
			post(mSelectionNotifier);
		}
		else
		{
			fireOnSelected();
		}
	}

	private void fireOnSelected()
	{
		if (mOnItemSelectedListener == null)
			return;
		int position = mSelectedPosition;
		if (position >= 0 && getAdapter() != null)
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
		else
			mOnItemSelectedListener.onNothingSelected(this);
	}
}
