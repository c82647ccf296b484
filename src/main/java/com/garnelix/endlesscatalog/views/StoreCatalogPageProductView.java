/*
 * Shows one product of a store catalog page as a page item. The title goes to the inherited label,
 * the price goes into the price text of whichever side panel is visible, and the product image is
 * requested through the inherited image loader. setData pulls the title and price from the item's
 * product, and updateLabel later writes the price. A tap builds a product-details payload from
 * this product, the optional sibling product list and the catalog, then posts it to MainActivity's
 * UI handler after a delay, replacing any select-view command still pending. The view must be
 * created with a MainActivity context, because init takes its handler from there.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogPage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.views.holder.ProductDetailsViewHolder;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.util.ArrayList;
import java.util.List;

public class StoreCatalogPageProductView extends AbstractPageItemView<StoreCatalogPageProduct> implements TemplateItemView.OnPageItemClickListener {
    public static final String LOG_TAG = StoreCatalogPageProductView.class.getSimpleName();
    private String priceString;
    private TextView leftItemPriceText;
    private TextView rightItemPriceText;
    private TextView bottomItemPriceText;
    private StoreCatalog catalog;
    private MainActivity.UIHandler uiHandler;
    private List<Product> products;

    public StoreCatalogPageProductView(Context context, AttributeSet attrs) {
        super(context);
    }

    public StoreCatalogPageProductView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        // The cast throws ClassCastException unless the view's context is a MainActivity.
        MainActivity ctx = (MainActivity) getContext();
        uiHandler = ctx.uiHandler;
        // All three price texts are made visible here, but updateLabel decides which single one
        // actually receives the price.
        leftItemPriceText = (TextView) leftPanelView.findViewById(R.id.left_item_price);
        leftItemPriceText.setVisibility(View.VISIBLE);
        rightItemPriceText = (TextView) rightPanelView.findViewById(R.id.right_item_price);
        rightItemPriceText.setVisibility(View.VISIBLE);
        bottomItemPriceText = (TextView) bottomPanelView.findViewById(R.id.bottom_item_price);
        bottomItemPriceText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateLabel() {
        // Panels are tried in the order bottom, left, right, and only the first visible one gets
        // the price. For example, with the bottom panel gone and the left and right panels both
        // visible, only leftItemPriceText is set. If no panel is visible, the price is not written
        // anywhere.
        TextView priceView = null;
        if (bottomPanelView.getVisibility() == View.VISIBLE) {
            priceView = bottomItemPriceText;
        } else if (leftPanelView.getVisibility() == View.VISIBLE) {
            priceView = leftItemPriceText;
        } else if (rightPanelView.getVisibility() == View.VISIBLE) {
            priceView = rightItemPriceText;
        }
        if (priceView != null) {
            priceView.setText(priceString);
        }
        super.updateLabel();
    }

    @Override
    public void setData(StoreCatalogPageProduct data) {
        super.setData(data);
        // This runs after super.setData, so getData() already returns the new item when the title
        // and price are read.
        fillProperties(false);
    }

    @Override
    protected void loadImage() {
        // An image is requested only while no bitmap is held, so repeated calls do not fetch it
        // again. The image data is set to no matting and a grow factor of 2 before the request. A
        // product without image data is still passed to the loader, with null.
        if (imageLoader.getBitmap() == null && getData() != null) {
            Product product = getData().getProduct();
            if(product != null) {
                ImageData imageData = product.getImageData();
                if(imageData != null) {
                    imageData.setMatting(false);
                    imageData.setGrow(2f);
                }
                imageLoader.loadImage(imageData, ImageLoader.SizeType.AUTO);
            }
        }
    }

    public StoreCatalog getCatalog() {
        return catalog;
    }

    public void setCatalog(StoreCatalog catalog) {
        this.catalog = catalog;
        // A null catalog background color leaves the current background unchanged.
        if (catalog.getBackgroundColor() != null) {
            setBgColor(catalog.getBackgroundColor());
        }
    }

    @Override
    public void onClick(MotionEvent e) {
        openDetails();
    }

    /**
     * When set, the details screen receives this whole list instead of just the tapped product.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    private void openDetails() {
        ProductDetailsViewHolder.ProductDetailsDataWrapper dw = new ProductDetailsViewHolder.ProductDetailsDataWrapper();
        dw.product = getData().getProduct();
        dw.results = new Results();
        // Without a sibling list, the results hold only the tapped product and pageId stays unset.
        // With a list, its products are added to a new ArrayList and the page id is recorded.
        // totalCount follows the list size: 1 in the first case, or 12 for a 12-product list.
        if (products == null) {
            dw.results.items = new ArrayList<Product>();
            dw.results.items.add(getData().getProduct());
        } else {
            dw.results.items = new ArrayList<Product>();
            dw.results.items.addAll(products);
            StoreCatalogPage page = getData().getPage();
            dw.pageId = page.getId();
        }
        dw.results.totalCount = dw.results.items.size();
        dw.source = catalog.getCatalogName();
        dw.catalog = catalog;
        Message msg = uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD,
                new MainActivity.DataWrapper(MainActivity.PRODUCT_DETAILS_VIEW, dw));
        // Pending SELECT_VIEW_BY_ID_CMD messages are dropped before the new one is queued. Clicks
        // within 100 ms therefore collapse into the last one. The freshly obtained message is not
        // queued yet, so it survives the removal.
        uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
        uiHandler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
    }

    /**
     * Title and price are updated together, and only when the product has a title; otherwise
     * priceString keeps its previous value.
     */
    private void fillProperties(boolean kostil) {
        if (getData() != null) {
            Product product = getData().getProduct();
            if (product != null && product.getTitle() != null) {
                setLabelString(product.getTitle());
                priceString = product.getPriceString();
            }
        }
    }
}
