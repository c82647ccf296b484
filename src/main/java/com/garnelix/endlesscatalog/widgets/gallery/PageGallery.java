/*
 * Extends the base gallery so that each single-finger gesture is routed either to the selected
 * image view, when that view consumes the first scroll, or to the gallery itself. The gallery then
 * locks into horizontal paging or vertical scrolling for the rest of the gesture. Every touch goes
 * through handleMotion to the gesture detector before the base dispatch runs, and onUp and
 * onCancel clear the routing and the axis lock. Single taps are posted to the handler with a
 * delay, so a second quick tap can remove the click and toggle zoom instead, resizing the selected
 * item. Listeners hear of first-visible-position changes, finished movements and vertical scroll
 * distances.
 */
package com.garnelix.endlesscatalog.widgets.gallery;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.views.ImageViewTouch;
import com.garnelix.endlesscatalog.views.ImageViewTouchBase;

public class PageGallery extends Gallery
{
	public static final String TAG = PageGallery.class.getSimpleName();
	/**
	 * Codes of empty messages sent to the optional handler: one when a fling steps a page, the
	 * other on each scroll the gallery handles itself.
	 */
	public final static int ON_FLING_EVENT = 8735;
	public final static int ON_CONTENT_SCROLLED = 8734;
	/**
	 * Code of the delayed click message; any pending one is removed by a second tap, a
	 * multi-finger tap or a tap during a fling.
	 */
	public final static byte CMD_PERFORM_CLICK = 100;
	/**
	 * Milliseconds within which a second tap counts as a double tap; it is also the delay before a
	 * pending click is delivered.
	 */
	private final static long DOUBLE_TAP_TIMEOUT = 300;

	private IOnFinishedMovementCallback mFinishedMovementCallback;

	/**
	 * Indicates vertical scrolls mode
	 */
	private boolean yScrollMode = false;
	/**
	 * Indicates horizontal scroll mode
	 */
	private boolean xScrollMode = false;

	/**
	 * Event times of the last single tap and the last double tap, where zero means none; each tap
	 * sets one of them and clears the other.
	 */
	protected long lastTapTime = 0;
	protected long lastDoubleTapTime = 0;
	/**
	 * First visible position last reported to onFirstPositionListener.
	 */
	protected int lastForstPosition = 0;
	/**
	 * When false, a drag that starts almost vertical is forced into horizontal mode, and its
	 * vertical part is then dropped.
	 */
	protected boolean supportsVerticalScrolls = true;
	/**
	 * Receiver of the current scroll gesture: either this gallery or the
	 * selected image view if that view consumed the first scroll event.
	 * Reset to null on up and cancel.
	 */
	protected GestureDetector.OnGestureListener currentScroll;
	protected Handler handler;

	/**
	 * Coordinates of the latest down event; a tap that ends more than touchSlop away from them is
	 * not a click.
	 */
	protected float lastDownX = Integer.MAX_VALUE;
	protected float lastDownY = Integer.MAX_VALUE;

	protected OnDoubleTapListener onDoubleTapListener;

	/**
	 * Layout params the selected item had before a double tap at zoom 1 made it fill the gallery;
	 * they are put back when zooming out.
	 */
	private ViewGroup.LayoutParams oldItemLayoutParams = null;

	protected OnFirstPositionListener onFirstPositionListener;

	protected IVerticalScrollListener verticalScrollListener;

	public PageGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		// Reset so that position changes are measured from the start of the new data.
		lastForstPosition = 0;
		super.setAdapter(adapter);
	}

	public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener)
	{
		this.onDoubleTapListener = onDoubleTapListener;
	}

	public static interface OnDoubleTapListener
	{
		void onDoubleTap(int position, View view);
	}

	public static interface OnFirstPositionListener
	{
		void onFirstPositionChanged(int old, int cur);
	}

	public static interface IVerticalScrollListener
	{
		void onVerticalScroll(float distance);
	}

	public PageGallery(Context context)
	{
		this(context, null);
	}

	public PageGallery(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	public void onCancel()
	{
		super.onCancel();
		// Drops the routing so the next gesture picks its receiver afresh.
		currentScroll = null;
	}

	public void setOnFirstPositionListener(
			OnFirstPositionListener onFirstPositionListener)
	{
		this.onFirstPositionListener = onFirstPositionListener;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		boolean res;
		if (isScrolling())
		{
			res = false;
		}
		else if (currentScroll != null)
		{
			if (currentScroll == this)
			{
				res = scrollGallery(e1, e2, distanceX, distanceY);
			}
			else
			{
				res = currentScroll.onScroll(e1, e2, distanceX, distanceY);
			}
		}
		else
		{
			// First scroll of a gesture: it is offered to the selected view, or to its child with
			// id image when the selected view is not an image view itself. If that listener
			// consumes it, the listener keeps the rest of the gesture; otherwise the gallery does.
			View img = getSelectedView();
			img = img == null || img instanceof ImageViewTouchBase ? img
					: getSelectedView().findViewById(R.id.image);
			if (img != null && (img instanceof GestureDetector.OnGestureListener)
					&& (((GestureDetector.OnGestureListener) img).onScroll(e1, e2, distanceX, distanceY)))
			{
				currentScroll = (GestureDetector.OnGestureListener) img;
				res = true;
			}
			else
			{
				currentScroll = this;
				res = scrollGallery(e1, e2, distanceX, distanceY);
			}
		}
		return res;
	}

	private boolean scrollGallery(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY)
	{
		boolean res;
		if (handler != null)
		{
			handler.sendEmptyMessage(ON_CONTENT_SCROLLED);
		}
		// Total distances from the gesture start, not the per-event deltas, decide the axis; once
		// a mode is set it stays until onUp.
		float xScroll = Math.abs(e1.getX() - e2.getX());
		float yScroll = Math.abs(e1.getY() - e2.getY());
		// Almost vertical start: some vertical movement and less than touchSlop horizontally picks
		// vertical mode. For example, with x 30 and y 10 against a slop of 16, this test fails and
		// the next one picks horizontal.
		if (!xScrollMode && yScroll > 0 && xScroll < touchSlop)
		{
			if (supportsVerticalScrolls)
			{
				yScrollMode = true;
				xScrollMode = false;
			}
			else
			{
				xScrollMode = true;
				yScrollMode = false;
			}
		}
		if (!yScrollMode && xScroll > 0 && yScroll < touchSlop)
		{
			xScrollMode = true;
			yScrollMode = false;
		}
		if (!xScrollMode && !yScrollMode)
		{
			// Neither distance is under the slop, so the larger one wins and ties go horizontal;
			// for example, x 40 and y 40 gives horizontal.
			xScrollMode = xScroll >= yScroll;
			yScrollMode = !xScrollMode;
		}
		// Vertical mode hands the per-event distanceY to the listener instead of scrolling the
		// gallery. Otherwise the base scroll gets the locked axis's distance and zero for the
		// other.
		if (!xScrollMode && yScroll > 0)
		{
			onVerticalScroll(distanceY);
			res = true;
		}
		else
		{
			res = super.onScroll(e1, e2, yScrollMode ? 0 : distanceX,
					xScrollMode ? 0 : distanceY);
		}
		return res;
	}

	private void onVerticalScroll(float distanceY)
	{

		if (verticalScrollListener != null)
		{
			verticalScrollListener.onVerticalScroll(distanceY);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Layout is skipped while a fling runs and while setFadeSelection has layout requests
		// blocked.
		if (!mBlockLayoutRequests && !isScrolling())
			super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onFinishedMovement()
	{
		super.onFinishedMovement();
		if (mFinishedMovementCallback != null)
			mFinishedMovementCallback.onFinishedMovement(this);
	}

	@Override
	public void setSelection(int position, boolean animate)
	{
		super.setSelection(position, animate);
		// A selection made without animation fires the finished-movement callback at once.
		if (!animate)
			onFinishedMovement();
		onFirstPositionChanged();
	}

	public void setOnFinishedMovementCallback(
			IOnFinishedMovementCallback callback)
	{
		this.mFinishedMovementCallback = callback;
	}

	public static interface IOnFinishedMovementCallback
	{
		public void onFinishedMovement(PageGallery gallery);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return super.generateDefaultLayoutParams();
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		lastDownX = e.getX();
		lastDownY = e.getY();
		return super.onDown(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (blockEvents)
			return false;
		long t = e.getEventTime();
		long dt = t - lastTapTime;
		long dt0 = t - lastDoubleTapTime;
		// A tap whose event time equals the last tap or double tap is ignored.
		if (dt != 0 && dt0 != 0)
		{
			// A tap during a fling removes any pending click and is not handled.
			if (isScrolling())
			{
				if (handler != null)
					handler.removeMessages(CMD_PERFORM_CLICK);
				return false;
			}
			// A multi-finger tap removes the pending click and is consumed without a click.
			if (e.getPointerCount() > 1)
			{
				if (handler != null)
					handler.removeMessages(CMD_PERFORM_CLICK);
				return true;
			}
			// A tap within DOUBLE_TAP_TIMEOUT of the last single tap is a double tap, and the
			// first tap's click is removed before it fires. For example, taps at 1000 and 1200 ms
			// give dt 200, which is under 300.
			if (0 < dt && dt < DOUBLE_TAP_TIMEOUT)
			{
				if (handler != null)
					handler.removeMessages(CMD_PERFORM_CLICK);
				View img = getSelectedView();
				img = img == null || img instanceof ImageViewTouch ? img : img.findViewById(R.id.image);
				if (img != null && img instanceof ImageViewTouch
						&& img.getVisibility() == View.VISIBLE)
				{
					ViewGroup v = (ViewGroup) getSelectedView();
					// At zoom 1 the item's params are saved and it is made full size; when zoomed,
					// the saved params are restored if a double tap saved them.
					if (((ImageViewTouch) img).getCurrentZoom() == 1)
					{
						oldItemLayoutParams = v.getLayoutParams();
						v.setLayoutParams(new LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT));
					}
					else if (oldItemLayoutParams != null)
					{
						v.setLayoutParams(oldItemLayoutParams);
					}
					v.requestLayout();
					// Asks for another gallery layout 100 ms after the item's own layout request.
					postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							requestLayout();
						}
					}, 100);
					((ImageViewTouchBase) img).toggleZoom(e.getX(), e.getY());
					if (onDoubleTapListener != null)
						onDoubleTapListener.onDoubleTap(mSelectedPosition, v);
				}
				// With lastTapTime cleared, a third quick tap measures from zero and starts a new
				// single tap rather than another double tap.
				lastTapTime = 0;
				lastDoubleTapTime = t;
			}
			else
			{
				lastTapTime = t;
				lastDoubleTapTime = 0;
				float currentDownX = e.getX();
				float currentDownY = e.getY();
				// A tap that ended farther than touchSlop from its down point on either axis is
				// not a click.
				if (Math.abs(lastDownX - currentDownX) > touchSlop
						|| Math.abs(lastDownY - currentDownY) > touchSlop)
				{
					return false;
				}
				// Without a handler, the click goes to the base gallery at once, with no wait for
				// a second tap.
				if (handler == null)
					return super.onSingleTapUp(e);
				// The click is posted with the down coordinates as arg1 and arg2 and the down view
				// as obj, delayed by DOUBLE_TAP_TIMEOUT so that a second tap can remove it first.
				Message message = handler.obtainMessage(CMD_PERFORM_CLICK, (int) lastDownX, (int) lastDownY, getDownView());
				handler.sendMessageDelayed(message, DOUBLE_TAP_TIMEOUT);
			}
		}
		return false;
	}

	public boolean handleMotion(MotionEvent event)
	{
		boolean retValue = false;
		// A second pointer cancels the gesture, and the detector never sees that event.
		if (event.getPointerCount() > 1)
		{
			onCancel();
			retValue = true;
		}
		else
		{
			retValue = mGestureDetector.onTouchEvent(event);
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP)
			{
				// Up and cancel reset the routing after the detector has processed the event, so
				// its final callbacks still see the current receiver.
				onUp();
			}
			else if (action == MotionEvent.ACTION_CANCEL)
			{
				onCancel();
			}
		}
		return retValue;
	}

	@Override
	public void onUp()
	{
		super.onUp();
		currentScroll = null;
		yScrollMode = false;
		xScrollMode = false;
	}

	public void setOnVerticalScrollListener(IVerticalScrollListener listener)
	{
		verticalScrollListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean handled = handleMotion(ev);
		// The base dispatch still runs for every event, but its result is dropped in favour of the
		// result from handleMotion.
		super.dispatchTouchEvent(ev);
		return handled;
	}

	/**
	 * @return true while a fling animation is still running
	 */
	public boolean isScrolling()
	{
		if (mFlingRunnable == null || mFlingRunnable.mScroller == null)
			return false;
		return !mFlingRunnable.mScroller.isFinished();
	}

	@Override
	public void trackMotionScroll(int deltaX)
	{
		// With small images the drag is clamped. When the touch started on the last item, the last
		// child's right edge stops at the gallery's right edge; at the first position, the first
		// child's left edge stops at 0. For example, with right edge 500, width 480 and deltaX
		// -30, exDelta is -10, so deltaX becomes -20.
		if (!largeImages)
		{
			if (deltaX < 0)
			{
				if (mDownTouchPosition == getCount() - 1)
				{
					View lastChild = getChildAt(getChildCount() - 1);
					if (lastChild != null)
					{
						int exDelta = lastChild.getRight() + deltaX - getWidth();
						if (exDelta < 0)
							deltaX -= exDelta;
					}
				}
			}
			else
			{
				if (mFirstPosition == 0)
				{
					View firstView = getChildAt(0);
					if (firstView != null)
					{
						int exDelta = firstView.getLeft() + deltaX;
						if (exDelta > 0)
							deltaX -= exDelta;
					}
				}
			}
			super.trackMotionScroll(deltaX);
		}
		else
		{
			super.trackMotionScroll(deltaX);

		}
		// Every scroll step checks whether the first visible position changed.
		onFirstPositionChanged();
	}

	public void onFirstPositionChanged()
	{
		int position = getFirstVisiblePosition();
		// The listener gets the old and new positions only when they differ; the stored value is
		// updated even when there is no listener.
		if (position != lastForstPosition && onFirstPositionListener != null)
			onFirstPositionListener.onFirstPositionChanged(lastForstPosition, position);
		lastForstPosition = position;
	}

	public void setFadeSelection(int selectedPosition, int animationDuration)
	{
		// Nothing happens when the target equals mOldSelectedPosition.
		if (selectedPosition == mOldSelectedPosition)
		{
			return;
		}
		// Layout requests are blocked during this layout, so onLayout skips any layout it
		// triggers; the delta is the distance from the current selection.
		mBlockLayoutRequests = true;
		int delta = selectedPosition - mSelectedPosition;
		setNextSelectedPositionInt(selectedPosition);
		layout(delta, false, true, animationDuration);
		mBlockLayoutRequests = false;
		int position = getFirstVisiblePosition();
		if (position != lastForstPosition && onFirstPositionListener != null)
			onFirstPositionListener.onFirstPositionChanged(lastForstPosition, position);
		lastForstPosition = position;
	}

	public void resetZoom()
	{
		View img = getSelectedView();
		img = img == null || img instanceof ImageViewTouch ? img : img.findViewById(R.id.image);
		if (img != null && img instanceof ImageViewTouch
				&& img.getVisibility() == View.VISIBLE)
		{
			ViewGroup v = (ViewGroup) getSelectedView();
			// A zoomed item gets back any params saved by a double tap.
			if (((ImageViewTouch) img).getCurrentZoom() != 1
					&& oldItemLayoutParams != null)
			{
				v.setLayoutParams(oldItemLayoutParams);
			}
			v.requestLayout();
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					requestLayout();
				}
			}, 100);
			// An image at zoom 1 is left as it is.
			if (((ImageViewTouch) img).getCurrentZoom() != 1)
				((ImageViewTouchBase) img).toggleZoom(0, 0);
		}
	}
}
