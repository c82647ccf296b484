/*
 * Base for holders that show their content in a horizontal PageGallery, inflated from scroll_list
 * together with a page indicator, a progress image and a message text view. Subclasses switch
 * between the progress image and the gallery with startLoading and finishLoading, and get item
 * clicks through the listener set to this holder. On each selection the page indicator shows the
 * current page out of the total, unless a subclass has set it to always hide.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.ProductDetailsAdapter;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;
import com.garnelix.endlesscatalog.widgets.ProgressIndicator;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;
import com.garnelix.endlesscatalog.widgets.gallery.PageGallery;

public abstract class ScrollListViewHolder extends ViewHolderWithToolbar{
    protected PageGallery gallery;
    /**
     * Page indicator that is updated on each selection change.
     */
    protected ProgressIndicator galleryProgress;
    /**
     * Spinner image, visible from inflation until finishLoading is called.
     */
    private ImageView progress;
    private TextView messageView;

    public ScrollListViewHolder(Handler handler, Activity ctx) {
        super(handler, ctx);
    }

    @Override
    public View initializeView() {
        // Inflated with no parent, so the caller decides where the returned view is attached.
        View view = LayoutInflater.from(ctx).inflate(R.layout.scroll_list, null, false);
        galleryProgress = (ProgressIndicator) view.findViewById(R.id.gallery_progress);
        galleryProgress.setImageSrc(R.drawable.progress_indicator_bckg);

        gallery = (PageGallery)view.findViewById(R.id.gallery);
        gallery.setEnableFling(true);
        gallery.setClearAdapterOnDetatch(false);
        gallery.setHorizontalFadingEdgeEnabled(true);
        gallery.setEnableFocusingOfSelectedChild(false);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(gallery.getAdapter() == null || galleryProgress.isAlwaysHide()) return;
                // For a ProductDetailsAdapter the page count comes from getTotalCount; other
                // adapters use getCount.
                if(gallery.getAdapter() instanceof ProductDetailsAdapter)
                    galleryProgress.setPagesCount(((ProductDetailsAdapter)gallery.getAdapter()).getTotalCount());
                else
                    galleryProgress.setPagesCount(gallery.getAdapter().getCount());
                galleryProgress.setCurPage(position);
                galleryProgress.show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        gallery.setOnItemClickListener(this);

        progress = (ImageView) view.findViewById(R.id.galleryProgress);
        progress.setImageDrawable(new ProgressDrawable(ctx));
        progress.setVisibility(View.VISIBLE);

        messageView = (TextView)view.findViewById(R.id.message);
        messageView.setVisibility(View.GONE);

        // initializeToolbar runs last, once the gallery exists, so overrides such as
        // ProductDetailsViewHolder's can call getGallery.
        initializeToolbar(view);

        return view;
    }

    public PageGallery getGallery()
    {
        return gallery;
    }

    public ImageView getProgress() {
        return progress;
    }

    /**
     * startLoading and finishLoading both set both views, so after either call exactly one of the
     * gallery and the spinner is visible.
     */
    protected void startLoading()
    {
        getGallery().setVisibility(View.GONE);
        getProgress().setVisibility(View.VISIBLE);
    }

    protected void finishLoading()
    {
        getGallery().setVisibility(View.VISIBLE);
        getProgress().setVisibility(View.GONE);
    }

    public TextView getMessageView() {
        return messageView;
    }
}
