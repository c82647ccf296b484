package com.garnelix.endlesscatalog.widgets.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

/**
 * Horizontal strip of adapter views. The selected child rests in its slot: at the left padding
 * edge, or centered when setCenterSelected(true); a child wider than the strip rests wherever it
 * fills the strip, so a finger can bring all of it into view. Scrolls move the children, drop the
 * ones that leave the strip into mRecycler and fill in new ones, so only visible positions are
 * ever touched (adapters may report counts near Integer.MAX_VALUE). A fling or a move to a child
 * runs in mFlingRunnable; when a movement settles the selected child is brought into its slot and
 * onFinishedMovement reports the selection.
 * <p>
 * Touch events do not reach mGestureDetector from here: the subclass's dispatchTouchEvent feeds
 * it and calls onUp/onCancel (see PageGallery.handleMotion). Once the strip scrolls, the children
 * get a cancel: they move with the finger, so to them a drag would look like a tap.
 */
public class Gallery extends AdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener,
		RecycleBin.RecycableViewGroup
{
	private static final int ANIMATION_DURATION = 400;

	SpinnerAdapter mAdapter;
	final RecycleBin mRecycler = new RecycleBin(this);
	GestureDetector mGestureDetector;
	final FlingRunnable mFlingRunnable = new FlingRunnable();
	/**
	 * Adapter position of the child under the last down; while a fling runs, the position of the
	 * child on the side it moves towards.
	 */
	int mDownTouchPosition = INVALID_POSITION;
	private View mDownTouchView;
	private View mSelectedChild;

	int touchSlop;
	/**
	 * Read by PageGallery: when set, its trackMotionScroll does not clamp the edge items.
	 */
	boolean largeImages = false;
	/**
	 * True while a fading layout runs; PageGallery ignores taps meanwhile.
	 */
	boolean blockEvents = false;

	/**
	 * While a movement runs, selection changes are reported only when it finishes.
	 */
	private boolean mSuppressSelectionChanged;
	private boolean mScrolled;
	private boolean mEnableFling = false;
	private boolean mClearAdapterOnDetatch = true;
	private boolean mEnableFocusingOfSelectedChild = true;
	private boolean mCenterSelected = false;
	private int mWidthMeasureSpec;
	private int mHeightMeasureSpec;

	private final Runnable mUnblockEvents = new Runnable()
	{
		@Override
		public void run()
		{
			blockEvents = false;
		}
	};

	public Gallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public SpinnerAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		resetList();
		mAdapter = adapter;
		mOldSelectedPosition = INVALID_POSITION;
		mItemCount = adapter == null ? 0 : adapter.getCount();
		if (adapter != null)
		{
			adapter.registerDataSetObserver(mDataSetObserver);
			setNextSelectedPositionInt(mItemCount > 0 ? 0 : INVALID_POSITION);
		}
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return mItemCount > 0 && mSelectedPosition >= 0 ? getChildAt(mSelectedPosition - mFirstPosition) : null;
	}

	/**
	 * Selects the position at the next layout.
	 */
	@Override
	public void setSelection(int position)
	{
		setNextSelectedPositionInt(position);
		requestLayout();
		invalidate();
	}

	/**
	 * Selects the position now. With animate, a position whose view is on screen is scrolled to;
	 * otherwise the strip is laid out again around it.
	 */
	public void setSelection(int position, boolean animate)
	{
		if (position == mOldSelectedPosition)
			return;
		mBlockLayoutRequests = true;
		int delta = position - mSelectedPosition;
		setNextSelectedPositionInt(position);
		layout(delta, animate, false, 0);
		mBlockLayoutRequests = false;
	}

	public void setEnableFling(boolean enableFling)
	{
		mEnableFling = enableFling;
	}

	/**
	 * @param clear when true (the default) the adapter is dropped when the gallery leaves its window
	 */
	public void setClearAdapterOnDetatch(boolean clear)
	{
		mClearAdapterOnDetatch = clear;
	}

	/**
	 * @param enable when true (the default) the selected child is made focusable and takes the
	 *            focus if the gallery has it, and the child it replaces stops being focusable
	 */
	public void setEnableFocusingOfSelectedChild(boolean enable)
	{
		mEnableFocusingOfSelectedChild = enable;
	}

	/**
	 * @param center true to rest the selected child in the middle, false (the default) at the left
	 */
	public void setCenterSelected(boolean center)
	{
		mCenterSelected = center;
		requestLayout();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// A plain layout pass keeps the selected child where it is (mid-drag, or moved by the x of
		// a fading layout); a new size, new data or a pending selection puts it back in its slot.
		View sel = getSelectedView();
		int x = 0;
		if (!changed && !mDataChanged && sel != null && mNextSelectedPosition == mSelectedPosition)
			x = slotLeft(sel) - sel.getLeft();
		mInLayout = true;
		layout(0, false, false, x);
		mInLayout = false;
	}

	/**
	 * Lays the children out again around mNextSelectedPosition.
	 *
	 * @param delta not needed here: the target is mNextSelectedPosition
	 * @param animate scroll to the target instead if its view is on screen
	 * @param fade fade the gallery in, ignoring taps (blockEvents) until the fade ends
	 * @param x works as a scroll offset (as in View.scrollTo): the selected child is placed x
	 *            pixels left of its slot, so a negative x moves it right
	 */
	protected void layout(int delta, boolean animate, boolean fade, int x)
	{
		if (mItemCount == 0 || mAdapter == null)
		{
			resetList();
			checkSelectionChanged();
			return;
		}
		int position = mNextSelectedPosition >= 0 ? mNextSelectedPosition : mSelectedPosition;
		position = Math.max(0, Math.min(position, mItemCount - 1));
		if (animate && !mDataChanged && scrollToChild(position - mFirstPosition))
			return;
		if (position != mSelectedPosition || mDataChanged)
		{
			// A jump ends any movement, so its selection is reported right away.
			mFlingRunnable.stop();
			mSuppressSelectionChanged = false;
		}
		setSelectedPositionInt(position);
		recycleAllViews();
		detachAllViewsFromParent();
		mFirstPosition = position;
		View sel = makeAndAddView(position, 0, true);
		if (sel != null)
		{
			sel.offsetLeftAndRight(slotLeft(sel) - x);
			fillToGalleryRight();
			fillToGalleryLeft();
		}
		mRecycler.clear();
		mDataChanged = false;
		setNextSelectedPositionInt(position);
		updateSelectedChild();
		checkSelectionChanged();
		if (fade)
		{
			blockEvents = true;
			AlphaAnimation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(ANIMATION_DURATION);
			startAnimation(animation);
			removeCallbacks(mUnblockEvents);
			postDelayed(mUnblockEvents, ANIMATION_DURATION);
		}
		invalidate();
	}

	/**
	 * Puts every child into mRecycler under its adapter position.
	 */
	protected void recycleAllViews()
	{
		int count = getChildCount();
		for (int i = 0; i < count; i++)
			mRecycler.put(mFirstPosition + i, getChildAt(i));
	}

	@Override
	public void removeDetachedView(View child, boolean animate)
	{
		super.removeDetachedView(child, animate);
	}

	/**
	 * Moves the children by deltaX pixels (positive is to the right), never past the point where
	 * the first or last item rests in its slot. Children that leave the strip are dropped and the
	 * gap on the other side is filled.
	 */
	public void trackMotionScroll(int deltaX)
	{
		if (getChildCount() == 0)
			return;
		boolean toLeft = deltaX < 0;
		View extreme = getChildAt((toLeft ? mItemCount - 1 : 0) - mFirstPosition);
		if (extreme != null)
		{
			int room = slotLeft(extreme) - extreme.getLeft();
			int limited = toLeft ? Math.max(Math.min(room, 0), deltaX) : Math.min(Math.max(room, 0), deltaX);
			if (limited != deltaX)
				mFlingRunnable.mScroller.forceFinished(true);
			deltaX = limited;
		}
		for (int i = getChildCount() - 1; i >= 0; i--)
			getChildAt(i).offsetLeftAndRight(deltaX);
		detachOffScreenChildren(toLeft);
		if (toLeft)
			fillToGalleryRight();
		else
			fillToGalleryLeft();
		mRecycler.clear();
		setSelectionToSlotChild();
		invalidate();
	}

	public View getDownView()
	{
		return mDownTouchView;
	}

	/**
	 * Scrolls the next item into the slot.
	 *
	 * @return false if there is no next item on screen
	 */
	public boolean moveNext()
	{
		return mSelectedPosition >= 0 && mSelectedPosition < mItemCount - 1
				&& scrollToChild(mSelectedPosition - mFirstPosition + 1);
	}

	/**
	 * Scrolls the previous item into the slot.
	 *
	 * @return false if there is no previous item on screen
	 */
	public boolean movePrevious()
	{
		return mSelectedPosition > 0 && scrollToChild(mSelectedPosition - mFirstPosition - 1);
	}

	/**
	 * Stops a running fling where it is, without settling.
	 */
	public void endFling()
	{
		mFlingRunnable.stop();
	}

	/**
	 * Settles the strip after a gesture, unless a fling is still running.
	 */
	public void onUp()
	{
		if (mFlingRunnable.mScroller.isFinished())
			scrollIntoSlots();
	}

	public void onCancel()
	{
		onUp();
	}

	/**
	 * Called when a scroll or fling has settled: reports the selection if it changed.
	 */
	public void onFinishedMovement()
	{
		mSuppressSelectionChanged = false;
		checkSelectionChanged();
		if (mDataChanged)
			requestLayout();
		invalidate();
	}

	@Override
	void checkSelectionChanged()
	{
		if (!mSuppressSelectionChanged)
			super.checkSelectionChanged();
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		mFlingRunnable.stop();
		mScrolled = false;
		mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
		mDownTouchView = mDownTouchPosition >= 0 ? getChildAt(mDownTouchPosition - mFirstPosition) : null;
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		mSuppressSelectionChanged = true;
		mScrolled = true;
		trackMotionScroll(-(int) distanceX);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return mScrolled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (!mEnableFling)
			return false;
		mFlingRunnable.startUsingVelocity((int) -velocityX);
		return true;
	}

	/**
	 * A tap clicks the item under the last down.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (mDownTouchPosition < 0 || mOnItemClickListener == null || mAdapter == null)
			return false;
		return mOnItemClickListener.onItemClick(this, mDownTouchView, mDownTouchPosition,
				mAdapter.getItemId(mDownTouchPosition), e);
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mClearAdapterOnDetatch)
			setAdapter(null);
	}

	private void resetList()
	{
		mDataChanged = false;
		removeAllViewsInLayout();
		mRecycler.clear();
		mSelectedChild = null;
		mFirstPosition = 0;
		setSelectedPositionInt(INVALID_POSITION);
		setNextSelectedPositionInt(INVALID_POSITION);
		invalidate();
	}

	/**
	 * Left edge of the slot where the child rests when selected.
	 */
	private int slotLeft(View child)
	{
		int left = getPaddingLeft();
		if (mCenterSelected)
			left += (getWidth() - getPaddingLeft() - getPaddingRight() - child.getWidth()) / 2;
		return left;
	}

	private void scrollIntoSlots()
	{
		View sel = getSelectedView();
		int distance = 0;
		if (sel != null)
		{
			int over = sel.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
			distance = (over > 0 ? Math.max(getPaddingLeft() - over, Math.min(getPaddingLeft(), sel.getLeft())) : slotLeft(sel)) - sel.getLeft();
		}
		mFlingRunnable.startUsingDistance(distance);
	}

	private boolean scrollToChild(int childIndex)
	{
		View child = getChildAt(childIndex);
		if (child == null)
			return false;
		mFlingRunnable.startUsingDistance(slotLeft(child) - child.getLeft());
		return true;
	}

	/**
	 * Selects the child nearest to its slot.
	 */
	private void setSelectionToSlotChild()
	{
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			View child = getChildAt(i);
			int distance = Math.abs(slotLeft(child) - child.getLeft());
			if (distance < bestDistance)
			{
				bestDistance = distance;
				best = i;
			}
		}
		if (best < 0 || mFirstPosition + best == mSelectedPosition)
			return;
		setSelectedPositionInt(mFirstPosition + best);
		setNextSelectedPositionInt(mSelectedPosition);
		updateSelectedChild();
		checkSelectionChanged();
	}

	private void updateSelectedChild()
	{
		View old = mSelectedChild;
		mSelectedChild = getSelectedView();
		if (old != null && old != mSelectedChild)
		{
			old.setSelected(false);
			if (mEnableFocusingOfSelectedChild)
				old.setFocusable(false);
		}
		if (mSelectedChild != null)
		{
			mSelectedChild.setSelected(true);
			if (mEnableFocusingOfSelectedChild)
			{
				mSelectedChild.setFocusable(true);
				if (hasFocus())
					mSelectedChild.requestFocus();
			}
		}
	}

	private int pointToPosition(int x, int y)
	{
		Rect frame = new Rect();
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE)
			{
				child.getHitRect(frame);
				if (frame.contains(x, y))
					return mFirstPosition + i;
			}
		}
		return INVALID_POSITION;
	}

	/**
	 * Moves the children that left the strip on the side it moves towards into mRecycler. One
	 * child always stays, so the fill has a neighbour to start from.
	 */
	private void detachOffScreenChildren(boolean toLeft)
	{
		int count = getChildCount();
		int start = 0;
		int detached = 0;
		if (toLeft)
		{
			int limit = getPaddingLeft();
			for (int i = 0; i < count - 1 && getChildAt(i).getRight() <= limit; i++)
			{
				mRecycler.put(mFirstPosition + i, getChildAt(i));
				detached++;
			}
		}
		else
		{
			int limit = getWidth() - getPaddingRight();
			for (int i = count - 1; i > 0 && getChildAt(i).getLeft() >= limit; i--)
			{
				mRecycler.put(mFirstPosition + i, getChildAt(i));
				start = i;
				detached++;
			}
		}
		detachViewsFromParent(start, detached);
		if (toLeft)
			mFirstPosition += detached;
	}

	private void fillToGalleryRight()
	{
		int limit = getWidth() - getPaddingRight();
		int count = getChildCount();
		int position = mFirstPosition + count;
		int x = getChildAt(count - 1).getRight();
		while (x < limit && position < mItemCount)
		{
			View child = makeAndAddView(position++, x, true);
			// An item without a view or width ends the fill, which would otherwise never reach
			// the edge.
			if (child == null || child.getWidth() <= 0)
				break;
			x = child.getRight();
		}
	}

	private void fillToGalleryLeft()
	{
		int limit = getPaddingLeft();
		int position = mFirstPosition - 1;
		int x = getChildAt(0).getLeft();
		while (x > limit && position >= 0)
		{
			View child = makeAndAddView(position, x, false);
			if (child == null)
				break;
			mFirstPosition = position--;
			if (child.getWidth() <= 0)
				break;
			x = child.getLeft();
		}
	}

	/**
	 * Adds the view of the position with its left (fromLeft) or right edge at x. A view recycled
	 * under the same position is taken back as it is, or after a data change handed to the
	 * adapter for reuse.
	 *
	 * @return the view, or null if the adapter has none
	 */
	private View makeAndAddView(int position, int x, boolean fromLeft)
	{
		View scrap = mRecycler.get(position);
		View child = scrap != null && !mDataChanged ? scrap : mAdapter.getView(position, scrap, this);
		if (scrap != null && child != scrap)
			removeDetachedView(scrap, false);
		if (child == null)
			return null;
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = generateDefaultLayoutParams();
		int index = fromLeft ? -1 : 0;
		if (child == scrap)
			attachViewToParent(child, index, lp);
		else
			addViewInLayout(child, index, lp, true);
		child.measure(getChildMeasureSpec(mWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
				getChildMeasureSpec(mHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		int left = fromLeft ? x : x - width;
		int top = getPaddingTop() + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
		child.layout(left, top, left + width, top + height);
		return child;
	}

	/**
	 * Runs a fling (from a velocity) or a scroll over a distance, one step per animation frame.
	 * A fling settles into the slots when it ends; a scroll over a distance ends the movement.
	 */
	class FlingRunnable implements Runnable
	{
		final Scroller mScroller = new Scroller(getContext());
		private int mLastFlingX;
		private boolean mSettle;

		void startUsingVelocity(int velocity)
		{
			if (velocity == 0)
				return;
			int startX = velocity < 0 ? Integer.MAX_VALUE : 0;
			mScroller.fling(startX, 0, velocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			start(startX, true);
		}

		/**
		 * @param distance pixels to move the children (positive is to the right)
		 */
		void startUsingDistance(int distance)
		{
			if (distance == 0)
			{
				stop();
				onFinishedMovement();
				return;
			}
			mScroller.startScroll(0, 0, -distance, 0, ANIMATION_DURATION);
			start(0, false);
		}

		private void start(int startX, boolean settle)
		{
			removeCallbacks(this);
			mLastFlingX = startX;
			mSettle = settle;
			mSuppressSelectionChanged = true;
			postOnAnimation(this);
		}

		void stop()
		{
			removeCallbacks(this);
			mScroller.forceFinished(true);
		}

		@Override
		public void run()
		{
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int room = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 1);
			int delta = Math.max(-room, Math.min(room, mLastFlingX - x));
			mDownTouchPosition = delta > 0 ? mFirstPosition : mFirstPosition + getChildCount() - 1;
			trackMotionScroll(delta);
			mLastFlingX = x;
			if (more && !mScroller.isFinished())
			{
				postOnAnimation(this);
			}
			else
			{
				mScroller.forceFinished(true);
				if (mSettle)
					scrollIntoSlots();
				else
					onFinishedMovement();
			}
		}
	}
}
