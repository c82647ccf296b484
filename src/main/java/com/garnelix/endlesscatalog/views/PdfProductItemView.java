/*
 * Shows a product's title, price and image in an inflated layout. The image is loaded only during
 * a layout pass, after the ImageView has been laid out. setData updates the texts and sets a flag.
 * onLayout sees the flag and calls loadImage, which creates the ImageLoader on first use, loads
 * the image if it has a file name, and clears the flag.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.widgets.ImageLoader;

public class PdfProductItemView extends FrameLayout {

    public static final String TAG = PdfProductItemView.class.getSimpleName();

    /**
     * Main view frame
     */
    protected View mainFrame;
    protected View view;
    protected TextView nameTextView;
    protected TextView priceTextView;
    protected ImageView image;

    /**
     * Set when a product is bound and cleared by loadImage or by binding null, so each bind
     * triggers at most one load from onLayout.
     */
    private boolean shouldLoadImage = false;
    private Product product = null;
    protected ImageLoader imageLoader;

    public PdfProductItemView(Context ctx) {
        super(ctx);
        init();
    }

    public PdfProductItemView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    protected void init() {
        // Both constructors call init; this guard keeps the layout from being inflated twice.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.pdf_product_item, this, true);
            mainFrame = view.findViewById(R.id.main_frame);
            nameTextView = (TextView) view.findViewById(R.id.title);
            priceTextView = (TextView) view.findViewById(R.id.price);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }

    private void loadImage() {
        // Created lazily on the first load, with a small spinner drawable shown while loading.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getContext(), image, true,
                    R.drawable.spinner_black_16);
            imageLoader.setScaleMaxSide(false);
        }

        if (product != null && product.getImageData() != null) {
            ImageData img = product.getImageData();
            // An image without a file name is skipped, but the flag is still cleared below, so
            // later layouts do not retry it.
            if (StringUtils.isNotEmpty(img.getFileName())){
                imageLoader.loadImage(img, ImageLoader.SizeType.VIEW);
            }
        }
        shouldLoadImage = false;
    }

    public void setData(Product product) {
        this.product = product;
        if (product != null) {
            // Image is loaded on the next layout pass
            shouldLoadImage = true;
            nameTextView.setText(product.getTitle());
            priceTextView.setText(product.getPriceString());

            // An existing loader is reset and a layout is requested so onLayout runs and sees the
            // flag. On the first bind the loader is still null, and the load waits for the view's
            // first layout.
            if (imageLoader != null) {
                imageLoader.reinit();
                requestLayout();
            }

            image.setVisibility(View.VISIBLE);

        } else {
            shouldLoadImage = false;
            nameTextView.setText("");
            priceTextView.setText("");
            if (imageLoader != null) {
                imageLoader.reinit();
                requestLayout();
            }

            // INVISIBLE hides the image while keeping its space in the layout.
            image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (shouldLoadImage) {
            loadImage();
        }
    }

}
