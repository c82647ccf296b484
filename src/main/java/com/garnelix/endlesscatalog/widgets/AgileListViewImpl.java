/*
 * Shows adapter items as a horizontally scrolling row, creating child views only for the visible
 * span and recycling the rest by view type. A touch goes through onInterceptTouchEvent or
 * onTouchEvent: a down records the start point, a move past a small threshold becomes a drag, and
 * a lift becomes a click or a fling. Drags and flings only change mListLeft through scrollList and
 * request a layout. onLayout then drops off-screen children, fills gaps on either side from the
 * adapter and places the children in a row. The placement starts at mListLeft + mListLeftOffset. A
 * DynamicStrategy, when set, drives the fling frame by frame, and an optional scroll bar is
 * updated after each placement.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.garnelix.endlesscatalog.utils.DynamicStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class AgileListViewImpl extends AdapterView<Adapter> {
	
	private final static String TAG = AgileListViewImpl.class.getSimpleName();

	private final static int INVALID_INDEX = -1;
	private final static int TOUCH_STATE_RESTING = 0;
	private final static int TOUCH_STATE_CLICK = 1;
	private final static int TOUCH_STATE_SCROLL = 2;
	/**
	 * Pixel distance a finger may move from the down point, on either axis, before a press becomes
	 * a drag.
	 */
	private final static int TOUCH_SCROLL_THRESHOLD = 10;
	/**
	 * Velocity below which the fling strategy counts as stopped and the frame loop ends.
	 */
	private static final float VELOCITY_TOLERANCE = 0.5f;
	private static final int LAYOUT_MODE_BELOW = 0;
	private static final int LAYOUT_MODE_ABOVE = 1;
	/**
	 * Units for VelocityTracker.computeCurrentVelocity; 1000 gives X velocity in pixels per
	 * second.
	 */
	private static final int PIXELS_PER_SECOND=1000;
	/**
	 * Default mode measures each child at its natural width; MEASURE_MODE_FILL_WIDTH forces every
	 * child to this view's width.
	 */
	public static final int MEASURE_MODE_DEFAULT=0;
	public static final int MEASURE_MODE_FILL_WIDTH=1;
	
	private Adapter mAdapter;
	private Rect mRect;
	private DynamicStrategy mDynamicStrategy;

	/**
	 * Held children in left-to-right order, so index 0 is the view at adapter position
	 * mFirstItemPosition.
	 */
	private class ItemHolder {

		private ArrayList<View> items = new ArrayList<>();

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns null for an index out of range, which lets the removal loops stop when the list
		 * runs out.
		 */
		public View get(int index) {
			return index >= 0 && index < getCount() ? items.get(index) : null;
		}

		/**
		 * Uses removeViewInLayout so detaching children does not by itself trigger another layout
		 * pass.
		 */
		public void removeAll(ViewGroup parent) {
			for (View v : items) {
				parent.removeViewInLayout(v);
			}
			items.clear();
		}

		public void remove(ViewGroup parent, View v) {
			parent.removeViewInLayout(v);
			items.remove(v);
		}

		/**
		 * Only updates the ordered list; the caller attaches the child to the ViewGroup, so both
		 * orders must be kept in step. A negative index appends and any other index inserts there.
		 */
		public void add(ViewGroup parent, View child, int index,
				LayoutParams params, boolean preventRequestLayout) {
			if (index < 0) {
				items.add(child);
			} else {
				items.add(index, child);
			}
		}
	}

	/**
	 * Pool of detached views keyed by adapter view type. Views are handed out first-in first-out
	 * and passed back to getView as convertView.
	 */
	private class ItemsCache {
		private final HashMap<Integer, LinkedList<View>> cache = new HashMap<>();

		public void add(int viewType, View v) {
			if (!cache.containsKey(viewType)) {
				cache.put(viewType, new LinkedList<View>());
			}
			LinkedList<View> list = cache.get(viewType);
			list.addLast(v);
		}

		/**
		 * Returns null when the type has no list or an empty one, and the adapter then creates a
		 * fresh view.
		 */
		public View get(int viewType) {
			if (cache.containsKey(viewType)) {
				LinkedList<View> list = cache.get(viewType);
				if (list.size() > 0) {
					View v = list.getFirst();
					list.remove(v);
					return v;
				}
			} 
			return null;
		}
	}

	private ItemHolder items = new ItemHolder();
	private ItemsCache cache = new ItemsCache();
	private VelocityTracker mVelocityTracker;
	private int mTouchStartX;
	private int mTouchStartY;
	private int mTouchState = TOUCH_STATE_RESTING;
	private DataSetObserver mDataSetObserver;
	private Runnable mLongPressRunnable;
	private Runnable mDynamicsRunnable;
	/**
	 * Total content width, found once the last adapter item is placed; it stays 0 until then, and
	 * reset clears it.
	 */
	private int mMaxWidth =0;
	private int mFirstItemPosition;
	private int mLastItemPosition;
	/**
	 * Adapter position to start from at the next layout that finds no children, as after reset or
	 * a data change.
	 */
	private int mSelectedPosition = 0;
	private int mItemMeasureMode=MEASURE_MODE_DEFAULT;
	private AgileListView.IScrollBar mScrollBar =null;

	public AgileListViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxWidth =0;
		mFirstItemPosition = 0;
		mLastItemPosition = -1;
		mListLeft = 0;
		mListLeftOffset = 0;
		mListLeftStart = 0;
		// Turns on fading edges in both directions for this view.
		setHorizontalFadingEdgeEnabled(true);
		setVerticalFadingEdgeEnabled(true);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		View selectedView = null;
		if (items.getCount() > 0) {
			selectedView = items.get(0);
		}
		return selectedView;
	}
	
	/**
	 * Adapter position of the first held child whose left edge is on screen. If none is, index 0
	 * is used, giving mFirstItemPosition.
	 */
	public int getSelectedViewIndex() {
		int offsetIdx=0;
		for (int i=0; i<items.getCount(); i++) {
			View item=items.get(i);
			if (item.getLeft()>=0) {
				offsetIdx=i;
				break;
			}
		}
		return mFirstItemPosition+offsetIdx;
	}

	public void setItemMeasureMode(int mode) {
		mItemMeasureMode = mode;
	}
	
	public int getItemMeasureMode() {
		return mItemMeasureMode;
	}

	/**
	 * Drops all children and scroll state so the next layout rebuilds from mSelectedPosition. A
	 * min position of -Float.MAX_VALUE leaves the fling with no lower bound until the last item is
	 * measured again.
	 */
	private void reset() {
		items.removeAll(this);
		mMaxWidth=0;
		if (mDynamicStrategy!=null) {
			mDynamicStrategy.setMinPosition(-Float.MAX_VALUE);
		}
		mFirstItemPosition = 0;
		mLastItemPosition = -1;
		mListLeft = 0;
		mListLeftOffset = 0;
		mListLeftStart = 0;
		endTouchState();
		requestLayout();
		invalidate();
	}
	
	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			items.removeAll(this);
		}
		mAdapter = adapter;
		mSelectedPosition = 0;
		if (mDynamicStrategy!=null) {
			mDynamicStrategy.setMinPosition(-Float.MAX_VALUE);
		}
		if (mAdapter != null) {
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		reset();
	}

	@Override
	public void setSelection(int i) {
		mSelectedPosition = i;
	}
	
	/**
	 * Carries position and velocity over from the current strategy so a fling in progress
	 * continues under the new one. The max position is 0 because mListLeft is clamped to at most
	 * 0.
	 */
	public void setDynamicStrategy(DynamicStrategy dynamic) {
		if (mDynamicStrategy!=null) {
			dynamic.setState(mDynamicStrategy.getPosition(), mDynamicStrategy.getVelocity(), AnimationUtils.currentAnimationTimeMillis());
		}
		mDynamicStrategy = dynamic;
		mDynamicStrategy.setMaxPosition(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_CLICK) {
				return startScrollIfNeeded(ev);
			}
			// otherwise treated like the default case
		default:
			endTouch(0);
			break;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no children there is nothing to drag or click, so the event is declined.
		if (items.getCount() == 0) {
			return false;
		}
		
		float velocityX = 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_CLICK) {
				startScrollIfNeeded(ev);
			}

			if (mTouchState == TOUCH_STATE_SCROLL) {
				mVelocityTracker.addMovement(ev);
				int moveX = (int) ev.getX();
				// The drag distance is measured from the down point, and mListLeftStart is the
				// list position then. mListLeft therefore follows the finger exactly: 40 px right
				// of the start puts the list 40 px right of where it began.
				if (scrollList(moveX - mTouchStartX)) {
					onScrollFinished();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// A lift still in click state never crossed the threshold, so it is a tap on the child
			// under the finger.
			if (mTouchState == TOUCH_STATE_CLICK) {
				clickChildAt((int) ev.getX(), (int) ev.getY());
			} else if (mTouchState == TOUCH_STATE_SCROLL) {
				mVelocityTracker.addMovement(ev);
				mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
				velocityX = mVelocityTracker.getXVelocity();
			}
			endTouch(velocityX);
			break;

		default:
			endTouch(velocityX);
			break;
		}

		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mAdapter != null) {
			if (items.getCount() == 0) {
				mLastItemPosition = -1;
				if (mSelectedPosition > 0) {
					// Measures the items before the selected one to work out how far the list is
					// scrolled. mFirstItemPosition and mLastItemPosition are then set so that
					// fillListRight's first increment lands on mSelectedPosition, placed at x = 0.
					fillListLeft2(mSelectedPosition);
					mFirstItemPosition = mSelectedPosition;
					mLastItemPosition = mSelectedPosition-1;
					fillListRight(0,0);
				} else {
					fillListRight(mListLeft, 0);
				}
			} else {
				int offset = (mListLeft + mListLeftOffset)
						- items.get(0).getLeft();
				removeNonVisibleViews(offset);
				fillList(offset);
			}
			positionItems();
			invalidate();
		}
	}

	private void startTouch(MotionEvent ev) {
		// A new down stops any fling still running.
		removeCallbacks(mDynamicsRunnable);
		if (items.getCount() == 0) {
			return;
		}
		mTouchStartX = (int) ev.getX();
		mTouchStartY = (int) ev.getY();
		// Captures the current list position, since the first child's left equals mListLeft +
		// mListLeftOffset after layout; drags are measured from this value.
		mListLeftStart = items.get(0).getLeft() - mListLeftOffset;

		startLongPressCheck();

		if (mVelocityTracker!=null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		mTouchState = TOUCH_STATE_CLICK;
	}

	/**
	 * Cancels the tracker, long-press and fling callbacks, returns to resting and calls the
	 * onScrollFinished hook.
	 */
	private void endTouchState() {
		if (mVelocityTracker!=null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;
		removeCallbacks(mLongPressRunnable);
		removeCallbacks(mDynamicsRunnable);
		mTouchState = TOUCH_STATE_RESTING;
		onScrollFinished();
	}
	private void endTouch(final float velocity) {
		// A resting state means no press or drag was in progress, so everything is cancelled and
		// no fling starts.
		if (mTouchState == TOUCH_STATE_RESTING) {
			endTouchState();
			return;
		}
		if (mVelocityTracker!=null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;

		// if mItems is empty, cancel
		if (items.getCount() == 0) {
			mTouchState = TOUCH_STATE_RESTING;
			return;
		}

		removeCallbacks(mLongPressRunnable);

		if (mDynamicsRunnable == null) {
			mDynamicsRunnable = new Runnable() {
				@Override
				public void run() {
					if (mDynamicStrategy == null || items.getCount()==0) {
						onScrollFinished();
						return;
					}

					// Recomputed each frame from the laid-out first child, so scrollList(position
					// - mListLeftStart) sets mListLeft to the strategy's position.
					mListLeftStart = items.get(0).getLeft() - mListLeftOffset;
					mDynamicStrategy.update(AnimationUtils
							.currentAnimationTimeMillis());
					boolean endX = scrollList((int) mDynamicStrategy
							.getPosition() - mListLeftStart);

					if (!mDynamicStrategy.isStandingStill(VELOCITY_TOLERANCE)) {
						// An edge hit in scrollList ends the fling even while velocity remains;
						// otherwise the next frame is posted about 16 ms later.
						if (endX) {
							onScrollFinished();
						} else {
							postDelayed(this, 16); // 60fps
						}
					} else {
						onScrollFinished();
					}
				}
			};
		}

		if (mDynamicStrategy!=null) {
			// The fling starts from the current list position with the lift velocity, or 0 when
			// the touch ended without a drag. Without a strategy the list just stays where the
			// drag left it.
			mDynamicStrategy.setState(mListLeft, velocity,
					AnimationUtils.currentAnimationTimeMillis());
			post(mDynamicsRunnable);
		}

		mTouchState = TOUCH_STATE_RESTING;
	}
	
	/**
	 * Does nothing here; protected, so a subclass can override it to react when a drag or fling
	 * ends or is cancelled.
	 */
	protected void onScrollFinished() {
		
	}

	/**
	 * Scroll position of the content's left edge relative to this view; clamping keeps it at or
	 * below 0.
	 */
	private int mListLeft;
	/**
	 * Running width of items dropped from or added before the held children, so mListLeft +
	 * mListLeftOffset is the left of the first held child.
	 */
	private int mListLeftOffset ;
	private int mListLeftStart;

	/**
	 * Returns true when the new position hit an edge and was clamped; an edge hit also cancels
	 * touch and fling state. The lower clamp applies only once the last adapter item is laid out.
	 * For example, with a 480 px view and 1200 px of content, mListLeft cannot go below -720.
	 */
	private boolean scrollList(int dX) {
		boolean endX = false;
		
		mListLeft = mListLeftStart + dX;
		
		if (mListLeft > 0) {
			mListLeft = 0;
			endTouchState();
			endX = true;
		} else if (mAdapter != null && mLastItemPosition == mAdapter.getCount() - 1 ) {
			// Starts from the width of items already dropped on the left, then adds the held
			// children's widths.
			int maxWidth = mListLeftOffset;
			if (mMaxWidth!=0) {
				for (int i = 0; i < items.getCount(); i++) {
					maxWidth += items.get(i).getMeasuredWidth();
				}
			} else {
				maxWidth=mMaxWidth;
			}
			View lastChild = items.get(items.getCount() - 1);
			if ((mFirstItemPosition > 0 || (lastChild.getLeft() < getWidth() && lastChild.getRight() >= getWidth()))) {
				if (mListLeft < getWidth()-maxWidth) {
					mListLeft = getWidth() - maxWidth;
					endTouchState();
					endX = true;
				}
			} else if (mFirstItemPosition==0 && lastChild.getRight() < getWidth()) {//empty right space on first launch
				mListLeft = 0;
				endTouchState();
				endX = true;
			}
		}
		
		// The new mListLeft only takes effect in the layout pass this schedules.
		requestLayout();
		
		return endX;
	}

	/**
	 * The runnable is built once and reused. It long-clicks only if the touch is still in click
	 * state after the platform long-press timeout, so a drag or lift cancels it.
	 */
	private void startLongPressCheck() {
		if (mLongPressRunnable == null) {
			mLongPressRunnable = new Runnable() {
				@Override
				public void run() {
					if (mTouchState == TOUCH_STATE_CLICK) {
						int index = getContainingChildIndex(mTouchStartX,
								mTouchStartY);
						if (index != INVALID_INDEX) {
							longClickChild(index);
						}
					}
				}
			};
		}
		postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	private boolean startScrollIfNeeded(MotionEvent ev) {
		if (items.getCount()>0) {
			int xPos = (int) ev.getX();
			int yPos = (int) ev.getY();
			// Any move over 10 px on either axis counts. For example, a down at x = 100 becomes a
			// drag at x = 111 but not at x = 110.
			if (xPos < mTouchStartX - TOUCH_SCROLL_THRESHOLD || xPos > mTouchStartX + TOUCH_SCROLL_THRESHOLD || yPos < mTouchStartY - TOUCH_SCROLL_THRESHOLD
					|| yPos > mTouchStartY + TOUCH_SCROLL_THRESHOLD) {
				removeCallbacks(mLongPressRunnable);
				mTouchState = TOUCH_STATE_SCROLL;
				
				// True when every item fits on screen at once. Indexing by mLastItemPosition works
				// here because mFirstItemPosition is 0, so adapter positions equal held indexes.
				boolean scrollIsHidden = 
						mFirstItemPosition==0 && mLastItemPosition==mAdapter.getCount()-1 &&
						items.get(0).getLeft()>=0 && items.get(mLastItemPosition).getRight()<getMeasuredWidth();
				if (mScrollBar!=null && !scrollIsHidden) {
					mScrollBar.fadeIn();
				}
				return true;
			}
		}
		

		return false;
	}

	private int getContainingChildIndex(int x, int y) {
		// The Rect is allocated once and reused for every hit test.
		if (mRect == null) {
			mRect = new Rect();
		}

		for (int index = 0; index < items.getCount(); index++) {
			items.get(index).getHitRect(mRect);
			if (mRect.contains(x, y)) {
				return index;
			}
		}

		return INVALID_INDEX;
	}
	
	private void clickChildAt(final int x, final int y) {
		final int index = getContainingChildIndex(x, y);

		if (index != INVALID_INDEX) {
			View itemView = items.get(index);
			// A held index maps to its adapter position by adding mFirstItemPosition; for example,
			// index 2 with the first position at 5 is position 7.
			final int position = mFirstItemPosition + index;

			final long id = mAdapter.getItemId(position);
			performItemClick(itemView, position, id);
		}
	}

	private void longClickChild(final int index) {
		View itemView = items.get(index);
		final int position = mFirstItemPosition + index;

		final long id = mAdapter.getItemId(position);

		OnItemLongClickListener listener = getOnItemLongClickListener();
		if (listener != null) {
			listener.onItemLongClick(this, itemView, position, id);
		}
	}

	private void removeNonVisibleViews(int offset) {
		int childCount = items.getCount();

		// Left-side trimming is skipped once the last adapter item is held, and at least one child
		// is always kept.
		if (mLastItemPosition != mAdapter.getCount()-1 && childCount>1) {
			// check if we need to remove any views to the left
			View firstChild = items.get(0);
			while (firstChild != null
					&& firstChild.getRight() < 0) {
				// remove the view
				items.remove(this, firstChild);
				childCount--;
				
				int viewType=0;
				if (mAdapter!=null) {
					viewType = mAdapter.getItemViewType(mFirstItemPosition);
				}
				// The view is pooled under the type of the position it was showing, before
				// mFirstItemPosition moves past it.
				cache.add(viewType, firstChild);
				mFirstItemPosition++;
				// Adding the removed width keeps mListLeft + mListLeftOffset equal to the new
				// first child's left, so the remaining children do not jump.
				mListLeftOffset += firstChild.getMeasuredWidth();

				firstChild = childCount>1 ? 	items.get(0) : null;
			}
		}

		// Right-side trimming only runs once the list has moved past position 0, and again at
		// least one child is kept.
		if (mFirstItemPosition != 0 && childCount>1) {
			// check if we need to remove any views to the right
			View lastChild = items.get(childCount - 1);
			while (lastChild != null
					&& lastChild.getLeft() > getWidth()) {
				// remove the view
				items.remove(this, lastChild);
				childCount--;
				int viewType=0;
				if (mAdapter!=null) {
					viewType = mAdapter.getItemViewType(mLastItemPosition);
				}
				cache.add(viewType, lastChild);
				mLastItemPosition--;
				lastChild = childCount>1 ? items.get(childCount-1) :null;
			}
		}
	}

	/**
	 * Edges are the current layout positions; adding offset gives where they will be after
	 * positionItems.
	 */
	private void fillList(int offset) {
		int rightEdge = items.get(items.getCount() - 1).getRight();
		fillListRight(rightEdge, offset);

		int leftEdge = items.get(0).getLeft();
		fillListLeft(leftEdge, offset);
	}

	private void fillListRight(int rightEdge, int offset) {
		// if there's space available
		while (rightEdge + offset < getWidth()) {

			// if we can add any more items
			if (mLastItemPosition >= mAdapter.getCount() - 1) {
				break;
			}
			mLastItemPosition++;
			
			// get a new child and add it in, if we can
			View newRightChild = mAdapter.getView(mLastItemPosition, getCachedView(mAdapter.getItemViewType(mLastItemPosition)),
					this);
			if (newRightChild == null) {
				// A null view from the adapter undoes the position increment and stops filling.
				mLastItemPosition--;
				break;
			}
			addAndMeasureChild(newRightChild, LAYOUT_MODE_BELOW);
			rightEdge += newRightChild.getMeasuredWidth();

			if (mLastItemPosition == mAdapter.getCount() - 1) {
				// Once the last item is placed, rightEdge + offset is the content's right end on
				// screen, and the content starts at mListLeft. The fling lower bound is width minus
				// the content width; for example, a 480 px view and 1200 px of content give -720.
				mMaxWidth = rightEdge + offset - mListLeft;
				if (mDynamicStrategy!=null) {
					mDynamicStrategy.setMinPosition(getWidth() - mMaxWidth);
				}
			}
		}
	}

	private void fillListLeft(int leftEdge, int offset) {
		// Prepends items while there is a gap between the left screen edge and the first child.
		while (leftEdge + offset > 0) {

			// if we can add any more items
			if (mFirstItemPosition <= 0) {
				break;
			}
			mFirstItemPosition--;
			
			// get a new child and add it in, if we can
			View newLeftCild = mAdapter.getView(mFirstItemPosition,
					getCachedView(mAdapter.getItemViewType(mFirstItemPosition)), this);
			if (newLeftCild == null) {
				mFirstItemPosition++;
				break;
			}
			addAndMeasureChild(newLeftCild, LAYOUT_MODE_ABOVE);
			int wdh = newLeftCild.getMeasuredWidth();
			leftEdge -= wdh;
			// Each prepended width is taken off the offset, so the sum with mListLeft stays the
			// left of the new first child.
			mListLeftOffset-= wdh;
		}
	}
	
	/**
	 * Walks from position back to 0, measuring each earlier item and removing it at once. Each
	 * width moves into mListLeftOffset and out of mListLeft, so their sum stays 0. For example,
	 * three 100 px items before position 3 give mListLeft -300 and offset 300.
	 */
	private void fillListLeft2(int position) {
		while (position > 0) {
			position--;
			
			// get a new child and add it in, if we can
			View newLeftCild = mAdapter.getView(position,
					getCachedView(mAdapter.getItemViewType(position)), this);
			if (newLeftCild == null) {
				position++;
				break;
			}
			addAndMeasureChild(newLeftCild, LAYOUT_MODE_ABOVE);
			int wdh = newLeftCild.getMeasuredWidth();
			items.remove(this, newLeftCild);
			mListLeftOffset+= wdh;
			mListLeft-=wdh;
		}
		mFirstItemPosition=position;
	}

	private void addAndMeasureChild(final View child, final int layoutMode) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Index 0 prepends and -1 appends, and the same index goes to both the holder and the
		// ViewGroup so their orders match.
		final int index = layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1;
		
		child.setDrawingCacheEnabled(true);
		child.setDrawingCacheQuality(
				View.DRAWING_CACHE_QUALITY_HIGH);
		items.add(this, child, index, params, true);
		addViewInLayout(child, index, params, true);
		
		int wms = MeasureSpec.UNSPECIFIED;
		// The default mode leaves the width unconstrained; the fill-width mode sets it to this
		// view's width. The height is always exactly this view's height.
		if (mItemMeasureMode==MEASURE_MODE_DEFAULT) {
			wms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			wms = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		}
		child.measure(wms, MeasureSpec.makeMeasureSpec(getHeight(),
				MeasureSpec.EXACTLY));
	}

	private void positionItems() {
		// Children are placed back to back from the list's screen left, all at top 0.
		int left = mListLeft + mListLeftOffset;
		View leftVisibleChild = null;
		for (int index = 0; index < items.getCount(); index++) {
			final View child = items.get(index);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			child.layout(left, 0, left + width, 0 + height);

			left += width;

			if (leftVisibleChild == null && child.getLeft() >= 0) {
				leftVisibleChild = child;
			}
		}
		if (mScrollBar!=null && mAdapter!=null && items.getCount()>0) {
			mScrollBar.setMinPosition(mListLeft);
			
			mScrollBar.setMinPosition(0);
			mScrollBar.setMaxPosition(mMaxWidth);
			mScrollBar.setPageWidth(getMeasuredWidth());
			if (leftVisibleChild!=null) {
				// Estimates total content as the first on-screen child's width times the item
				// count, so it assumes equal item widths. The result is never less than one page.
				int panelsVisible = (mAdapter!=null) ? leftVisibleChild.getMeasuredWidth()*mAdapter.getCount() : getMeasuredWidth();
				if (panelsVisible<getMeasuredWidth()) {
					panelsVisible = getMeasuredWidth();
				}
				mScrollBar.setMaxPosition(panelsVisible);
			} else if (mMaxWidth==0) {
				mScrollBar.setMaxPosition(getMeasuredWidth());
			}
			
			int firstVisIdx = getFirstVisiblePos();
			int first = getFirstVisibleChildPos();
			View chld = items.get(first);
			int chldLeft = chld.getLeft(); 
			
			// The scroll bar position is how far the content has scrolled left, as a positive
			// value.
			mScrollBar.setPosition(-mListLeft);
			
		}
		
	}
	
	private int getFirstVisiblePos() {
		return mFirstItemPosition+getFirstVisibleChildPos();
	}
	
	/**
	 * Held index of the first child that is at least partly on screen, falling back to 0.
	 */
	private int getFirstVisibleChildPos() {
		int position = 0;
		for (int i=0; i<items.getCount(); i++) {
			View child= items.get(i);
			if (child.getLeft()>=0 || child.getRight()>0) {
				position = i;
				break;
			}
		}
		return position;
	}

	private View getCachedView(int viewType) {
		return cache.get(viewType);
	}
	
	class AdapterDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			// Any data change drops all children and rebuilds from mSelectedPosition at the next
			// layout.
			reset();
		}
		@Override
		public void onInvalidated() {
		}

	}
	
	/**
	 * Stores the first on-screen item's position so a later rebuild, such as after a data change,
	 * starts from it.
	 */
	public void savePosition() {
		mSelectedPosition = getSelectedViewIndex();
	}
	
	public void setHorizontalScrollBar(AgileListView.IScrollBar scrollBar) {
		mScrollBar = scrollBar;
	}
}
