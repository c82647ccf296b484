/*
 * A Drawable that paints either a rotating spinner or a bitmap. While no image is set and
 * showProgress is on, draw turns the spinner in steps about its centre and schedules another
 * redraw 100 ms later. Once setImage stores a bitmap, draw paints it through a matrix that
 * createBaseMatrix builds from the width and height fields, which are separate from the drawable's
 * bounds. Spinner drawables are cached per resource id in a static map shared by every instance,
 * and bmpLock keeps draw and setImage from touching the image at once.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.garnelix.endlesscatalog.R;

import java.util.HashMap;
import java.util.Map;

public class ProgressDrawable extends Drawable {
    /**
     * The angle is currentStep / 25 of a full turn, so each step turns 14.4 degrees.
     */
    private static final float maxSteps = 25f;
    private Paint paint;
    private int currentStep = 0;
    /**
     * Target area in pixels, used to centre the spinner and to scale the image; 0 means not set.
     */
    private int height;
    private int width;

    private Bitmap image;
    private Drawable drawable;
    private Object bmpLock = new Object();
    private boolean scaleBitmap = false;
    private Matrix matrix = new Matrix();
    /**
     * With scaleBitmap, true fills the area and crops, false fits the whole image inside.
     */
    private boolean scaleMaxSide = true;

    private boolean showProgress = true;

    /**
     * All instances built with one resource id share a single Drawable and its bounds.
     */
    private static Map<Integer, Drawable> map = new HashMap<Integer, Drawable>();

    public ProgressDrawable(Context context) {
        this(context, R.drawable.spinner_default);
    }

    public ProgressDrawable(Context context, int defaultProgressRes) {
        paint = new Paint();
        paint.setAntiAlias(true);
        height = 0;
        width = 0;
        // An id of 0 or less leaves no spinner, so draw can only paint an image.
        if (defaultProgressRes > 0) {
            drawable = map.get(defaultProgressRes);

            if (drawable == null) {
                drawable = context.getResources().getDrawable(defaultProgressRes);
                int size;

                switch (defaultProgressRes) {
                    case R.drawable.spinner_black_20:
                        size = context.getResources().getDimensionPixelSize(R.dimen.progress20);
                        break;
                    case R.drawable.spinner_black_16:
                        size = context.getResources().getDimensionPixelSize(R.dimen.progress16);
                        break;
                    case R.drawable.spinner_black__48:
                        size = context.getResources().getDimensionPixelSize(R.dimen.progress48);
                        break;
                    default:
                        size = context.getResources().getDimensionPixelSize(R.dimen.default_progress_size);
                        break;
                }
                // Width and height are set only when the spinner is first created; a cache hit
                // leaves them 0, and draw then falls back to the spinner's own half size.
                setWidth(size);
                setHeight(size);
                drawable.setBounds(new Rect(0, 0, size, size));

                map.put(defaultProgressRes, drawable);
            }
        }
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (bmpLock) {
            if (image == null && isShowProgress() && drawable != null) {
                if (currentStep == maxSteps - 1) {
                    currentStep = 0;
                }

                // Example: width 200 and spinner bounds 48 give cw 100 and dcw 24, so the canvas
                // shifts by 76 and the spinner is centred.
                int cw = getWidth() / 2;
                int ch = getHeight() / 2;

                Rect b = drawable.getBounds();
                int dcw = b.right / 2;
                int dch = b.bottom / 2;

                cw = (cw == 0) ? dcw : cw;
                ch = (ch == 0) ? dch : ch;

                canvas.translate(cw - dcw, ch - dcw);

                float f = currentStep++ / maxSteps;
                canvas.rotate(f * 360, dch, dcw);
                drawable.draw(canvas);

                // The 100 ms redraw loop ends once a draw runs with an image set or with
                // showProgress off, because only this branch schedules the next frame.
                scheduleSelf(new Runnable() {
                    public void run() {
                        invalidateSelf();
                    }
                }, SystemClock.uptimeMillis() + 100);
            } else if (image != null) {
                canvas.drawBitmap(image, matrix, paint);
            }
        }
    }

    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * The previous bitmap is recycled, so the caller must pass one nobody else draws. Empty bounds
     * become the bitmap size at the default 160 dpi density. The matrix is rebuilt and the
     * drawable redrawn through its callback.
     */
    public void setImage(final Bitmap image) {
        synchronized (bmpLock) {
            Bitmap old = this.image;
            this.image = image;
            if (old != null) {
                old.recycle();
            }
            Rect r = getBounds();
            if (this.image != null && (r.right - r.left == 0 || r.bottom - r.top == 0)) {
                setBounds(0, 0, this.image.getScaledWidth(DisplayMetrics.DENSITY_DEFAULT),
                        this.image.getScaledHeight(DisplayMetrics.DENSITY_DEFAULT));
            }
            scheduleSelf(new Runnable() {
                public void run() {
                    createBaseMatrix();
                    invalidateSelf();
                }
            }, 10);
        }
    }

    /**
     * Rebuilds the matrix, for example after the width or height has changed.
     */
    public void resampleImage() {
        if (image != null) {
            scheduleSelf(new Runnable() {
                public void run() {
                    invalidateSelf();
                    createBaseMatrix();
                }
            }, 10);
        }
    }

    public void setScaleBitmap(boolean scaleBitmap) {
        this.scaleBitmap = scaleBitmap;
    }

    public boolean isScaleBitmap() {
        return scaleBitmap;
    }

    public boolean isScaleMaxSide() {
        return scaleMaxSide;
    }

    public void setScaleMaxSide(boolean scaleMaxSide) {
        this.scaleMaxSide = scaleMaxSide;
    }

    /**
     * Example: area 200x100, image 400x400 gives wScale 0.5 and hScale 0.25. Fill uses 0.5: the
     * image is 200x200, moved by (0, -50), and top and bottom are cropped. Fit uses 0.25: it is
     * 100x100, moved by (50, 0). Without scaleBitmap the scale is 1 and the move is (-100, -150).
     */
    private void createBaseMatrix() {
        matrix.reset();
        if (image != null) {
            float scale;
            float veiwWidth = getWidth();
            float imageWidth = image.getWidth();
            float viewHeight = getHeight();
            float imageHeight = image.getHeight();

            float wScale = veiwWidth / imageWidth;
            float hScale = viewHeight / imageHeight;
            if (isScaleBitmap()) {
                scale = Math.max(wScale, hScale);
                if (!scaleMaxSide) {
                    scale = Math.min(wScale, hScale);
                }
                matrix.postScale(scale, scale);
            } else {
                scale = 1f;
            }

            matrix.postTranslate((veiwWidth - imageWidth * scale) / 2F, (viewHeight - imageHeight * scale) / 2F);
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Bitmap getImage() {
        return image;
    }
}
