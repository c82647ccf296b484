/*
 * Loads the image an ImageData describes into an ImageView, through a ProgressDrawable that the
 * constructor installs in the view. loadImage clones the request and fits its size to the measured
 * view by SizeType. It starts an ImageLoaderTask only when the adjusted request differs from the
 * last one, and posts a delayed check that turns the spinner on if no bitmap has arrived. The
 * task's listener hands the result to onComplete, which puts a copy of the bitmap, or of the
 * shared placeholder, into the drawable and gives it bounds if it has none. The view and drawable
 * are held softly, so each step checks them for null; reset and reinit cancel the task and forget
 * the last request.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.tasks.ImageLoaderTask;
import com.garnelix.endlesscatalog.tasks.UserTask;

import java.lang.ref.SoftReference;

public class ImageLoader {
    private static final String LOG_TAG = ImageLoader.class.getSimpleName();

    /**
     * AUTO asks for a square of the view's larger side, with grow 2, when the data is smaller than
     * the view in either dimension; VIEW asks for the view size, or a square of its larger side
     * when scaleMaxSide is on; DATA keeps the data size and sizes the drawable to it.
     */
    public static enum SizeType {
        VIEW, DATA, AUTO
    }

    /**
     * Milliseconds after a new request before the drawable switches to its spinner.
     */
    private int showProgressDelay = 150;
    private boolean checkDefaultSize = true;

    /**
     * Softly held, so the loader does not keep the view alive; once it is collected, callbacks
     * skip the view work.
     */
    private final SoftReference<ImageView> imageViewRef;
    /**
     * Task of the current request, or null; listeners compare against it to drop callbacks from
     * superseded tasks.
     */
    private ImageLoaderTask fetchTask;
    private Animation inAnimation;
    private SoftReference<ProgressDrawable> drawableRef;
    /**
     * Last request after size adjustment; an equal request is ignored until reset or reinit clears
     * this.
     */
    private ImageData savedImageData;

    private final boolean animated;

    /**
     * Shared by all loaders and decoded once, from the first context that builds a loader. It is
     * shown when a fetch yields no bitmap or is cancelled, as a copy: the drawable recycles the
     * image it replaces. A fetched bitmap is copied too, as loaders of one image share its task.
     */
    private static Bitmap noPhotoBitmap;

    public ImageLoader(Context context, ImageView imageView, boolean scaleBitmap, int defaultProgress) {
        this(context, imageView, scaleBitmap, defaultProgress, true);
    }

    public ImageLoader(Context context, ImageView imageView, boolean scaleBitmap) {
        this(context, imageView, scaleBitmap, R.drawable.spinner_default);
    }

    /**
     * The new drawable starts with its spinner off, so it appears only after the delay in
     * loadImage, or through reinit or setShowProgress.
     */
    public ImageLoader(Context context, ImageView imageView, boolean scaleBitmap, int defaultProgress,
            boolean animated) {
        imageViewRef = new SoftReference<ImageView>(imageView);
        this.animated = animated;

        ProgressDrawable newDrawable = new ProgressDrawable(context, defaultProgress);
        newDrawable.setScaleBitmap(scaleBitmap);
        newDrawable.setShowProgress(false);
        if (imageView != null) {
            imageView.setImageDrawable(newDrawable);
        }
        if (animated) {
            inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            inAnimation.setDuration(300);
        }
        if (noPhotoBitmap == null) {
            noPhotoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_placeholder);
        }
        drawableRef = new SoftReference<ProgressDrawable>(newDrawable);
    }

    public void setScaleMaxSide(boolean maxSide) {
        ProgressDrawable drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setScaleMaxSide(maxSide);
        }
    }

    public boolean getScaleMaxSide() {
        ProgressDrawable drawable = drawableRef.get();
        if (drawable != null) {
            return drawable.isScaleMaxSide();
        }
        return false;
    }

    /**
     * When the drawable has empty bounds, they are set to the bitmap size and the view is asked to
     * lay out again. The fade-in plays only if the spinner was on, so an image arriving before the
     * spinner appears shows without animation.
     */
    protected void onComplete(Bitmap bitmap) {
        fetchTask = null;
        ProgressDrawable drawable = drawableRef.get();
        if (drawable != null) {
            if (bitmap == null) {
                drawable.setImage(noPhotoBitmap.copy(noPhotoBitmap.getConfig(), false));
            } else {
                drawable.setImage(bitmap.copy(bitmap.getConfig(), false));
            }
            ImageView imageView = imageViewRef.get();
            Rect r = drawable.getBounds();
            if (r.bottom - r.top <= 0 || r.right - r.left <= 0) {
                drawable.setBounds(0, 0, drawable.getImage().getWidth(), drawable.getImage().getHeight());
                if (imageView != null) {
                    imageView.requestLayout();
                }
            }
            if (animated && drawable.isShowProgress() && imageView != null) {
                imageView.startAnimation(inAnimation);
            }
        }
    }

    public void loadImage(ImageData id) {
        loadImage(id, SizeType.AUTO);
    }

    /**
     * Example: view measured 200 wide and 300 high, data 100x100. AUTO: 100 < 200, so the request
     * becomes 300x300 with grow 2, and the drawable is sized 200x300. VIEW gives 300x300 with
     * scaleMaxSide, else 200x300. DATA keeps 100x100 and sizes the drawable 100x100.
     */
    public void loadImage(ImageData id, SizeType sizeType) {
        if (id == null)
            return;

        ImageData imageData = null;
        try {
            // Work on a clone so the size changes below leave the caller's object as it was.
            imageData = id.clone();
        } catch (CloneNotSupportedException e) {
        }
        ImageView imageView = imageViewRef.get();
        // Measured sizes are 0 before the view's first measure pass, so AUTO then leaves the data
        // size alone and VIEW requests 0x0.
        int viewHeight = imageView != null ? imageView.getMeasuredHeight() : 0;
        int viewWidht = imageView != null ? imageView.getMeasuredWidth() : 0;
        int imageHeight = imageData.getHeight();
        int imageWidth = imageData.getWidth();
        switch (sizeType) {
            case AUTO:
                if (imageWidth < viewWidht || imageHeight < viewHeight) {
                    int imageSize = Math.max(viewHeight, viewWidht);
                    imageData.setWidth(imageSize);
                    imageData.setHeight(imageSize);
                    imageData.setGrow(2f);
                }
                break;
            case VIEW:
                if (getScaleMaxSide()) {
                    int imageSize = Math.max(viewWidht, viewHeight);
                    imageData.setWidth(imageSize);
                    imageData.setHeight(imageSize);
                } else {
                    imageData.setWidth(viewWidht);
                    imageData.setHeight(viewHeight);
                }
                break;
            case DATA:
                viewHeight = imageHeight;
                viewWidht = imageWidth;
                break;
        }

        if (!imageData.equals(savedImageData)) {
            savedImageData = imageData;

            final ProgressDrawable drawable = drawableRef.get();
            if (imageView != null && drawable != null) {
                // The check runs after the delay, against whatever bitmap the drawable holds by
                // then.
                imageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getBitmap() == null) {
                            drawable.setShowProgress(true);
                        }
                    }
                }, showProgressDelay); // progress is shown only if no image arrived within the delay

                // createBaseMatrix centres and scales the image within this area.
                drawable.setHeight(viewHeight);
                drawable.setWidth(viewWidht);
            }
            if (imageData != null && !TextUtils.isEmpty(imageData.getFileUrl())) {
                // Only one fetch runs per loader. The old task's callbacks come later and are
                // ignored, as it is no longer this loader's task.
                if (fetchTask != null) {
                    fetchTask.cancel(true);
                }
                final ImageLoaderTask task = ImageLoaderTask.create(imageData);
                fetchTask = task;
                fetchTask.setCheckDefaultSize(checkDefaultSize);

                fetchTask.addListener(new UserTask.UserTaskListener<Void, Bitmap>() {
                    @Override
                    public void onCancelled() {
                        if (fetchTask == task) {
                            onComplete(null);
                            fetchTask = null;
                        }
                    }

                    @Override
                    public void onPostExecute(Bitmap result) {
                        if (fetchTask == task) {
                            onComplete(result);
                            fetchTask = null;
                        }
                    }

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onProgressUpdate(Void... values) {
                    }
                });
                // A task shared with other loaders of the same image may already be running; only
                // a pending one is started here.
                if (fetchTask.getStatus() == UserTask.Status.PENDING) {
                    fetchTask.execute();
                }
            } else {
                // With no URL, any running task is cancelled and nothing new is fetched.
                if (fetchTask != null) {
                    fetchTask.cancel(true);
                }
            }
        }
    }

    public boolean isLoading() {
        return fetchTask != null && !fetchTask.isCancelled();
    }

    /**
     * Reset image loader to the initial state. Cancel all pending requests and
     * clear the image reference.
     */
    public void reset() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        ProgressDrawable drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setImage(null);
        }
        // The next loadImage fetches even if its data equals the last request.
        savedImageData = null;
    }

    /**
     * Reinit image loader to initial state. Cancel all pending requests.
     */
    public void reinit() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        // Unlike reset, the current image stays; the spinner flag is raised, which draw honours
        // only while no image is set.
        ProgressDrawable drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setShowProgress(true);
        }
        savedImageData = null;
    }

    public Bitmap getBitmap() {
        ProgressDrawable drawable = drawableRef.get();
        return drawable != null ? drawable.getImage() : null;
    }

    public ProgressDrawable getDrawable() {
        return drawableRef.get();
    }

    public void setShowProgressDelay(int showProgressDelay) {
        this.showProgressDelay = showProgressDelay;
    }

    public void setShowProgress(boolean value) {
        ProgressDrawable drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setShowProgress(value);
        }
    }

    /**
     * Passed on to the fetch task of each following load.
     */
    public void setCheckDefaultSize(boolean checkDefaultSize) {
        this.checkDefaultSize = checkDefaultSize;
    }

    public boolean isCheckDefaultSize() {
        return this.checkDefaultSize;
    }
}
