/*
 * A FrameLayout that places a full-size AgileListViewImpl under a horizontal scroll bar along its
 * bottom edge. It passes adapter, selection, measure-mode, strategy and save-position calls
 * through to the impl. The scroll bar is given to the impl as an IScrollBar. Its setters take the
 * scroll range, page width and current position. The thumb is sized in proportion to these values
 * and fades out one second after the last position update.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.utils.DynamicStrategy;

public class AgileListView extends FrameLayout {
	private static final String TAG = AgileListView.class.getSimpleName();

	public interface IScrollBar {
		void setPosition(int position);
		void setMinPosition(int minPosition);
		void setMaxPosition(int maxPosition);
		void setPageWidth(int pageWidth);
		void fadeIn();
		void fadeOut();
	}

	private class ScrollBar extends FrameLayout implements IScrollBar {
		private int minPosition = 0;
		private int maxPosition = 0;
		private int position = 0;
		private int pageWidth = 0;
		private View bar;
	    private Runnable mFadeOutRunnable;

		public ScrollBar(Context context) {
			super(context);
			init();
		}

		public ScrollBar(Context context, AttributeSet attributes) {
			super(context, attributes);
			init();
		}

		private void init() {
			// The scroll_bar layout is inflated into this frame. The bar stays invisible until
			// fadeIn.
			bar = this.inflate(getContext(), R.layout.scroll_bar, this).findViewById(R.id.bar);
			bar.setVisibility(INVISIBLE);
			// fadeOutAnimation is a field initializer, so it already exists when the constructor
			// calls init.
			fadeOutAnimation.setAnimationListener(new AlphaAnimation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Hiding the bar is posted to the view's queue instead of done inside the
					// animation callback. Any throwable is ignored.
					ScrollBar.this.post(new Runnable(){
						@Override
						public void run()
						{
							try {
								bar.setVisibility(INVISIBLE);
							}
							catch(Throwable t){};
						}
					});
				}
			});
		}

		@Override
		public void setMinPosition(int minPosition) {
			this.minPosition = minPosition;
		}

		@Override
		public void setMaxPosition(int maxPosition) {
			this.maxPosition = maxPosition;
		}

		@Override
		public void setPosition(int position) {
			this.position = position;
			// The thumb is recomputed against the full measured width, starting at 0.
			calc(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());

		    // The runnable is created once and reused so that removeCallbacks can cancel the
		    // pending fade. Each position update restarts the 1000 ms delay.
		    if(mFadeOutRunnable == null)
			{
				mFadeOutRunnable = new Runnable() {
			        @Override
			        public void run()
			        {
			        	fadeOut();
			        }
			    };
	        }
	        removeCallbacks(mFadeOutRunnable);
	        postDelayed(mFadeOutRunnable, 1000);
		}

		private void calc(int l, int t, int r, int b) {
			// Worked example: w 300, min 0, max 1000, pageWidth 250, position 500 gives size
			// 250*300/1000 = 75 and pos 500*300/1000 = 150, so the thumb spans 150 to 225. Both
			// results are integer divisions, which truncate. A zero range gives a zero-width thumb
			// at the left.
			int w = (r - l);
			int quant = maxPosition - minPosition;
			float size = 0;
			float pos = 0;
			if (quant != 0) {
				size = pageWidth * w / quant;
				pos = (position - minPosition) * w / quant;
			}

			bar.layout((int) pos, 0, (int) (pos + size), this.getMeasuredHeight());
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			calc(l, t, r, b);
		}

		@Override
		public void setPageWidth(int pageWidth) {
			this.pageWidth = pageWidth;
		}


		final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

		@Override
		public void fadeOut() {
			// If the animation reports it has already started, the bar is hidden at once and not
			// animated again.
			if(!fadeOutAnimation.hasStarted())
				bar.startAnimation(fadeOutAnimation);
			else
				bar.setVisibility(INVISIBLE);
		}

		@Override
        public void fadeIn() {
			// The bar appears only when the range is larger than one page. For example, min 0, max
			// 1000 and page 250 gives 750, so it shows. A max of 250 gives 0, so it stays hidden.
			if(maxPosition - minPosition - pageWidth > 0)
				bar.setVisibility(VISIBLE);
		}
	}

	private AgileListViewImpl impl;
	private ScrollBar mScrollBar;

	public AgileListView(Context con, AttributeSet attr) {
		super(con, attr);
		impl = new AgileListViewImpl(con, attr);
		// The impl fills the frame. The scroll bar is added later, so it draws above the impl at
		// the bottom, with a transparent background.
		FrameLayout.LayoutParams implViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		implViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		this.addView(impl, implViewLayoutParams);

		mScrollBar = new ScrollBar(con, attr);
		FrameLayout.LayoutParams sbViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sbViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		mScrollBar.setBackgroundColor(0);
		this.addView(mScrollBar, sbViewLayoutParams);
		// This links the impl to the bar that it drives.
		impl.setHorizontalScrollBar(mScrollBar);
	}

	public Adapter getAdapter() {
		return this.impl.getAdapter();
	}

	public View getSelectedView() {
		return this.impl.getSelectedView();
	}

	public int getSelectedViewIndex() {
		return this.impl.getSelectedViewIndex();
	}

	public void setItemMeasureMode(int itemMeasureMode) {
		this.impl.setItemMeasureMode(itemMeasureMode);
	}

	public int getItemMeasureMode() {
		return this.impl.getItemMeasureMode();
	}

	public void setAdapter(Adapter adapter) {
		this.impl.setAdapter(adapter);
	}

	public void setSelection(int position) {
		this.impl.setSelection(position);
	}

	public void setDynamicStrategy(DynamicStrategy dynamic) {
		this.impl.setDynamicStrategy(dynamic);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void savePosition() {
		this.impl.savePosition();
	}
}
