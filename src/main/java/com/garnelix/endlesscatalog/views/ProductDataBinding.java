/*
 * Pushes a Product's fields into views that callers supply through setters. Every view is
 * optional, and update skips any that is null. The ImageLoader exists only after setImageView,
 * which is why resetImage and loadImage check imageView first. update stores the product that
 * loadImage later reads, so update must run before loadImage can fetch anything.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.data.DatabaseHelper;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Shipping;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;

/**
 * Class responsible for product data binding and updating.
 */
public class ProductDataBinding {

    // Components from View.
    private TextView nameView;
    private TextView priceView;
    private TextView shippingView;
    private TextView storeView;
    private Button visitButton;
    private Button shareButton;
    private Button saveButton;
    private TextView descriptionView;

    // Image view displaying product image.
    private ImageView imageView;

    private final Context context;

    private static final String LOG_TAG = ProductDataBinding.class.getCanonicalName();

    private ImageLoader imageLoader;

    private Product product;

    public ProductDataBinding(Context context) {
        this.context = context;
    }

    /**
     * Resets the image loader so a new product image can be shown.
     */
    public void resetImage(){
        if(imageView != null){
            // Checking imageView stands in for checking the loader, since setImageView creates
            // both together.
            imageLoader.reset();
        }
    }

    public void loadImage(){
        if(imageView != null ){
            // A fetch starts only when the product has an image URL, nothing is loaded and no load
            // is running. Otherwise the current drawable is resized to the image view's measured
            // size and resampled, so a call after measuring rescales what is already shown.
            if (product != null
                    && product.getImageUrl() != null
                    && imageLoader.getBitmap() == null
                    && !imageLoader.isLoading()) {

                ImageData imageData = new ImageData();
                // The ImageData is filled from the URL, then matting and a grow value of 2 are set
                // before it goes to the loader.
                DatabaseHelper.processImageUrl(imageData, product.getImageUrl());
                imageData.setMatting(true);
                imageData.setGrow(2);
                imageLoader.loadImage(imageData, ImageLoader.SizeType.AUTO);
            } else {
                ProgressDrawable pd = imageLoader.getDrawable();
                if(pd != null){
                    pd.setHeight(imageView.getMeasuredHeight());
                    pd.setWidth(imageView.getMeasuredWidth());
                    pd.resampleImage();
                }
            }
        }
    }

    /**
     * Update UI elements fields.
     *
     */
    public void update(Product product) {
        this.product = product;

        if (nameView != null) {
            // A null product clears each text field to an empty string.
            nameView.setText(product != null ? product.getTitle() : "");
        }

        if (priceView != null) {
            priceView.setText(product != null ? Utils.formatPrice(product.getPrice()) : "");
        }

        if (descriptionView != null) {
            descriptionView.setText(product != null ? product.getDescription() : "");
        }

        if (shippingView != null)  {
            if (product != null) {
                // NOOFFER hides the shipping line; INVISIBLE keeps its space in the layout.
                shippingView.setVisibility(
                        product.getShipping() == Shipping.NOOFFER ? View.INVISIBLE: View.VISIBLE);
            } else {
                shippingView.setVisibility(View.INVISIBLE);
            }
        }

        if (shippingView != null) {
            if (product != null) {
                // Only FREESHIPPING and SHIPPINGDEALS set a text; any other value keeps the
                // previous text.
                switch (product.getShipping()) {
                case FREESHIPPING:
                    shippingView.setText(R.string.shipping_free);
                    break;
                case SHIPPINGDEALS:
                    shippingView.setText(R.string.shipping_deals);
                    break;
                default:
                    break;
                }
            } else {
                shippingView.setText("");
            }
        }

        if (storeView != null) {
            storeView.setText(
                    product != null && product.getSiteName() != null ?
                    product.getSiteName() : "");
        }

        if (visitButton != null) {
            // Visit and save are enabled only when the product has a URL.
            visitButton.setEnabled(product!= null && product.getUrl() != null);
        }

        if (saveButton != null) {
            saveButton.setEnabled(product!= null && product.getUrl() != null);
        }

        if (shareButton != null){
            // The share button is made visible whenever it is set, even for a null product.
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    public Context getContext() {
        return context;
    }

    public TextView getPriceView() {
        return priceView;
    }

    public void setPriceView(TextView priceView) {
        this.priceView = priceView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public void setNameView(TextView nameView) {
        this.nameView = nameView;
    }

    public TextView getShippingView() {
        return shippingView;
    }

    public void setShippingView(TextView shippingView) {
        this.shippingView = shippingView;
    }

    public TextView getStoreView() {
        return storeView;
    }

    public void setStoreView(TextView storeView) {
        this.storeView = storeView;
    }

    public Button getVisitButton() {
        return visitButton;
    }

    public void setVisitButton(Button visitButton) {
        this.visitButton = visitButton;
        // The visit and save setters also enlarge the button's touch area through Utils.
        Utils.expandTouchArea(visitButton);
    }

    public void setSaveButton(Button saveButton) {
        this.saveButton = saveButton;
        Utils.expandTouchArea(saveButton);
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public void setDescriptionView(TextView descriptionView) {
        this.descriptionView = descriptionView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
        // Each call builds a new loader tied to this image view, replacing any earlier one;
        // progress is shown after a 20 delay.
        imageLoader = new ImageLoader(getContext(), imageView, true,
                R.drawable.spinner_default , false);
        imageLoader.setScaleMaxSide(false);
        imageLoader.setShowProgressDelay(20);
    }

    public Bitmap getBitmap(){
        // Returns null until setImageView has created a loader.
        return imageLoader != null ? imageLoader.getBitmap(): null;
    }

    public void setShareButton(Button shareBtn) {
        this.shareButton = shareBtn;
    }
}
