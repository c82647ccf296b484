/*
 * A zoomable image view built on ImageViewTouchBase. It pans the image on scroll gestures while
 * zoomed and keeps zoom between 1 and mMaxZoom. It keeps its own currentZoom next to the base
 * class's matrix, and setCurrentZoom, toggleZoom and resetZoom update both. After zooming,
 * finishZooming asks the ImageLoader for the DATA-sized image of the stored imageData unless the
 * bitmap shown is already full size. The loader's onComplete puts that bitmap into this view and
 * marks it full size, so later zooms don't load it again.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.widgets.ImageLoader;

public class ImageViewTouch extends ImageViewTouchBase implements GestureDetector.OnGestureListener {
	private static final String TAG = ImageViewTouch.class.getSimpleName();
	private static final boolean sUseBounce = false;
	private static final float MIN_SCALE = 1.0f;

	protected ImageData imageData;
	
	/**
	 * A value of 1 means not zoomed; the gesture onScroll ignores scrolls at that value.
	 */
	private float currentZoom = 1.0f;
	/**
	 * Stays -1 until setPosition is called.
	 */
	private int position = -1;
	private boolean alwaysHandleVerticalScroll;

  protected ImageLoader imageLoader;
	
	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		
      if (imageLoader == null) {
        // The loader is built with no target view; the override below puts each loaded bitmap into
        // this view instead.
        imageLoader = new ImageLoader(getContext(), null, false) {
          @Override
          protected void onComplete(Bitmap bitmap) {
            super.onComplete(bitmap);

            ImageViewTouch.this.setImageBitmapResetBase(bitmap, false);
            // Marks the view full size, so the next finishZooming doesn't load again.
            ImageViewTouch.this.fullSize = true;
          }
        };
        
        imageLoader.setScaleMaxSide(false);
      }
	}
	
	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

  @Override
  protected void onDraw(final Canvas canvas) {
    // Any Throwable thrown while drawing is swallowed rather than passed up.
    try {
      super.onDraw(canvas);
    } catch (Throwable e) {
    }
  }

	public void initialize() {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Pans by the given amounts without negating them, using getImageViewMatrix. pts and pts2 are
	 * the bitmap's top-left and bottom-right corners mapped into view space. It returns false
	 * without panning when the edge on that side is already inside the view's bounds.
	 */
	public boolean onScroll(int distanceX, int distanceY) {
		Matrix m = getImageViewMatrix();

		float topY = 0F;
		float bottomY = mBitmapDisplayed.getHeight();
		float leftX = 0F;
		float rightX = mBitmapDisplayed.getWidth();

		float[] pts = new float[]{leftX, topY};
		float[] pts2 = new float[]{rightX, bottomY};

		translatePoint(m, pts);
		translatePoint(m, pts2);

		int w = getWidth();
		int l = getLeft();

		// e.g. distanceX -20 with the mapped right edge at 480 and a view width of 480 returns
		// false.
		if (distanceX < 0 && pts2[0] <= w) {
			return false;
		} else if (distanceX > 0 && pts[0] >= l) {
			return false;
		} else if (distanceY > 0 && pts[1] <= getTop()) {
			return false;
		} else if (distanceY < 0 && pts2[1] >= getBottom()) {
			return false;
		}

		panBy(distanceX, distanceY);
		center(true, true, false);

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Returning false at zoom 1 leaves the gesture unconsumed, so something else can handle
		// it.
		if (currentZoom == 1) {
			return false;
		}
		
		if (mBitmapDisplayed.getBitmap() == null) {
			return false;
		}

		// Uses getTransformMatrix, unlike the int overload, to map the bitmap corners.
		Matrix m = getTransformMatrix();
		boolean handled = false;

		float topY = 0F;
		float bottomY = mBitmapDisplayed.getHeight();
		float leftX = 0F;
		float rightX = mBitmapDisplayed.getWidth();

		float[] pts = new float[]{leftX, topY};
		float[] pts2 = new float[]{rightX, bottomY};

		translatePoint(m, pts);
		translatePoint(m, pts2);

		int w = getWidth();
		int l = getLeft();

		// at an edge the scroll is consumed without panning
		if (distanceX > 0 && pts2[0] <= w) {
			handled = true;
		} else if (distanceX < 0 && pts[0] >= l) {
			handled = true;
		} else if (distanceY < 0 && pts[1] >= getTop()) {
			handled = true;
		} else if (distanceY > 0 && pts2[1] <= getBottom()) {
			handled = true;
		} else {
			// GestureDetector gives distances as the previous position minus the current one, so
			// negating them moves the image with the finger: a drag 30 pixels to the right gives
			// distanceX -30 and panBy(30, ...).
			panBy(-distanceX, -distanceY);
			center(true, true, false);
			handled = true;
		}

		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The bounce argument is not used; the translation is applied and then centred.
	 */
	protected void postTranslate(float deltaX, float deltaY, boolean bounce) {
		super.postTranslate(deltaX, deltaY);
		center(true, false, false);
	}

	public float getCurrentZoom() {
		return this.currentZoom;
	}

	/**
	 * Clamps to the range 1 to mMaxZoom and returns false when clamping happened. For example, 0.5
	 * zooms to 1 and returns false, and with mMaxZoom 3 a request for 5 zooms to 3 and returns
	 * false. An in-range value zooms only if it differs from the current one.
	 */
	public boolean setCurrentZoom(float currentZoom, boolean animate) {
		boolean result = true;

		if (currentZoom < 1f) {
			this.currentZoom = 1;
			zoomTo(this.currentZoom, animate);
			result = false;
		} else if (currentZoom > mMaxZoom) {
			this.currentZoom = mMaxZoom;
			zoomTo(this.currentZoom, animate);
			result = false;
		} else {
			if (this.currentZoom != currentZoom) {
				this.currentZoom = currentZoom;
				zoomTo(this.currentZoom, animate);
			}
		}

		return result;
	}

	@Override
	public boolean setFrame(int l, int t, int r, int b) {
		return super.setFrame(l, t, r, b);
	}

	/**
	 * Switches between mMaxZoom and 1 around the point (x, y) with animation, then may load the
	 * full-size image.
	 */
	@Override
	public void toggleZoom(float x, float y) {
		if (currentZoom < mMaxZoom) {
			currentZoom = mMaxZoom;
			zoomTo(currentZoom, x, y, true);
		} else {
			currentZoom = 1;
			zoomTo(currentZoom, x, y, true);
		}
		finishZooming();
	}

	/**
	 * Goes back to zoom 1 without animation.
	 */
	public void resetZoom() {
		currentZoom = 1;
		zoomTo(currentZoom, 0f, 0f, false);
		finishZooming();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void setAlwayHandleVerticalScroll(boolean b) {
		alwaysHandleVerticalScroll = b;
	}

	/**
	 * The fullSize flag decides whether a later finishZooming loads the full image.
	 */
	public void setTouchImageBitmap(Bitmap bitmap, boolean fullSize, ImageData imageData) {
		super.setTouchImageBitmap(bitmap);
		this.fullSize = fullSize;
	}

	/**
	 * Does nothing while fullSize is true; the flag is set by setTouchImageBitmap or by the
	 * loader's onComplete.
	 */
	public void finishZooming() {
	  // load the full-size image once zooming is done
	  if (!fullSize) {
	    imageLoader.loadImage(imageData, ImageLoader.SizeType.DATA);
	  }
	}
}
