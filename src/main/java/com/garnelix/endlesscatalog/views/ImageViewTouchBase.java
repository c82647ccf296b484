package com.garnelix.endlesscatalog.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.garnelix.endlesscatalog.widgets.RotateBitmap;

/**
 * Base class for zoomable image views. This class provides base functionality
 * and a basic set of events so that implementing zoomable image views is as
 * easy as possible.
 */
public abstract class ImageViewTouchBase extends ImageView {
	/**
	 * Base for zoomable image views. Drawn matrix = mBaseMatrix (fit to view) followed by
	 * mSuppMatrix (user zoom/pan), so a supp scale of 1 means the fitted size.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = ImageViewTouchBase.class.getSimpleName();
	/**
	 * This is the base transformation which is used to show the image
	 * initially. The current computation for this shows the image in it's
	 * entirety, letterboxing as needed. One could choose to implement any
	 * initial computation desired.
	 */
	protected Matrix mBaseMatrix = new Matrix();

	/**
	 * This matrix is recomputed when we are denoting the zoom/pan state.
	 */
	protected Matrix mSuppMatrix = new Matrix();

	/**
	 * This matrix to display current matrix
	 */
	private Matrix mDisplayMatrix = new Matrix();

	/**
	 * This matrix to store transform matrix
	 */
	protected Matrix mTransformMatrix = new Matrix();

	/**
	 * The current bitmap being displayed.
	 */
	protected RotateBitmap mBitmapDisplayed = new RotateBitmap(null);

	protected float mMaxZoom;

	protected boolean mIsZooming;

	protected boolean mPerformCentering = true;

	protected Paint mPaint = new Paint();

	static final float sPanRate = 7;
	static final float sScaleRate = 1.5F;

	protected int orientation = 0;

	int mThisWidth = -1, mThisHeight = -1;

	private boolean centerVertical = false;

	private boolean calcMaxZoom = false;

	private AsyncTask<Float, Float, Boolean> mZoomAnimation = null;

	private boolean loadScaledImages = false;

	private int contentWidth;

	private int contentHeight;

	protected boolean fullSize = false;

	public ImageViewTouchBase(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mThisWidth = right - left;
		mThisHeight = bottom - top;
		// Cleared before running, so a runnable that defers itself again is kept rather than
		// wiped.
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		}
		// Rebuilt on every layout so the fit follows size changes; mSuppMatrix is untouched, so
		// zoom and pan survive.
		if (mBitmapDisplayed.getBitmap() != null) {
			setBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	protected boolean doesScrolling() {
		return true;
	}

	protected static void translatePoint(Matrix matrix, float[] xy) {
		matrix.mapPoints(xy);
	}

	/**
	 * y is fixed at 0, and the mapped x is truncated toward zero.
	 */
	static int mapXPoint(Matrix m, int x) {
		float[] xy = { x, 0 };
		m.mapPoints(xy);
		return (int) xy[0];
	}

	public void setTouchImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null)
			d.setDither(true);
		mBitmapDisplayed = new RotateBitmap(bitmap);
	}

	public void setTouchImageBitmap(final RotateBitmap bitmap) {
		super.setImageBitmap(bitmap.getBitmap());
		Drawable d = getDrawable();
		if (d != null)
			d.setDither(true);
		mBitmapDisplayed.setBitmap(bitmap.getBitmap());
		mBitmapDisplayed.setRotation(bitmap.getRotation());
	}

	public void recycleBitmaps() {
		setTouchImageBitmap((Bitmap) null);
	}

	public void clear() {
		mBitmapDisplayed = null;
		recycleBitmaps();
	}

	private void init(Context context) {
		// The context must be an Activity or this cast throws. Display size is read once here and
		// feeds the calcMaxZoom formula.
		contentWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		contentHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		setScaleType(ImageView.ScaleType.MATRIX);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
		touchSlop = ViewConfiguration.getTouchSlop();
	}

	/**
	 * Shared buffer for getValue; each read overwrites the previous one.
	 */
	private float[] mMatrixValues = new float[9];

	/**
	 * Set the new image to display and reset the internal matrix.
	 * 
	 * @param bitmap
	 *            the {@link Bitmap} to display
	 * @param resetSupp
	 *            if true the the displayed matrix will be reset
	 */
	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
		setImageBitmapResetBase(new RotateBitmap(bitmap), resetSupp);
	}

	public void setImageBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();

		// Before the first layout the width is 0. Only the latest deferred call is kept, since
		// there is one slot.
		if (viewWidth <= 0) {
			// Not laid out yet; retry once the view has a size
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap != null) {
			setBaseMatrix(bitmap, mBaseMatrix);
			setTouchImageBitmap(bitmap);
		}
		else {
			mBaseMatrix.reset();
			setTouchImageBitmap((RotateBitmap) null);
		}
		if (resetSupp) {
			resetSuppMatrix();
		}
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Center the image in the view.
	 * 
	 * @param vertical
	 *            True to center vertically.
	 * @param horizontal
	 *            True to center horizontally.
	 * @param animate
	 *            True to animate.
	 */
	public void center(boolean vertical, boolean horizontal, boolean animate) {
		if (!mPerformCentering || mBitmapDisplayed.getBitmap() == null)
			return;

		// Maps the bitmap's top-left and bottom-right corners to get its on-screen rectangle.
		Matrix m = getImageViewMatrix();
		float[] points = { 0, 0 };
		points[0] = 0;
		points[1] = 0;
		float[] points2 = { mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight() };
		ImageViewTouchBase.translatePoint(m, points);
		ImageViewTouchBase.translatePoint(m, points2);

		float width = points2[0] - points[0];
		float height = points2[1] - points[1];

		float deltaX = 0;
		float deltaY = 0;

		// Smaller than the view: centred, or pinned to the top without centerVertical. Larger:
		// slid only to close a gap at an edge. For example, view 1000 high, image 600 high at top
		// 50: centred gives deltaY = 400/2 - 50 = 150; pinned gives -50.
		if (vertical) {
			int viewHeight = getHeight();
			if (centerVertical) {
				if (height < viewHeight) {
					deltaY = (viewHeight - height) / 2 - points[1];
				}
				else if (points[1] > 0) {
					deltaY = -points[1];
				}
				else if (points2[1] < viewHeight) {
					deltaY = getHeight() - points2[1];
				}
			}
			else {
				if (height < viewHeight)
					deltaY = 0 - points[1];
				else if (points[1] > 0) {
					deltaY = -points[1];
				}
				else if (points2[1] < viewHeight) {
					deltaY = getHeight() - points2[1];
				}
			}
		}

		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - points[0];
			}
			else if (points[0] > 0) {
				deltaX = -points[0];
			}
			else if (points2[0] < viewWidth) {
				deltaX = viewWidth - points2[0];
			}
		}

		postTranslate(deltaX, deltaY);

		if (animate) {
			// The matrix already holds the new position, so the animation starts at -delta and
			// slides back to 0.
			Animation translateAnimation = new TranslateAnimation(-deltaX, 0, -deltaY, 0);
			translateAnimation.setStartTime(SystemClock.elapsedRealtime());
			translateAnimation.setDuration(500);
			setAnimation(translateAnimation);
		}

		setImageMatrix(getImageViewMatrix());
	};

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	// Get the scale factor out of the matrix.
	protected float getScale(Matrix matrix) {
		// Equals the scale only while the matrix has no rotation or skew; mSuppMatrix only gets
		// scale and translate here.
		return getValue(matrix, Matrix.MSCALE_X);
	}

	public float getScale() {
		return getScale(mSuppMatrix);
	}

	/**
	 * Setup the base matrix so that the image is centered and scaled properly.
	 */
	private void setBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		mTransformMatrix.reset();
		matrix.reset();

		float widthScale, heightScale;
		// Unless loadScaledImages is set, the scale is capped at 1, so small bitmaps are never
		// enlarged. For a 1080x1920 view and a 540x800 bitmap: min(2, 1) and min(2.4, 1) give 1,
		// with an x offset of (1080 - 540) / 2 = 270.
		if (loadScaledImages) {
			widthScale = viewWidth / bitmap.getWidth();
			heightScale = viewHeight / (float) bitmap.getHeight();
		}
		else {
			widthScale = Math.min(viewWidth / (float) bitmap.getWidth(), 1.0F);
			heightScale = Math.min(viewHeight / (float) bitmap.getHeight(), 1.0F);
		}

		float widthScaleMin = Math.min(widthScale, heightScale);
		if (calcMaxZoom) {
			// This limit applies to the supp scale. A 2160-wide bitmap on a 1080-wide display
			// gives 2, or 4 when not fullSize.
			mMaxZoom = (float) bitmap.getWidth() / contentWidth * (!fullSize ? 2 : 1);
		}
		else {
			mMaxZoom = 3f;
		}

		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(widthScaleMin, widthScaleMin);
		// Tracks the base scale and offset without the rotation; getTransformMatrix combines it
		// with mSuppMatrix.
		mTransformMatrix.postScale(widthScaleMin, widthScaleMin);
		if (centerVertical) {
			// Center the image
			float deltaX = (viewWidth - widthScaleMin * bitmap.getWidth()) / 2f;
			float deltaY = (viewHeight - widthScaleMin * bitmap.getHeight()) / 2f;
			matrix.postTranslate(deltaX, deltaY);
			mTransformMatrix.postTranslate(deltaX, deltaY);
		}
		else{
			matrix.postTranslate((viewWidth - widthScaleMin * bitmap.getWidth()) / 2f, 0);
			mTransformMatrix.postTranslate((viewWidth - widthScaleMin * bitmap.getWidth()) / 2f, 0);
		}
	}

	/**
	 * Combine the base matrix and the supp matrix to make the final matrix.
	 */
	protected Matrix getImageViewMatrix() {
		// The final matrix is computed as the concatentation of the base matrix
		// and the supplementary matrix.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private Runnable mOnLayoutRunnable = null;

	protected float getTranslateX() {
		return getValue(mSuppMatrix, Matrix.MTRANS_X);
	}

	protected float getTranslateY() {
		return getValue(mSuppMatrix, Matrix.MTRANS_Y);
	}

	protected int touchSlop;

	protected Handler mHandler = new Handler();

	protected int mLastXTouchPos;
	protected int mLastYTouchPos;

	protected void onZoom() {
		mIsZooming = true;
	}

	public void dump() {
	}

	/**
	 * Sets the scale to the given scale
	 * 
	 * @param scale
	 * @param centerX
	 * @param centerY
	 * @param animate
	 */
	public void zoomTo(float scale, float centerX, float centerY, boolean animate) {
		// Only the upper bound is clamped here.
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		onZoom();
		setImageMatrix(scale, centerX, centerY, animate);
	}

	/**
	 * Zooms gradually to the given scale over the given duration.
	 * 
	 * @param scale
	 * @param centerX
	 * @param centerY
	 * @param durationMs
	 * @param animate
	 */
	protected void zoomTo(float scale, final float centerX, final float centerY, final float durationMs, final boolean animate) {
		// Linear from the starting scale. currentMs is clamped to durationMs, so the last frame
		// lands exactly on the target and stops reposting.
		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + (incrementPerMs * currentMs);
				zoomTo(target, centerX, centerY, animate);
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	protected void zoomTo(float scale, boolean animate) {
		float width = getWidth();
		float height = getHeight();

		zoomTo(scale, width / 2F, height / 2F, animate);
	}

	protected void zoomIn() {
		zoomIn(sScaleRate);
	}

	protected void zoomOut() {
		zoomOut(sScaleRate);
	}

	protected void zoomIn(float rate) {
		// Checked before scaling, so one step can overshoot. At 2.5 with max 3 and rate 1.5, the
		// result is 3.75.
		if (getScale() >= mMaxZoom) {
			return; // Don't let the user zoom into the molecular level.
		}
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}
		float width = getWidth();
		float height = getHeight();
		mSuppMatrix.postScale(rate, rate, width / 2F, height / 2F);
		setImageMatrix(getImageViewMatrix());
		onZoom();
	}

	protected void zoomOut(float rate) {
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		float width = getWidth();
		float height = getHeight();
		Matrix m = new Matrix(mSuppMatrix);
		m.postScale(1F / sScaleRate, 1F / sScaleRate, width / 2F, height / 2F);
		// If shrinking would go below the fitted size, snap to exactly 1 about the view centre.
		if (getScale(m) < 1F) {
			mSuppMatrix.setScale(1F, 1F, width / 2F, height / 2F);
		}
		else {
			mSuppMatrix.postScale(1F / rate, 1F / rate, width / 2F, height / 2F);
		}

		setImageMatrix(getImageViewMatrix());
		center(true, true, false);
		onZoom();

	}

	protected void postTranslate(float deltaX, float deltaY) {
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	@SuppressWarnings("unused")
	public void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	public void toggleZoom(float x, float y) {
	}

	/**
	 * @param performCentering
	 *            When true calls center() whenever the image is laid-out
	 */
	public void setPerformCentering(boolean performCentering) {
		mPerformCentering = performCentering;
	}

	protected void resetSuppMatrix() {
		mSuppMatrix.reset();
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setCenterVertical(boolean centerVertical) {
		this.centerVertical = centerVertical;
	}

	public boolean isCenterVertical() {
		return centerVertical;
	}

	public boolean isCalcMaxZoom() {
		return calcMaxZoom;
	}

	public void setCalcMaxZoom(boolean calcMaxZoom) {
		this.calcMaxZoom = calcMaxZoom;
		if (!this.calcMaxZoom)
			mMaxZoom = 3f;
	}

	/**
	 * A new matrix on every call, so callers may modify it.
	 */
	public Matrix getTransformMatrix() {
		Matrix m = new Matrix();
		m.set(mTransformMatrix);
		m.postConcat(mSuppMatrix);
		return m;
	}

	// Applies the given scale around the center point, optionally animated
	private void setImageMatrix(float toScale, float centerX, float centerY, boolean animate) {
		float currentScale = getScale();
		if (animate) {
			// Cancel any running animation so two tasks don't interleave their progress updates.
			if (mZoomAnimation != null && mZoomAnimation.getStatus() == AsyncTask.Status.RUNNING) {
				mZoomAnimation.cancel(true);
				mZoomAnimation = null;
			}
			mZoomAnimation = new ZoomAnimationThread().execute(currentScale, toScale, centerX, centerY);
		}
		else {
			// Zooming in scales relative to the current matrix and keeps the pan. Otherwise
			// setScale replaces the whole supp matrix and any pan is dropped before centering.
			float deltaScale = toScale / currentScale;
			if (deltaScale > 1) {
				mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
			}
			else {
				mSuppMatrix.setScale(toScale, toScale, centerX, centerY);
			}

			setImageMatrix(getImageViewMatrix());
			center(true, true, false);
		}
	}

	private class ZoomAnimationThread extends AsyncTask<Float, Float, Boolean> {

		private final int mAnimationDuration = 500;
		private final float mStepsCount = 12F;
		private float mCenterX;
		private float mCenterY;

		@Override
		protected void onProgressUpdate(Float... values) {
			// Runs on the UI thread. The supp matrix is rebuilt from scratch each step, so no pan
			// carries across steps.
			resetSuppMatrix();
			mSuppMatrix.setScale(values[0], values[0], mCenterX, mCenterY);
			setImageMatrix(getImageViewMatrix());
		}

		/**
		 * AsyncTask skips this after cancel(), so a superseded animation does not re-centre.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			center(true, true, false);
		}

		@Override
		protected Boolean doInBackground(Float... parameters) {

			float currentScale = parameters[0];
			float targetScale = parameters[1];
			mCenterX = parameters[2];
			mCenterY = parameters[3];

			// 500 / 12 = 41.67, truncated to 41 ms; 12 steps take about 492 ms.
			float currentStep = (int) ((float) mAnimationDuration / mStepsCount);
			float incrementPerStep = (targetScale - currentScale) / mStepsCount;

			for (int i = 0; i < mStepsCount; ++i) {
				// Accumulated in float, so the final value can differ slightly from targetScale.
				currentScale += incrementPerStep;
				publishProgress(currentScale);
				try {
					Thread.sleep((int) currentStep);
				} catch (InterruptedException e) {
				}
			}
			return true;
		}
	}
}
