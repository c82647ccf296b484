/*
 * One page of a catalog's PDF pages: the page image in a zoomable view, a bar below it that shows
 * how many products are stored for the page, and a 3D flip between the image and a grid of those
 * products. setData binds the catalog and page, builds a fresh product adapter and starts a
 * background count query against the local database; the query result and later adapter changes
 * fill the bar. The image loads on the next layout while in image mode. Mode changes made by
 * tapping the bar are reported to uiHandler, while setViewModeUi applies a mode from outside
 * without animation or report. Delete and close are forwarded to bossHandler as CLOSE_VIEW.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.StoreCatalogPDFAdapter;
import com.garnelix.endlesscatalog.adapter.StoreCatalogPDFProductsAdapter;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogPageImage;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.utils.FlipAnimation;
import com.garnelix.endlesscatalog.views.holder.ProductDetailsViewHolder;
import com.garnelix.endlesscatalog.views.holder.StoreCatalogViewHolder;
import com.garnelix.endlesscatalog.widgets.ImageLoader;

import java.sql.SQLException;

public class StoreCatalogPageImageView extends FrameLayout implements View.OnClickListener {
    public static final String TAG = StoreCatalogPageImageView.class.getSimpleName();

    /**
     * IMAGE and PRODUCTS are the two values viewMode takes, choosing whether the page image or the
     * product grid is shown.
     */
    public static final int IMAGE = 0;
    public static final int PRODUCTS = 1;

    protected View view;
    protected int viewMode = IMAGE;
    private View deleteBtn;
    private GridView gridView;
    private View fader;
    private View noProductsView;

    private StoreCatalogPDFProductsAdapter productAdapter;
    protected ImageViewTouch image;
    /**
     * Set by setData when a page is bound and cleared by loadImage, so one setData leads to one
     * image load even across many layouts.
     */
    private boolean shouldLoadImage = false;

    /**
     * getImageRect rewrites and returns this same object on each call, so callers must copy it if
     * they keep it.
     */
    private RectF imageRect = new RectF();
    private Handler bossHandler;
    private Handler uiHandler;
    private StoreCatalogPageImage pageImage;
    private StoreCatalog catalog;

    /**
     * Product count for the page, first from the database query and later from the adapter; at
     * zero, taps on the bar do nothing.
     */
    private int moreItemsCount = 0;
    /**
     * The bar stays invisible until this becomes true for the current page.
     */
    private boolean itemsCountCalculated = false;
    private String seeMoreNItems;
    protected ImageLoader imageLoader;
    boolean portrait = false;
    private boolean noProductsOnline = false;

    /**
     * what 0 carries a fresh count in arg1 and reloads the adapter only when the count exceeds
     * what it holds: 12 against 8 reloads, 8 against 8 does not. what 1 starts a new count task.
     * The no-argument Handler binds to the constructing thread's looper, so the view must be built
     * on a looper thread.
     */
    private Handler productCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) { // product count received, reload if the adapter has fewer items
                int result = msg.arg1;
                if (result > productAdapter.getCount()) {
                    productAdapter.reload();
                }
            } else if (msg.what == 1) { // request a fresh product count
                GetPdfProductCountForRefreshTask task = new GetPdfProductCountForRefreshTask();
                task.execute();
            }
        }
    };

    /**
     * While false, grid item taps are ignored and double clicks leave the delete button alone.
     */
    private boolean buttonsVisible = true;

    /**
     * bossHandler receives CLOSE_VIEW on delete and close, and uiHandler receives mode changes.
     * Either may be null. The XML constructor leaves both null, so those messages are skipped.
     */
    public StoreCatalogPageImageView(Context context, Handler bossHandler, Handler uiHandler, ViewGroup parentView) {
        super(context);
        this.bossHandler = bossHandler;
        this.uiHandler = uiHandler;
        init();
    }

    public StoreCatalogPageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        // Both constructors call init; the null check keeps the layout from being inflated twice.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.pdfview_item, this, true);
            this.image = (ImageViewTouch) findViewById(R.id.image);
            this.deleteBtn = findViewById(R.id.delete_button);
            this.noProductsView = findViewById(R.id.no_products_msg);
            noProductsView.setOnClickListener(this);
            this.fader = findViewById(R.id.fader);
            // Event times are in milliseconds. A DOWN within 300 ms of the previous DOWN, or at
            // the same time, is consumed, so the second tap of a double tap stops at the fader; a
            // slower DOWN returns false and passes through to the views beneath. lastDownTime
            // starts at 0, so the first touch passes through.
            fader.setOnTouchListener(new OnTouchListener() {
                long lastDownTime = 0;
                long DOUBLE_TAP_TIMEOUT = 300;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    long t = motionEvent.getEventTime();
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        long dt = t - lastDownTime;
                        lastDownTime = t;
                        if (dt == 0) {
                            return true;
                        }
                        if (dt < DOUBLE_TAP_TIMEOUT) {
                            return true;
                        }
                    }

                    return action == MotionEvent.ACTION_UP;
                }
            });
            this.gridView = (GridView) findViewById(R.id.list);
            deleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bossHandler != null) {
                        bossHandler.obtainMessage(StoreCatalogViewHolder.CLOSE_VIEW).sendToTarget();
                    }
                }
            });

            // Format string that setPdfItemsInfo fills with moreItemsCount.
            seeMoreNItems = getContext().getResources().getString(R.string.see_more_n_items);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (buttonsVisible) {
                        Product product = (Product) parent.getItemAtPosition(position);
                        ProductDetailsViewHolder.ProductDetailsDataWrapper dw = new ProductDetailsViewHolder.ProductDetailsDataWrapper();
                        dw.source = "pdf_product_grid";
                        // Details receive the product object itself and no id.
                        dw.productId = null;
                        dw.product = product;


                        MainActivity.UIHandler handler = ((MainActivity) getContext()).uiHandler;
                        if (handler != null) {
                            Message msg = handler.obtainMessage(
                                    MainActivity.SELECT_VIEW_BY_ID_CMD,
                                    new MainActivity.DataWrapper(MainActivity.PRODUCT_DETAILS_VIEW, dw)
                            );

                            // Dropping any pending SELECT_VIEW_BY_ID_CMD first means taps within the
                            // 100 delay open details only once.
                            handler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
                            handler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
                        }
                    }
                }
            });
        }
    }

    public void reset() {
        if (imageLoader != null)
            this.imageLoader.reset();
    }

    private void loadImage() {
        // Cleared before anything else so later layout passes do not start another load.
        shouldLoadImage = false;
        if (imageLoader == null) {
            // Built once per view and reused across setData calls; onComplete hands the bitmap to
            // the zoomable view through setImageBitmapResetBase rather than a plain image set.
            imageLoader = new ImageLoader(getContext(), image, false) {
                @Override
                protected void onComplete(Bitmap bitmap) {
                    image.setImageBitmapResetBase(bitmap, true);
                }
            };
            imageLoader.setScaleMaxSide(false);
            imageLoader.setCheckDefaultSize(false);
        }

        if (pageImage != null) {
            ImageData imageData = pageImage.getPreview();
            // The zoomable view is given the page's source data, while the loader fetches only the
            // preview into it.
            image.setImageData(pageImage.getSource());
            if (imageData != null)
                imageLoader.loadImage(imageData, ImageLoader.SizeType.VIEW);
        }
    }

    public void setData(StoreCatalog storeCatalog, StoreCatalogPageImage pageImage) {
        this.catalog = storeCatalog;
        this.pageImage = pageImage;
        // Clearing the count makes the bar stay hidden until the new page's count arrives.
        moreItemsCount = 0;
        itemsCountCalculated = false;
        if (this.pageImage != null) {
            shouldLoadImage = true;
            // A new adapter is built for each bound page; its change observer below keeps the bar
            // in step with what it loads.
            productAdapter = new StoreCatalogPDFProductsAdapter(getContext(), catalog, pageImage.getPage(), bossHandler);
            startGetPdfProductCountTask();
            productAdapter.registerDataSetObserver(
                    new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            onPdfItemsLoaded();
                        }
                    }
            );
        } else {
            shouldLoadImage = false;
            if (imageLoader != null)
                imageLoader.reset();

            // Without a page nothing loads and the grid is emptied; productAdapter keeps its
            // previous value.
            gridView.setAdapter(null);
        }
        noProductsView.setVisibility(View.INVISIBLE);
    }

    private void startGetPdfProductCountTask() {
        new GetPdfProductCountMainTask().execute();
    }

    /**
     * Counts product rows whose ddkey appears among this page's and catalog's rows in
     * store_catalog_page_product. Needs both pageImage and catalog, and is run only from the
     * background tasks below. The ids are formatted with %d, so they enter the query as plain
     * numbers.
     */
    private int getPdfProductsCount() {
        int pdfProductsCount = 0;
        String query = String.format(
                "SELECT COUNT(%s) FROM `%s` WHERE `%s` IN ( SELECT %s FROM `%s` WHERE (`page_id` = %d AND `catalog_id` = %d ) )",
                "ddkey",
                "product",
                "ddkey",
                "ddkey",
                "store_catalog_page_product",
                pageImage.getPage().getId(),
                catalog.getId());

        Dao<Product, Integer> productDao = MainApp.dbHelper.getDao(Product.class);
        try {
            // The first column of the first row holds the count; an SQLException leaves the result
            // at 0.
            String[] object = productDao.queryRaw(query).getResults().get(0);
            pdfProductsCount = Integer.parseInt(object[0]);
        } catch (SQLException e) {
        }

        return pdfProductsCount;
    }

    /**
     * The bar under the page: how many of its products are stored (a tap flips to their grid), or
     * that it has none. Hidden until the count is known.
     */
    private void setPdfItemsInfo() {
        ((TextView) noProductsView).setText(moreItemsCount > 0 ? String.format(seeMoreNItems, moreItemsCount)
                : getResources().getString(R.string.no_products));
        noProductsView.setVisibility(itemsCountCalculated ? View.VISIBLE : View.INVISIBLE);
    }

    private void onPdfItemsLoaded() {
        // An empty or missing adapter leaves the bar as it is, so the count from the database
        // query stays on screen.
        if (productAdapter == null || productAdapter.getItemsCount() <= 0)
            return;

        noProductsOnline = productAdapter.getNoProductsOnline();
        // The adapter's count replaces the database count from here on.
        moreItemsCount = productAdapter.getCount();
        itemsCountCalculated = true;
        setPdfItemsInfo();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // In products mode shouldLoadImage stays set, so the image loads on the first layout after
        // returning to image mode.
        if (viewMode == IMAGE && shouldLoadImage)
            loadImage();
    }

    /**
     * Fits the preview into width by height while keeping its aspect ratio, and sets the grid to 2
     * columns for portrait pages or 4 for landscape. A 600×800 preview in 1000×900 is portrait:
     * height 900, width 600×900/800 = 675, which fits. A 1200×800 preview becomes 1000 wide and
     * 666.7 high. Requires a non-null preview whenever a page is bound; with no page the rect is
     * all zeros.
     */
    public RectF getImageRect(int width, int height) {
        imageRect.set(0, 0, 0, 0);
        if (pageImage != null) {
            ImageData imageData = pageImage.getPreview();
            portrait = imageData.getWidth() <= imageData.getHeight();
            float imageHeight, imageWidth;
            if (portrait) {
                imageHeight = height;
                imageWidth = imageData.getWidth() * imageHeight / imageData.getHeight();
                // Overflow case: 800×900 into 600×900 gives width 800, so coef 0.75 scales it to
                // 600×675.
                if (imageWidth > width) {
                    float coef = width / imageWidth;
                    imageWidth *= coef;
                    imageHeight *= coef;
                }
                gridView.setNumColumns(2);
            } else {
                gridView.setNumColumns(4);
                imageWidth = width;
                imageHeight = imageData.getHeight() * imageWidth / imageData.getWidth();
                if (imageHeight > height) {
                    float coef = height / imageHeight;
                    imageWidth *= coef;
                    imageHeight *= coef;
                }
            }
            imageRect.set(0, 0, imageWidth, imageHeight);
        }
        return imageRect;
    }

    public View getDeleteBtn() {
        return deleteBtn;
    }

    @Override
    public void onClick(View view) {
        // Taps on the bar flip only when the page has products; the no-products text does nothing.
        if (moreItemsCount > 0) {
            setViewMode(viewMode == IMAGE ? PRODUCTS : IMAGE);
        }
    }

    public void onDoubleClick() {
        if (getViewMode() == StoreCatalogPageImageView.IMAGE) {
            int visibility = View.VISIBLE;
            // The delete button is hidden whenever the image is zoomed away from 1 and shown again
            // at 1, but only while buttons are enabled.
            if (image.getCurrentZoom() != 1) {
                visibility = View.GONE;
            }

            if (buttonsVisible) {
                deleteBtn.setVisibility(visibility);
            }
        }
    }

    /**
     * Any exception during the count yields 0, so onPostExecute always receives a number.
     */
    private class GetPdfProductCountTaskBase extends UserTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            int count = 0;
            try {
                count = getPdfProductsCount();
            } catch (Exception e) {
            }
            return count;
        }
    }

    private class GetPdfProductCountMainTask extends GetPdfProductCountTaskBase {
        @Override
        protected void onPostExecute(Integer result) {
            // The first count goes straight into the bar.
            moreItemsCount = result;
            itemsCountCalculated = true;
            setPdfItemsInfo();
        }
    }

    private class GetPdfProductCountForRefreshTask extends GetPdfProductCountTaskBase {
        @Override
        protected void onPostExecute(Integer result) {
            // Refresh counts go through productCountHandler, which compares them with the adapter.
            productCountHandler.obtainMessage(0, result, 0).sendToTarget();
        }
    }

    /**
     * User-driven mode change: a no-op for the current mode, otherwise flips with animation,
     * reports the new mode in arg1 to uiHandler, updates the bar and requests layout so onLayout
     * can load a pending image.
     */
    private void setViewMode(int viewMode) {
        if (viewMode == this.viewMode) {
            return;
        }

        this.viewMode = viewMode;

        switch (viewMode) {
            case PRODUCTS: {
                // The image turns from 0 to 90 degrees, then the grid turns in from -90 to 0;
                // WidenView attaches the adapter once the grid faces front.
                applyRotation(0, 90, image, gridView, -90, new WidenView());
            }
            break;
            case IMAGE: {
                // The adapter is dropped before the flip, so the grid turns away empty.
                gridView.setAdapter(null);
                applyRotation(0, -90, gridView, image, 90, new ShrinkenView());
            }
            break;
        }

        if (uiHandler != null) {
            uiHandler.obtainMessage(StoreCatalogPDFAdapter.SET_VIEW_MODE_CMD, viewMode, 0).sendToTarget();
        }
        setPdfItemsInfo();
        requestLayout();
    }

    /**
     * Applies a mode from outside: no animation and no report to uiHandler. The bar is updated 100
     * ms later through a post on this view.
     */
    public void setViewModeUi(int viewMode) {
        if (viewMode == this.viewMode) {
            return;
        }

        this.viewMode = viewMode;

        switch (viewMode) {
            case PRODUCTS: {
                image.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);
                gridView.setAdapter(productAdapter);
                // An empty adapter is asked for its first batch, matching what WidenView does
                // after the animated flip.
                if (productAdapter != null && productAdapter.getCount() == 0) {
                    productAdapter.loadData(0);
                }
            }
            break;

            case IMAGE: {
                gridView.setAdapter(null);
                gridView.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);
            }
            break;
        }

        this.postDelayed(new Runnable() {
            public void run() {
                setPdfItemsInfo();
            }
        }, 100);
    }

    public int getViewMode() {
        return this.viewMode;
    }

    /**
     * First half of the flip: src turns from start to end over 500 ms while speeding up; when it
     * ends, DisplayNextView posts SwapViews for the second half.
     */
    private void applyRotation(float start, float end, View src, View dst, float angle, AnimationListener afterFinishListener) {
        // Find the center of image
        float centerX = src.getWidth() / 2;
        float centerY = src.getHeight() / 2;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final FlipAnimation rotation =
                new FlipAnimation(start, end, centerX, centerY);
        rotation.setDuration(500);
        // fillAfter keeps src at its end angle until SwapViews hides it.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(src, dst, angle, afterFinishListener));

        src.startAnimation(rotation);
    }

    public void onClose() {
        if (bossHandler != null) {
            bossHandler.obtainMessage(StoreCatalogViewHolder.CLOSE_VIEW).sendToTarget();
        }
    }

    public void setDisplayButtons(boolean visible) {
        buttonsVisible = visible;
        if (visible) {
            deleteBtn.setVisibility(View.VISIBLE);
            fader.setVisibility(View.INVISIBLE);
        } else {
            deleteBtn.setVisibility(View.INVISIBLE);
            fader.setVisibility(View.VISIBLE);
        }
    }

    public boolean getNoProductsOnline() {
        return noProductsOnline;
    }

    public boolean getButtonsVisible() {
        return buttonsVisible;
    }

    public ImageViewTouch getImage() {
        return this.image;
    }

    /**
     * Returning to image mode needs no work after the flip, so every callback is empty.
     */
    public final class ShrinkenView implements AnimationListener {

        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    public final class WidenView implements AnimationListener {
        /**
         * The adapter is attached only after the grid has fully turned in.
         */
        public void onAnimationEnd(Animation animation) {
            gridView.setAdapter(productAdapter);
            if (productAdapter != null && productAdapter.getCount() == 0) {
                productAdapter.loadData(0);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }


    /**
     * Second half of the flip: hides src, shows dst and turns dst from angle back to 0 over 500 ms
     * while slowing down, then notifies afterFinishListener.
     */
    public final class SwapViews implements Runnable {
        View viewSrc, viewDst;
        AnimationListener afterFinishListener;
        float angle;

        public SwapViews(View viewSrc, View viewDst, float angle, AnimationListener afterFinishListener) {
            this.viewSrc = viewSrc;
            this.viewDst = viewDst;
            this.angle = angle;
            this.afterFinishListener = afterFinishListener;
        }

        public void run() {
            // The pivot is taken from the source view's size.
            final float centerX = viewSrc.getWidth() / 2.0f;
            final float centerY = viewSrc.getHeight() / 2.0f;
            viewSrc.setVisibility(View.INVISIBLE);
            viewDst.setVisibility(View.VISIBLE);
            viewDst.requestFocus();

            FlipAnimation rotation =
                    new FlipAnimation(angle, 0, centerX, centerY);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(afterFinishListener);

            viewDst.startAnimation(rotation);
        }
    }


    public final class DisplayNextView implements AnimationListener {
        float angle;
        View viewSrc, viewDst;
        AnimationListener afterFinishListener;

        public DisplayNextView(View viewSrc, View viewDst, float angle, AnimationListener afterFinishListener) {
            this.viewSrc = viewSrc;
            this.viewDst = viewDst;
            this.angle = angle;
            this.afterFinishListener = afterFinishListener;
        }

        public void onAnimationEnd(Animation animation) {
            // Posting runs the swap after this animation callback has returned, instead of inside
            // it.
            viewSrc.post(new SwapViews(viewSrc, viewDst, angle, afterFinishListener));
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Routes through productCountHandler's what 1, so the refresh task is started from that
     * handler's thread.
     */
    public void refreshData() {
        productCountHandler.obtainMessage(1).sendToTarget();
    }
}
