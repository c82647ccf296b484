/*
 * Shows a single product on the similar page. initializeView inflates the layout and hands its
 * image, name, price, shipping, store and visit-button views to a ProductDataBinding. setData then
 * pushes the product through that binding, so initializeView must run first.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.views.IToolbarDataProvider;
import com.garnelix.endlesscatalog.views.ProductDataBinding;
import com.garnelix.endlesscatalog.views.ToolbarHelper;

public class SimilarViewHolder extends DefaultViewHolder implements IToolbarDataProvider
{
    private ProductDataBinding dataBinding;
    
    public SimilarViewHolder(Handler handler, Activity context)
    {
        super(handler, context);
    }
    
    @Override
    public View initializeView()
    {
        View view = LayoutInflater.from(ctx).inflate(R.layout.similar_page, null);

        // The binding holds the view references from this inflation, and setData reuses them.
        dataBinding = new ProductDataBinding(ctx);
        dataBinding.setImageView((ImageView) view.findViewById(R.id.image));
        dataBinding.setNameView((TextView) view.findViewById(R.id.productName));
        dataBinding.setPriceView((TextView) view.findViewById(R.id.price));
        dataBinding.setShippingView((TextView) view.findViewById(R.id.shipping));
        dataBinding.setStoreView((TextView) view.findViewById(R.id.store));
        dataBinding.setVisitButton((Button) view.findViewById(R.id.visit_btn));

        return view;
    }
    
    @Override
    public void setData(Object data)
    {
        super.setData(data);
        
        Product product = (Product)data;
        // dataBinding is null if initializeView has not run, which makes this line throw.
        // Non-Product data throws at the cast above.
        dataBinding.update(product);
    }
    
    @Override
    public int getViewId()
    {
        return MainActivity.SIMILAR_VIEW;
    }
    
    @Override
    public void updateToolbar(ToolbarHelper toolbarHelper)
    {
        // The title is always the localized "similar" string, whatever the product.
        toolbarHelper.setTitle(ctx.getResources().getString(R.string.similar));
        toolbarHelper.setOnClickListenerTitle(null);
    }
}
