/*
 * A list cell that shows one product's title, formatted price and image, and opens product details
 * when tapped. init inflates the layout once and builds the image loader; setData fills the texts,
 * onLayout starts the image load once data is present, and reset blanks everything. A tap packs
 * the product, the surrounding Results (or a one-item Results built on the spot) and a source
 * label from the node into a wrapper, then posts it to the main activity's UI handler with a
 * delay.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.views.holder.ProductDetailsViewHolder;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.util.ArrayList;

public class SearchResultItemView extends TemplateItemView<Product> implements TemplateItemView.OnPageItemClickListener {
    public static final String LOG_TAG = SearchResultItemView.class.getSimpleName();

    private TextView nameText, priceText;
    private View view;
    private ImageView image;

    private ImageLoader imageLoader;
    /**
     * Supplies the source label for the details screen; when it stays null the wrapper's source is
     * left unset.
     */
    private OntologyNode node;

    public SearchResultItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public SearchResultItemView(Context context) {
        super(context);
    }

    public void setNode(OntologyNode node) {
        this.node = node;
    }

    @Override
    protected void init() {
        // The null check makes init safe to call repeatedly; setShowDetails calls it itself so the
        // text views exist even if it runs before the template does.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.search_result_item, this, true);
            nameText = (TextView) view.findViewById(R.id.productName);
            priceText = (TextView) view.findViewById(R.id.productPrice);

            this.image = (ImageView) view.findViewById(R.id.image);

            imageLoader = new ImageLoader(getContext(), image, true);
            imageLoader.setShowProgressDelay(2000);
            imageLoader.setScaleMaxSide(false);
        }
    }

    public void setShowDetails(boolean showDetails) {
        init();
        nameText.setVisibility(showDetails ? View.VISIBLE : View.GONE);
        priceText.setVisibility(showDetails ? View.VISIBLE : View.GONE);
    }

    @Override
    public void reset() {
        // Assumes init has run, since imageLoader and the text views are null before it.
        imageLoader.reset();
        nameText.setText("");
        priceText.setText("");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The image load waits for layout; with no data bound nothing is requested.
        if (getData() != null) {
            imageLoader.loadImage(getData().getImageData());
        }
    }

    @Override
    public void setData(Product data) {
        super.setData(data);
        if (data != null) {
            nameText.setText(data.getTitle());
            // A hidden price leaves priceText untouched, so it is blanked only by reset or by a
            // null setData.
            if (!data.getHidePrice() && priceText != null) {
                priceText.setText(Utils.formatPrice(data.getPrice()));
            }
        } else {
            nameText.setText("");
            priceText.setText("");
            imageLoader.reset();
        }
    }

    @Override
    public void onClick(MotionEvent e) {
        if (getData() != null) {
            // The view must live in a MainActivity; any other context makes this cast throw
            // ClassCastException.
            MainActivity ctx = (MainActivity) getContext();
            MainActivity.UIHandler handler = ctx.uiHandler;

            ProductDetailsViewHolder.ProductDetailsDataWrapper dw = new ProductDetailsViewHolder.ProductDetailsDataWrapper();
            dw.product = getData();
            dw.results = (Results) getExtendedData();

            if (node != null) {
                dw.source = node.getName();
                // The node's name is preferred; its query is used only when the name is null.
                if (dw.source == null) {
                    dw.source = node.getQuery();
                }
            }

            // Without extended data the details screen still gets a non-null results list, holding
            // just this product.
            if (dw.results == null) {
                dw.results = new Results();
                dw.results.items = new ArrayList<Product>();
                dw.results.items.add(getData());
            }

            Message msg = handler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD,
                    new MainActivity.DataWrapper(MainActivity.PRODUCT_DETAILS_VIEW, dw));

            // Dropping any pending SELECT_VIEW_BY_ID_CMD before the 100 delay means repeated taps
            // inside that window open details only once.
            handler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
            handler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
        }
    }
}
