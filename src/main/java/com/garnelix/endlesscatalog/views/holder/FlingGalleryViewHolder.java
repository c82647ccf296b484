/*
 * Base holder for pages built around a FlingPageGallery with a page indicator, a spinner image and
 * a toolbar. Selecting a gallery item updates the indicator at once and requests a toolbar refresh
 * through a private handler. The refresh is passed to the selected item view when that view
 * implements IToolbarDataProvider.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.ProductDetailsAdapter;
import com.garnelix.endlesscatalog.views.IToolbarDataProvider;
import com.garnelix.endlesscatalog.views.ToolbarHelper;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;
import com.garnelix.endlesscatalog.widgets.ProgressIndicator;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;
import com.garnelix.endlesscatalog.widgets.gallery.FlingPageGallery;

public abstract class FlingGalleryViewHolder extends ViewHolderWithToolbar {
    /**
     * Private message code, used only with uihandler.
     */
    private static final int UPDATE_TOOLBAR_CMD = 5600090;
    protected FlingPageGallery gallery;
    protected ProgressIndicator galleryProgress;
    private ImageView progress;

    /**
     * Initialized after the base constructor has already called initializeView. The selection
     * listener reads it only when it fires, and by then it is set.
     */
    private Handler uihandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TOOLBAR_CMD:
                    updateToolbar(getToolbarHelper());
                    break;
            }
        }
    };

    public FlingGalleryViewHolder(Handler handler, Activity ctx) {
        super(handler, ctx);
    }

    @Override
    public View initializeView() {
        View view = LayoutInflater.from(ctx).inflate(R.layout.fling_gallery, null, false);
        galleryProgress = (ProgressIndicator) view.findViewById(R.id.gallery_progress);
        galleryProgress.setImageSrc(R.drawable.progress_indicator_bckg);
        gallery = (FlingPageGallery) view.findViewById(R.id.gallery);
        gallery.setHorizontalFadingEdgeEnabled(true);
        gallery.setClearAdapterOnDetatch(false);
        initializeToolbar(view);
        progress = (ImageView) view.findViewById(R.id.galleryProgress);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The message is obtained, pending updates are dropped, and it is sent 100 ms
                // later. A burst of selections therefore gives one toolbar update 100 ms after the
                // last one.
                Message msg = uihandler.obtainMessage(UPDATE_TOOLBAR_CMD);
                uihandler.removeMessages(UPDATE_TOOLBAR_CMD);
                uihandler.sendMessageDelayed(msg, 100);
                if ((gallery.getAdapter() != null) && (!galleryProgress.isAlwaysHide())) {
                    // ProductDetailsAdapter reports its size through getTotalCount; other adapters
                    // use getCount. Example: selecting position 4 with 20 items sets page 4 of 20.
                    if (gallery.getAdapter() instanceof ProductDetailsAdapter) {
                        galleryProgress.setPagesCount(((ProductDetailsAdapter) gallery.getAdapter()).getTotalCount());
                    } else {
                        galleryProgress.setPagesCount(gallery.getAdapter().getCount());
                    }
                    galleryProgress.setCurPage(position);
                    galleryProgress.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinner starts visible; getProgress gives other code access to it.
        progress.setImageDrawable(new ProgressDrawable(ctx));
        progress.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void updateToolbar(ToolbarHelper toolbarHelper) {
        // Does nothing when the selected view is null or does not provide toolbar data.
        View selectedView = getGallery().getSelectedView();
        if (selectedView instanceof IToolbarDataProvider)
            ((IToolbarDataProvider) selectedView).updateToolbar(toolbarHelper);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public FlingPageGallery getGallery() {
        return gallery;
    }

    public ImageView getProgress() {
        return progress;
    }
}
