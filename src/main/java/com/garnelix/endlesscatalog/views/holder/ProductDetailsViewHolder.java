/*
 * Shows product details in a fling gallery where each page is one product of a Results list.
 * setData takes a ProductDetailsDataWrapper and follows one of three paths: with only productId
 * set it loads the product first; with a pageId it works out which copy of the product in the
 * results matches that catalog page; otherwise it goes straight to processData. processData builds
 * the ProductDetailsAdapter, selects the start page and registers this holder as the results'
 * update listener. onShow and onHide register and unregister that listener, and onUpdated
 * refreshes the selected page when the results change. A view mode change on one page is copied to
 * the other visible pages.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.adapter.ProductDetailsAdapter;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.tasks.LoadProductsTask;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.views.ProductDetailsView;
import com.garnelix.endlesscatalog.views.ToolbarHelper;
import com.garnelix.endlesscatalog.widgets.gallery.FlingPageGallery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class handles view of the provided Product. This holder contains a gallery that can contain
 * more than one product view and this allows the user to flip through products using simple
 * "fling".
 */
public class ProductDetailsViewHolder extends FlingGalleryViewHolder implements
        ProductDetailsView.IChangeUIMode, Results.OnUpdateListener
{
    /**
     * Input to setData. product, results, pageId and productId choose the loading path, catalog
     * goes to the adapter and to the page lookup, and source only labels analytics.
     */
    public static class ProductDetailsDataWrapper
    {
        public StoreCatalog catalog;
        public String       source;
        public Product      product;
        public Results      results;
        public Integer      pageId;
        public String       productId;
    }

    /**
     * Recreated on each processData call and null before the first one, which is why
     * setPreviousViewHolder checks it.
     */
    public ProductDetailsAdapter adapter;

    public ProductDetailsViewHolder(Handler handler, Activity ctx)
    {
        super(handler, ctx);
    }

    @Override
    public View initializeView()
    {
        View view = super.initializeView();
        // Turns off the page indicator for this holder; ScrollListViewHolder's selection listener
        // returns early once isAlwaysHide is set.
        galleryProgress.setAlwaysHide(true);
        return view;
    }

    @Override
    protected void initializeToolbar(View view)
    {
        super.initializeToolbar(view);

        getGallery().setOnItemClickListener(this);
    }

    @Override
    public int getViewId()
    {
        return MainActivity.PRODUCT_DETAILS_VIEW;
    }

    @Override
    protected String getViewTitle()
    {
        // The title comes from the wrapper's product, so it stays null while a product is still
        // being loaded by id.
        if (getData() instanceof ProductDetailsDataWrapper)
        {
            ProductDetailsDataWrapper dw = (ProductDetailsDataWrapper) data;
            if (dw.product != null)
                return dw.product.getTitle();
        }
        return null;
    }

    @Override
    public String getBackBtnText()
    {
        return getDefaultBackBtnText();
    }

    @Override
    public void updateToolbar(ToolbarHelper toolbarHelper)
    {
        toolbarHelper.getBackBtn().setVisibility(View.VISIBLE);
        toolbarHelper.getHomeBtn().setVisibility(View.VISIBLE);

        super.updateToolbar(toolbarHelper);
    }

    @Override
    public void onHide()
    {
        // Stops update callbacks while the holder is hidden, so onUpdated does not touch the
        // gallery of a hidden holder.
        if (getData() != null)
        {
            ProductDetailsDataWrapper dw = (ProductDetailsDataWrapper) data;
            if (dw.results != null)
                dw.results.unregisterOnUpdateListener(this);
        }

        super.onHide();
    }

    @Override
    public void onShow()
    {
        super.onShow();
        ProductDetailsDataWrapper dw = (ProductDetailsDataWrapper) getData();
        if (dw == null || dw.product == null)
            return;

        // section is source, then "/", then the title. With source "search" and title "Lamp" it is
        // "search/Lamp"; with no source it is "/Lamp".
        String section = "";
        if (dw.source != null)
            section += dw.source;
        section += "/" + dw.product.getTitle();
        Analitics.getInstance().trackPage("virt_product_detail", section);

        getGallery().setVisibility(View.VISIBLE);

        dw.results.registerOnUpdateListener(this);
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);

        final ProductDetailsDataWrapper dw = (ProductDetailsDataWrapper) data;
        // When only an id is given, the progress image replaces the gallery and a LoadProductsTask
        // loads that single id. The first loaded item becomes the product, or null when none came
        // back.
        if (dw.product == null && dw.productId != null)
        {
            getProgress().setVisibility(View.VISIBLE);
            getGallery().setVisibility(View.GONE);

            final LoadProductsTask loadProductsTask = new LoadProductsTask()
            {
                @Override
                protected void onPostExecute(Results results)
                {
                    dw.results = results;
                    dw.product = results.items.isEmpty() ? null : results.items.get(0);

                    processData(-1);
                }
            };

            List<String> ids = new ArrayList<String>();
            ids.add(dw.productId);
            loadProductsTask.execute(ids);
        }
        else
        {
            // Without a pageId the position comes from the product's index in results. With one,
            // the background task first finds which repeat of the product matches that page.
            if (dw.pageId == null)
                processData(-1);
            else
            {
                final DefineProductPositionTask definePositionTask = new DefineProductPositionTask();
                definePositionTask.execute(dw);
            }
        }
    }

    private void processData(int position)
    {
        ProductDetailsDataWrapper dw = (ProductDetailsDataWrapper) data;

        // A product given without results gets a one-item Results, so the gallery can page through
        // a list of one.
        if (dw.product != null && dw.results == null)
        {
            dw.results = new Results();
            dw.results.items = new ArrayList<Product>();
            dw.results.items.add(dw.product);
        }
        dw.results.registerOnUpdateListener(this);

        adapter = new ProductDetailsAdapter(ctx, dw.results, ProductDetailsView.DETAILS_MODE);
        adapter.setPreviousViewHolder(getPreviousViewHolder());
        adapter.setChangeUIModeCallback(this);
        adapter.setCatalog(dw.catalog);

        FlingPageGallery gallery = getGallery();
        // The selection below adds totalCount * 10 to the index. With totalCount 5 and the product
        // at index 2, it selects 2 + 50 = 52.
        gallery.setAdapter(adapter);
        // -1 means the position is taken from the product's place in the results
        gallery.setSelection(position == -1 ? dw.results.items.indexOf(dw.product)
                + dw.results.totalCount * 10 : position
                + dw.results.totalCount * 10);

        // Hides the progress image and shows the gallery, which ends the loading state set in the
        // productId path of setData.
        getProgress().setVisibility(View.GONE);
        gallery.setVisibility(View.VISIBLE);

        // Sets valid detail for a product
        updateToolbar(getToolbarHelper());
    }

    @Override
    public void setPreviousViewHolder(IViewHolder previousViewHolder)
    {
        super.setPreviousViewHolder(previousViewHolder);
        // The adapter also holds the previous holder, so it is kept in step once the adapter
        // exists.
        if (adapter != null)
            adapter.setPreviousViewHolder(previousViewHolder);
    }

    @Override
    public void onChangeViewMode(int viewMode, Object sender)
    {
        // Every ProductDetailsView child whose position differs from the sender's is switched to
        // the new mode, with false as the second argument; the sender itself is left alone.
        ProductDetailsView senderView = (ProductDetailsView) sender;
        FlingPageGallery gallery = getGallery();
        for (int idx = 0; idx < gallery.getChildCount(); idx++)
        {
            View childView = gallery.getChildAt(idx);
            if (childView instanceof ProductDetailsView)
            {
                ProductDetailsView productDetailsView = (ProductDetailsView) childView;
                if (productDetailsView.getPosition() != senderView.getPosition())
                    productDetailsView.setViewMode(viewMode, false);
            }
        }
    }

    @Override
    public void onUpdated()
    {
        if (getData() != null)
        {
            ProductDetailsDataWrapper dw = (ProductDetailsDataWrapper) data;
            // The selected view's position indexes results.items; a position at or past the list
            // size is skipped.
            ProductDetailsView productView = (ProductDetailsView) getGallery().getSelectedView();
            int position = productView.getPosition();
            if (position < dw.results.items.size())
            {
                Product product = dw.results.items.get(position);
                productView.setProduct(product);

                productView.updateToolbar(getToolbarHelper());
            }
        }
    }

    @Override
    public void loginComplete()
    {
        // Login and logout both call update on each ProductDetailsView that is currently a child
        // of the gallery.
        for (int i = 0; i < getGallery().getChildCount(); ++i)
        {
            View child = getGallery().getChildAt(i);
            if (child instanceof ProductDetailsView)
            {
                ((ProductDetailsView) child).update();
            }
        }
    }

    @Override
    public void logoutComplete()
    {
        loginComplete();
    }

    private class DefineProductPositionTask extends UserTask<ProductDetailsDataWrapper, Void, Integer>
    {
        @Override
        protected Integer doInBackground(ProductDetailsDataWrapper... params)
        {
            // Returns -1 when the page lookup fails or matches no row, and processData treats -1
            // as "use the product's own index".
            int position = -1;
            if (params.length == 1)
            {
                final ProductDetailsDataWrapper dw = params[0];
                List<StoreCatalogPageProduct> storeCatalogPageProducts = null;
                Dao<StoreCatalogPageProduct, ?> catalogProductDao = MainApp.dbHelper
                        .getDao(StoreCatalogPageProduct.class);
                try
                {
                    // Rows for this catalog and ddkey come back in _id order. The index of the row
                    // whose page is pageId tells which occurrence of the product that page holds.
                    storeCatalogPageProducts = catalogProductDao.queryBuilder()
                            .orderBy("_id", true).where().eq("catalog_id", dw.catalog.getId())
                            .and().eq("ddkey", dw.product.getDdkey()).query();
                } catch (SQLException e)
                {
                }

                if (storeCatalogPageProducts != null)
                {
                    for (int i = 0; i < storeCatalogPageProducts.size(); i++)
                    {
                        StoreCatalogPageProduct pageProduct = storeCatalogPageProducts.get(i);
                        if (pageProduct.getPage().getId().equals(dw.pageId))
                        {
                            position = i;
                            break;
                        }
                    }
                }

                // Example: a match at index 2 means the third occurrence. Starting from the
                // product's own index, the loop moves twice to the next item with the same ddkey;
                // if fewer follow, pos stays at the last one found.
                if (position >= 0)
                {
                    int pos = dw.results.items.indexOf(dw.product);
                    while (position > 0)
                    {
                        boolean found = false;
                        for (int i = pos + 1; i < dw.results.items.size(); i++)
                        {
                            if (dw.results.items.get(i).getDdkey() == dw.product.getDdkey())
                            {
                                pos = i;
                                position--;
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            break;
                    }

                    position = pos;
                }
            }

            return position;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            processData(result);
        }
    }
}
