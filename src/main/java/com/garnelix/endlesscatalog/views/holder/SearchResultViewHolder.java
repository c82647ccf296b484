/*
 * Shows the search results for an ontology node in a gallery, and once results arrive copies the
 * first product's image into the node's placeholder image. setData casts the data to OntologyNode
 * and gives it one empty image if it has none. It then refreshes the toolbar and attaches a new
 * SearchResultAdapter, whose change notifications end the loading state and switch between the
 * gallery and a no-results message. finishLoading fills the node's first image from the first
 * result and posts refresh messages to MainActivity's uiHandler. The toolbar's add button posts
 * the node for saving.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.SearchResultAdapter;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.OntologyNodeImage;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.views.ToolbarHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SearchResultViewHolder extends ScrollListViewHolder
{
    private SearchResultAdapter adapter;
    private OntologyNode node;
    /**
     * Nothing in this class sets it back to false, so it stays true after setData loads a
     * different node.
     */
    private boolean nodeWasStored = false;
    
    public SearchResultViewHolder(Handler handler, Activity context)
    {
        super(handler, context);
    }
    
    @Override
    public void onShow()
    {
        super.onShow();
        
        // node is null until setData has run, so a page shown before then is not tracked.
        if (node != null)
        {
            Analitics.getInstance().trackPage("virt_results", "search", "qry=" + node.getQuery());
        }
    }
    
    @Override
    public String getBackBtnText()
    {
        // Returns the fixed label instead of the title, so a page opened from this one gets the
        // default back-button text through setPreviousViewHolder.
        return getDefaultBackBtnText();
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        
        // The loading state ends in finishLoading, which the adapter observer below calls on every
        // data change.
        startLoading();

        // data must be an OntologyNode. If data is null, the getImages call below throws.
        node = (OntologyNode)data;
        
        if (node.getImages() == null)
        {
            //add empty image if no images exist
            Collection<OntologyNodeImage> images = new ArrayList<OntologyNodeImage>();
            // finishLoading fills this placeholder from the first result only while its id is
            // null. An empty but non-null collection is left unchanged, and finishLoading then
            // skips it.
            OntologyNodeImage nodeImage = new OntologyNodeImage();
            ImageData imageData = new ImageData();
            nodeImage.setImageData(imageData);
            nodeImage.setNode(node);
            images.add(nodeImage);
            node.setImages(images);
        }
        
        // This runs after node is assigned, so getViewTitle and the add-button listener see the
        // new node.
        updateToolbar(getToolbarHelper());
        
        adapter = new SearchResultAdapter(ctx, node);
        
        // The observer is registered before the gallery receives the adapter.
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                finishLoading();
                
                if (adapter.isEmpty())
                {
                    getGallery().setVisibility(View.GONE);
                    TextView messageView = getMessageView();
                    messageView.setText(ctx.getResources().getString(R.string.search_no_results));
                    messageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    getMessageView().setVisibility(View.GONE);
                }
            }
        });
        
        getGallery().setAdapter(adapter);
    }
    
    @Override
    protected void finishLoading()
    {
        super.finishLoading();
        
        // adapter is null until setData creates it, so an earlier call only performs the base
        // class step.
        if (adapter != null)
        {
            // when first image is uninitialized, store first product image as node default
            if (!node.getImages().isEmpty())
            {
                Iterator<OntologyNodeImage> it = node.getImages().iterator();
                // Only the first image in iteration order is checked. With the placeholder from
                // setData, it is the only image.
                OntologyNodeImage nodeImage = it.next();
                // The id stays null after the fill, so every later data change repeats the copy
                // and the refresh messages.
                if (nodeImage.getId() == null && adapter.getResults() != null 
                        && adapter.getResults().items != null && !adapter.getResults().items.isEmpty())
                {
                    ImageData imageData = nodeImage.getImageData();
                    Product product = adapter.getResults().items.get(0);
                    
                    // A null first item leaves the image unchanged and posts no messages.
                    if (product != null)
                    {
                        // An ImageData with id 0 takes every value through assign. Otherwise the
                        // fields are copied one by one so the existing id is kept, and the row is
                        // updated through the ORMLite DAO. A SQLException is swallowed, so a
                        // failed write changes only the in-memory object.
                        if (imageData.getId() == 0)
                        {
                            imageData.assign(product.getImageData());
                        } else
                        {
                            imageData.setWidth(product.getImageData().getWidth());
                            imageData.setHeight(product.getImageData().getHeight());
                            imageData.setSiteId(product.getImageData().getSiteId());
                            imageData.setCat(product.getImageData().getCat());
                            imageData.setFileName(product.getImageData().getFileName());
                            imageData.setFileUrl(product.getImageData().getFileUrl());
                            imageData.setGrow(product.getImageData().getGrow());
                            imageData.setMatting(product.getImageData().getMatting());
                            
                            Dao<ImageData, Integer> dao = MainApp.dbHelper.getDao(ImageData.class);
                            try
                            {
                                dao.update(imageData);
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                        
                        // REFRESH_MYSAVED_CMD is sent only after the add button was pressed on this
                        // page. REFRESH_MYRECENTS_CMD is sent every time the image is filled.
                        if (nodeWasStored)
                            ((MainActivity)ctx).uiHandler.obtainMessage(MainActivity.REFRESH_MYSAVED_CMD).sendToTarget();
                        
                        ((MainActivity)ctx).uiHandler.obtainMessage(MainActivity.REFRESH_MYRECENTS_CMD).sendToTarget();
                    }
                }
            }
        }
    }

    @Override
    public int getViewId()
    {
        return MainActivity.SEARCH_RESULT_VIEW;
    }

    @Override
    protected String getViewTitle()
    {
        // A null title makes the base updateToolbar leave the current title as it is.
        return node != null ? node.getName() : null;
    }
    
    @Override
    public void updateToolbar(ToolbarHelper toolbarHelper)
    {
        super.updateToolbar(toolbarHelper);

        toolbarHelper.setOnClickListenerTitle(null);
        if (node != null)
        {
            // The listener reads node when it is clicked. The message carries arg1 1, arg2 0 and a
            // one-element list holding the node.
            toolbarHelper.setOnClickListenerAdd(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    List<OntologyNode> list = new ArrayList<OntologyNode>();
                    list.add(node);
                    ((MainActivity)ctx).uiHandler.obtainMessage(MainActivity.ADD_ONTOLOGY_MYSAVED_CMD, 1, 0, list).sendToTarget();
                    // The flag is set after ADD_ONTOLOGY_MYSAVED_CMD is posted. Later finishLoading
                    // calls then also send REFRESH_MYSAVED_CMD.
                    nodeWasStored = true;
                }
            });
            
            // The back and home buttons are shown only while a node is set.
            toolbarHelper.getBackBtn().setVisibility(View.VISIBLE);
            toolbarHelper.getHomeBtn().setVisibility(View.VISIBLE);
        }
        else
        {
            // With no node, the add button gets no handler.
            toolbarHelper.setOnClickListenerAdd(null);
        }
    }
}
