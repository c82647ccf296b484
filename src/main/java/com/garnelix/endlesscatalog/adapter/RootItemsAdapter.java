/*
 * Fills a list with the root node's catalog items, each row showing a name, an issue name and the
 * first image. The constructor reads the thumbnail size from resources and starts LoadTask.
 * LoadTask fetches the items off the UI thread into a field, then adds them to the ArrayAdapter on
 * the UI thread. getView inflates a row, wires a ViewHolder with its own ImageLoader, and asks
 * that loader for the item's first image at the thumbnail size.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.ForeignCollection;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.RootItemImage;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.widgets.ImageLoader;

import java.util.List;

public class RootItemsAdapter extends ArrayAdapter<RootItem>
{
    /**
     * Written by LoadTask in the background and read again in its onPostExecute; the rows
     * themselves come from the ArrayAdapter's own list.
     */
    private List<RootItem> items;

    private int imageW;
    private int imageH;
    
    public RootItemsAdapter(Context context)
    {
        // Resource id 0 is passed because getView inflates its own layout instead of using the
        // ArrayAdapter default.
        super(context, 0);

        Resources resources = context.getResources();
        imageW = resources.getDimensionPixelSize(R.dimen.search_dialog_catalog_image_w);
        imageH = resources.getDimensionPixelSize(R.dimen.search_dialog_catalog_image_h);
        
        // Loading starts in the constructor, so the adapter stays empty until onPostExecute adds
        // the items.
        LoadTask loadTask = new LoadTask();
        loadTask.execute();
    }
    

    private class LoadTask extends UserTask<Void, Void, Void>
    {

        /**
         * {@inheritDoc}
         *
         * @see com.garnelix.endlesscatalog.tasks.UserTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            // The database read runs on the background thread; the ArrayAdapter is not touched
            // here.
            items = MainApp.dbHelper.getRootNode().getItems();
            
            return null;
        }

        /**
         * {@inheritDoc}
         *
         * @see com.garnelix.endlesscatalog.tasks.UserTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // The adds run here on the UI thread, which the list reads the items on. Notification is
            // off during the loop so the adds fire no per-item change events; one change follows.
            setNotifyOnChange(false);
            for (RootItem item : items)
            {
                add(item);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
        
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        RootItem item = getItem(position);
        ViewHolder viewHolder = null;

        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_search_catalogs_list_item, null, false);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);
            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            viewHolder.issueView = (TextView) view.findViewById(R.id.issue_name);
            viewHolder.nameView = (TextView) view.findViewById(R.id.name);
            
            // Each row gets its own loader bound to its ImageView, with progress display turned
            // off and no max-side scaling.
            viewHolder.imageLoader = new ImageLoader(getContext(), viewHolder.image, true, R.drawable.spinner_black_16);
            viewHolder.imageLoader.setShowProgressDelay(1000);
            viewHolder.imageLoader.setScaleMaxSide(false);
            viewHolder.imageLoader.setShowProgress(false);
        }
        
        if (viewHolder != null)
        {
            viewHolder.nameView.setText(item.getName());
            viewHolder.issueView.setText(item.getCatalogIssueName());
            ForeignCollection<RootItemImage> images = item.getImages();
            // Items without images skip loading, and only the first image in the collection is
            // ever used.
            if (!images.isEmpty())
            {
                RootItemImage firstImage = images.iterator().next();
                ImageData data = firstImage.getImageData();
                // The thumbnail size from the constructor is written onto the item's own ImageData
                // object. That object is then passed to the loader with SizeType.DATA.
                data.setWidth(imageW);
                data.setHeight(imageH);
                viewHolder.imageLoader.loadImage(data, ImageLoader.SizeType.DATA);
            }
        }
        
        return view;
    }
    
    private class ViewHolder
    {
        private ImageLoader imageLoader;
        private ImageView image;
        private TextView nameView;
        private TextView issueView;
    }

}
