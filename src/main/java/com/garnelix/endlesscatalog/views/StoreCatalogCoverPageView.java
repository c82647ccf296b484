/*
 * A gallery page showing a store catalog's cover: a full-size image centred in the frame and, in
 * the bottom-right corner, a thumbnail inset that stays invisible until setThumb receives image
 * data. The constructor sizes the page to the width of the catalog's first image and the inset to
 * the pillar image's width, or a dimension resource, at a 4:5 height ratio. The cover itself loads
 * lazily in onLayout, and only while the loader holds no bitmap yet.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.gallery.Gallery;

import java.util.Iterator;

public class StoreCatalogCoverPageView extends FrameLayout {
    public static final String TAG = StoreCatalogCoverPageView.class.getSimpleName();

    private ImageLoader imageLoader, imageLoaderThumb;
    private ImageView imageView;
    private FrameLayout thumb;
    private ImageView thumbView;

    private ImageData imageData;

    public StoreCatalogCoverPageView(Context context, StoreCatalog storeCatalog) {
        super(context);
        // Gallery.LayoutParams let the gallery size the page; the width is overwritten below from
        // the cover image when one exists.
        setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView = new ImageView(context);
        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageViewLayoutParams.gravity = Gravity.CENTER;
        addView(imageView, imageViewLayoutParams);
        imageLoader = new ImageLoader(getContext(), imageView, true, R.drawable.spinner_default, true);

        // only the first catalog image is used as the cover
        if (storeCatalog != null && storeCatalog.getImages() != null) {
            for (Iterator<StoreCatalogImage> it = storeCatalog.getImages().iterator(); it.hasNext(); ) {
                StoreCatalogImage catalogImage = it.next();
                imageData = catalogImage.getImageData();
                // The page becomes as wide as the cover image in pixels; with no images the width
                // stays WRAP_CONTENT and imageData stays null, so onLayout never loads anything.
                getLayoutParams().width = imageData.getWidth();
                break;
            }
        }

        // Inflated with no root and not attached, so the inset's layout params come only from the
        // addView call below.
        thumb = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.catalog_view, null, false);
        thumbView = (ImageView) thumb.findViewById(R.id.thumb);

        int viewW = context.getResources().getDimensionPixelSize(R.dimen.page_item_pdf_thumb_width);
        if (storeCatalog != null) {
            ImageData pillarImageData = storeCatalog.getPillarImage();
            if (pillarImageData != null) {
                viewW = pillarImageData.getWidth();
            }
        }

        // Height is width divided by 1.25 and truncated to int; a 200-pixel-wide inset becomes 160
        // pixels high.
        FrameLayout.LayoutParams thumbViewLayoutParams = new FrameLayout.LayoutParams(viewW, (int)(viewW / 1.25));
        thumbViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        thumb.setVisibility(View.INVISIBLE);
        addView(thumb, thumbViewLayoutParams);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Checking for an existing bitmap keeps each later layout pass from restarting a load that
        // already finished.
        if (imageLoader.getBitmap() == null && imageData != null) {
            imageLoader.loadImage(imageData, ImageLoader.SizeType.DATA);
        }
    }

    public void setThumb(ImageData imageDataThumb) {
        if (imageDataThumb != null) {
            thumb.setVisibility(View.VISIBLE);
            // The thumbnail loader is created on the first non-null thumb and reused for every
            // later one.
            if (imageLoaderThumb == null) {
                imageLoaderThumb = new ImageLoader(getContext(), thumbView, true, R.drawable.spinner_black_16, true);
            }
            imageLoaderThumb.loadImage(imageDataThumb, ImageLoader.SizeType.VIEW);
        } else {
            // A null thumb only hides the inset; the loader and its last image are kept.
            thumb.setVisibility(View.INVISIBLE);
        }
    }

    public FrameLayout getThumb() {
        return thumb;
    }
}
