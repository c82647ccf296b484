/*
 * Builds and runs the cover page. The base constructor calls initializeView, which inflates the
 * view once. Each time the page is about to show, onBeforeShow tilts the arrow and the three cover
 * slots with zero-length rotations, fills the slots and a random background, stamps the current
 * date, and posts VIEW_SHOWN to its own handler. That handler restarts the arrow's frame animation
 * 200 ms later. onHide stops that animation and drops the cover drawables, so the next
 * onBeforeShow has to load them again.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.tasks.PutCoverImagesTask;
import com.garnelix.endlesscatalog.utils.CacheHelper;
import com.garnelix.endlesscatalog.utils.SwipeGestureListener;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.VerticalLabelView;

import java.util.ArrayList;
import java.util.Random;
import java.util.TimerTask;

/**
 * Cover page: a random background, three tilted cover images and an animated arrow. A tap or a
 * left swipe opens the catalog through openCatalog.
 */
public class CoverPageViewHolder extends DefaultViewHolder implements SwipeGestureListener.ISwipeListener {
    private static final String TAG = CoverPageViewHolder.class.getSimpleName();
    /**
     * Message code handled only by localHandler; it is never sent to the shared handler.
     */
    private static final int VIEW_SHOWN = 102;
    /**
     * Null until AnimationRoutine first runs. onHide checks for null, so hiding before that first
     * run does nothing to the arrow.
     */
    private AnimationDrawable leftArrowFrameAnimation;
    private View coverPageView;
    private AnimationRoutine animationRoutine = new AnimationRoutine();
    private ImageView coverBgImage;

    public CoverPageViewHolder(Handler handler, Activity ctx) {
        super(handler, ctx);
    }

    @Override
    public int getViewId() {
        return MainActivity.COVER_PAGE_VIEW;
    }

    @Override
    public void onOrientationChanged(int rotation) {
    }

    @Override
    public View initializeView() {
        // Inflation is tried up to three times, forcing a collection after each OutOfMemoryError;
        // the loop stops at the first success.
        for (int i = 0; i < 3; i++) {
            try {
                coverPageView = LayoutInflater.from(ctx).inflate(R.layout.cover, null);
                break;
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }
        // Software layer type is set only on API 11 and above; older versions skip the call.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            coverPageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        coverBgImage = (ImageView) coverPageView.findViewById(R.id.cover_bg_image);
        TextView txt = (TextView) coverPageView.findViewById(R.id.cover_version_name);
        // Stays empty, so the label shows nothing, if the package lookup throws
        // NameNotFoundException.
        String strVersion = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            strVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        txt.setText(strVersion);

        // curTime has no initializer, so the value set here, while the base constructor runs, is
        // kept after the subclass fields are initialized.
        curTime = (VerticalLabelView) coverPageView.findViewById(R.id.cur_date);
        coverPageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCatalog();

            }
        });
        return coverPageView;
    }

    /**
     * Picks the page background and fills the cover slots. Slot i takes its file name from the
     * i-th entry of the downloaded cover list, then from Settings.getCoverImage(i). If the cache
     * returns no bitmap for that name, it decodes the bundled drawableIds[i]. Any Exception is
     * swallowed by the outer catch. OutOfMemoryError is not an Exception, so only the inner retry
     * loops handle it.
     */
    private void setCoverPageImages() {
        try {
            int[] backgroundIds = new int[] {
                    R.drawable.imgsplash_asian,
                    R.drawable.imgsplash_blackfloral,
                    R.drawable.imgsplash_granite,
                    R.drawable.imgsplash_leaf,
                    R.drawable.imgsplash_leather,
                    R.drawable.imgsplash_linencanvas };
            // Same order and length as backgroundIds, so one random index picks the matching
            // low-resolution image.
            int[] backgroundIds_low = new int[] {
                    R.drawable.imgsplash_asian_low,
                    R.drawable.imgsplash_blackfloral_low,
                    R.drawable.imgsplash_granite_low,
                    R.drawable.imgsplash_leaf_low,
                    R.drawable.imgsplash_leather_low,
                    R.drawable.imgsplash_linencanvas_low };
            // resIds[i] and drawableIds[i] belong to the same slot. Both have three entries, so an
            // index of 3 or more throws, and the outer catch ends the method.
            int[] resIds = new int[] {
                    R.id.cover_img_1,
                    R.id.cover_img_2,
                    R.id.cover_img_3 };
            int[] drawableIds = new int[] {
                    R.drawable.cover_1,
                    R.drawable.cover_2,
                    R.drawable.cover_3 };

            // Seeded from the clock, so each show can pick a different background; the index drawn
            // below is in the range 0 to 5.
            Random random = new Random(System.currentTimeMillis());
            for (int i = 0; i < 5; i++) {
                try {
                    // Small screens use the _low set. There are up to five attempts, with a
                    // collection after each OutOfMemoryError. If every attempt fails, the previous
                    // background stays.
                    coverBgImage
                            .setBackgroundResource(!Settings.INSTANCE.isSmallScreen() ? backgroundIds[random
                                    .nextInt(backgroundIds.length)]
                                    : backgroundIds_low[random.nextInt(backgroundIds.length)]);
                    break;
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
            }

            ArrayList<ImageData> covers = PutCoverImagesTask.getCoversImageList();

            for (int i = 0; i < Constants.COVER_PAGE_IMAGES_COUNT; i++) {
                Bitmap image = null;
                String filename;
                // A null or too short cover list, or a null name from CacheHelper, falls back to
                // the name stored in Settings for that slot.
                if ((covers != null) && (i < covers.size()))
                    filename = CacheHelper.getImageFileName(covers.get(i));
                else
                    filename = null;
                if (filename == null) {
                    filename = Settings.INSTANCE.getCoverImage(i);
                }

                int j;
                for (j = 0; j < 3; j++) {
                    try {
                        // A null name or a cache miss leaves image null, and the bundled drawable
                        // for the slot is decoded instead.
                        image = filename != null ? MainApp.imageCache.getImage(filename) : null;
                        BitmapDrawable bd;
                        if (image != null) {
                            bd = new BitmapDrawable(image);
                        } else {
                            bd = new BitmapDrawable(BitmapFactory.decodeResource(
                                    ctx.getResources(), drawableIds[i]));
                        }
                        bd.setAntiAlias(true);
                        ((ImageView) coverPageView.findViewById(resIds[i]))
                                .setImageDrawable(bd);
                        ((ImageView) coverPageView.findViewById(resIds[i]))
                                .setVisibility(View.VISIBLE);
                        break;
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }
                // j reaches 3 only when all three attempts ran out of memory. Then every slot is
                // hidden and later slots are not tried. Example: slot 0 loads and slot 1 fails
                // three times, so slots 0, 1 and 2 all end up GONE.
                if (j == 3) {
                    for (int k = 0; k < Constants.COVER_PAGE_IMAGES_COUNT; k++) {
                        ((ImageView) coverPageView.findViewById(resIds[k]))
                                .setVisibility(View.GONE);
                    }
                    break;
                }

            }
        } catch (Exception e1) {

        }
    }

    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
        Analitics.getInstance().trackPage("virt_home", null, "art=1");
        // Must come before VIEW_SHOWN is handled, because it installs the arrow background that
        // AnimationRoutine casts to AnimationDrawable.
        applyAnimations();
        // Covers are reloaded on every show because onHide clears them.
        setCoverPageImages();

        curTime.setText(Utils.formatSimpleDatetime(System.currentTimeMillis()));
        curTime.forceLayout();
        // The message is queued rather than handled here. The arrow restarts only after this
        // method returns and the handler processes the message, plus the 200 ms delay in
        // UIHandlerLocal.
        localHandler.obtainMessage(VIEW_SHOWN).sendToTarget();
    }

    /**
     * Zero-duration RotateAnimations with fillAfter leave each view drawn at a fixed angle: the
     * arrow at -94 degrees and the covers at -12, -4 and 4 degrees. Each cover pivots on its
     * centre as measured at call time. The arrow pivot comes from the intrinsic size of its new
     * background.
     */
    private void applyAnimations() {
        coverPageView.findViewById(R.id.left_arrow).setBackgroundResource(
                R.anim.arrow_anim_rtl);
        Drawable bg = coverPageView.findViewById(R.id.left_arrow)
                .getBackground();
        RotateAnimation rotateAnim = new RotateAnimation(
                0,
                -94,
                bg.getIntrinsicWidth() / 2 - 5,
                bg.getIntrinsicHeight() / 2);
        rotateAnim.setFillAfter(true);
        rotateAnim.setDuration(0);
        coverPageView.findViewById(R.id.left_arrow).startAnimation(rotateAnim);

        ImageView coverImg = ((ImageView) coverPageView.findViewById(R.id.cover_img_1));
        rotateAnim = new RotateAnimation(0, -12, coverImg.getWidth() / 2, coverImg.getHeight() / 2);
        rotateAnim.setDuration(0);
        rotateAnim.setFillAfter(true);
        coverImg.startAnimation(rotateAnim);

        coverImg = ((ImageView) coverPageView.findViewById(R.id.cover_img_2));
        rotateAnim = new RotateAnimation(0, -4, coverImg.getWidth() / 2, coverImg.getHeight() / 2);
        rotateAnim.setFillAfter(true);
        rotateAnim.setDuration(0);
        coverImg.startAnimation(rotateAnim);

        coverImg = ((ImageView) coverPageView.findViewById(R.id.cover_img_3));
        rotateAnim = new RotateAnimation(0, 4, coverImg.getWidth() / 2, coverImg.getHeight() / 2);
        rotateAnim.setFillAfter(true);
        rotateAnim.setDuration(0);
        coverImg.startAnimation(rotateAnim);
    }

    @Override
    public void onHide() {
        // Clearing the three drawables lets their bitmaps be collected; onBeforeShow rebuilds them
        // through setCoverPageImages.
        if (leftArrowFrameAnimation != null)
            leftArrowFrameAnimation.stop();
        ((ImageView) coverPageView.findViewById(R.id.cover_img_1)).setImageDrawable(null);
        ((ImageView) coverPageView.findViewById(R.id.cover_img_2)).setImageDrawable(null);
        ((ImageView) coverPageView.findViewById(R.id.cover_img_3)).setImageDrawable(null);
        System.gc();
    }

    private VerticalLabelView curTime;

    /**
     * Assigned during subclass field initialization, after initializeView has run. Handler() binds
     * to the Looper of the constructing thread, which must have one.
     */
    UIHandlerLocal localHandler = new UIHandlerLocal();

    /**
     * The message is obtained before removeMessages, so it is not removed. Any
     * SELECT_VIEW_BY_ID_CMD still pending is dropped, so taps or swipes within 100 ms send only one.
     */
    private void openCatalog() {
        // Without a handler, nothing is tracked or sent.
        if (handler != null) {
            Analitics.getInstance().trackEvent("open_app", Settings.INSTANCE.getDeviceId(), "");
            Message msg = handler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, MainActivity.ROOT_PAGE_VIEW);
            handler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
            handler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
        }
    }

    @Override
    public void onSwipe(int swipeDirection, int swipeSpeed) {
        // Up is checked first; if both up and left are set, only OPEN_MYCATALOG_CMD is sent. Swipes
        // on other pages are ignored.
        if (!coverPageView.isShown())
            return;
        if ((swipeDirection & SwipeGestureListener.up) > 0) {
            handler.obtainMessage(MainActivity.OPEN_MYCATALOG_CMD).sendToTarget();
        } else if ((swipeDirection & SwipeGestureListener.left) > 0) {
            openCatalog();
        }
    }

    /**
     * Run directly on the handler's thread through localHandler, not scheduled on a Timer. Calling
     * stop before start makes the arrow restart from its first frame even if it is still running.
     */
    private class AnimationRoutine extends TimerTask {
        @Override
        public void run() {
            // The drawable is cached in the field so onHide can stop it.
            leftArrowFrameAnimation = (AnimationDrawable) coverPageView.findViewById(
                    R.id.left_arrow).getBackground();
            leftArrowFrameAnimation.setDither(true);

            if (leftArrowFrameAnimation != null) {
                leftArrowFrameAnimation.stop();
                leftArrowFrameAnimation.start();
            }
        }
    }

    private class UIHandlerLocal extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VIEW_SHOWN:
                    // The arrow restart waits 200 ms after VIEW_SHOWN is handled.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            animationRoutine.run();
                        }
                    }, 200);
                    break;
            }
        }
    }
}
