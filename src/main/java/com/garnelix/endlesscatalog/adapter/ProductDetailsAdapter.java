/*
 * Feeds an endless run of product detail views from one Results object. getCount reports
 * Integer.MAX_VALUE unless exactly one item is loaded, and every position passes through
 * checkPosition, which wraps it by the result's totalCount so the run cycles. getView reuses or
 * creates a ProductDetailsView and pushes the current view mode, catalog and product into it. It
 * registers the adapter as the view's mode-change callback, so a mode change updates the mode used
 * for later views and is then passed on to an outer listener.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.views.ProductDetailsView;
import com.garnelix.endlesscatalog.views.holder.IViewHolder;

public class ProductDetailsAdapter extends BaseAdapter implements ProductDetailsView.IChangeUIMode
{
    private final Context context;
    private final Results results;
    private int viewMode;
    private ProductDetailsView.IChangeUIMode changeUIModeCallback = null;
    private StoreCatalog catalog;
    /**
     * Held only for callers through the getter and setter; the adapter itself never reads it.
     */
    private IViewHolder previousViewHolder;

    
    public ProductDetailsAdapter(Context context, Results results, int viewMode)
    {
        this.context = context;
        this.results = results;
        this.viewMode = viewMode;
    }

    
    public IViewHolder getPreviousViewHolder()
    {
        return previousViewHolder;
    }

    public void setPreviousViewHolder(IViewHolder previousViewHolder)
    {
        this.previousViewHolder = previousViewHolder;
    }

    public int getCount()
    {
        // Integer.MAX_VALUE makes the list effectively endless; a single loaded item gives a count
        // of 1, so only one page exists.
        int count = Integer.MAX_VALUE;
        
        if (results != null && results.items != null && results.items.size() == 1)
        {
            count = 1;
        }

        return count;
    }

    public Object getItem(int position)
    {
        position = checkPosition(position);
        return _getItem(position);
    }

    public long getItemId(int position)
    {
        position = checkPosition(position);
        return _getItemId(position);
    }

    public int checkPosition(int position)
    {
        int size = results.totalCount;
        
        // Positions past totalCount wrap: with totalCount 25, position 27 becomes 2. A totalCount
        // of 0 or less leaves the position unchanged.
        if (size > 0 && position >= size)
        {
            position = position % size;
        }
        
        return position;
    }

    public Object _getItem(int position)
    {
        return results.items.get(position);
    }

    public long _getItemId(int position)
    {
        return position;
    }
    
    public void setViewMode(int mode)
    {
        viewMode = mode;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        position = checkPosition(position);
        
        ProductDetailsView productDetailsView = null;

        // A recycled detail view only needs the current mode; a new one is created with that mode
        // and gets this adapter as its callback.
        if (view instanceof ProductDetailsView)
        {
            productDetailsView = (ProductDetailsView) view;
            productDetailsView.changeMode(viewMode);
        }
        else
        {
            productDetailsView = new ProductDetailsView(context, viewMode);
            productDetailsView.setChangeUIModeCallback(this);
        }
        
        Product product = null;
        // Positions inside totalCount but beyond the loaded items get a null product.
        if (position < results.items.size())
        {
            product = results.items.get(position);
        }
        
        productDetailsView.setCatalog(catalog);
        productDetailsView.setProductInfo(product, position, results.totalCount);
        productDetailsView.setTag(this);
        
        // The next indicator shows for every loaded item except the last, and never when one or no
        // item is loaded.
        if (results != null && results.items != null && results.items.size() > 1 && position < results.items.size() - 1)
        {
            productDetailsView.showNextIndicator();
        }
        else
        {
            productDetailsView.hideNextIndicator();
        }
        
        return productDetailsView;
    }

    public void onChangeViewMode(int mode, Object sender)
    {
        setViewMode(mode);
        
        if (changeUIModeCallback != null)
        {
            changeUIModeCallback.onChangeViewMode(mode, sender);
        }
    }
    
    public void setChangeUIModeCallback(ProductDetailsView.IChangeUIMode changeUIMode)
    {
        changeUIModeCallback = changeUIMode;
    }


    public void setCatalog(StoreCatalog catalog)
    {
        this.catalog = catalog;
    }


    public int getTotalCount()
    {
        return  results.totalCount;
    }

}
