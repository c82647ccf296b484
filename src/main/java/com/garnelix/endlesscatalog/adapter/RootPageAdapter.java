/*
 * Builds the root page's item list from the database root node, filtered by the categories
 * selected in Settings and ordered by the stored root sort type. performLoadData hands every root
 * item to a FetchImagesTask and keeps only the selected ones. Unless sorting by latest, it drops
 * repeated store catalogs, and then it sorts the list. getPositionByItemPosition maps an item's
 * stored position back to a column key in the base adapter's cache.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;

import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.CatalogDataType;
import com.garnelix.endlesscatalog.model.Category;
import com.garnelix.endlesscatalog.model.IEntity;
import com.garnelix.endlesscatalog.model.IImageDataProvider;
import com.garnelix.endlesscatalog.model.ITaggedEntity;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.RootNode;
import com.garnelix.endlesscatalog.model.SortType;
import com.garnelix.endlesscatalog.tasks.FetchImagesTask;
import com.garnelix.endlesscatalog.views.PageItemView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RootPageAdapter extends ExtAbstractDataAdapter<IEntity, PageItemView>
{
    public RootPageAdapter(Context ctx)
    {
        super(ctx);
    }
    
    /**
     * Orders newest first: a later date1 makes compareTo positive, and the negation moves that
     * item ahead. With one date missing, (1 - 0) or (0 - 1) puts the undated item after the other;
     * two missing dates compare as equal.
     */
    private Comparator<IEntity> latestComparator = new Comparator<IEntity>()
    {

        @Override
        public int compare(IEntity object1, IEntity object2)
        {
            // Items without a date come last. Any other failure, such as a non-RootItem, makes the
            // result -1.
            int result = -1;
            
            try
            {
                RootItem rootItem1 = (RootItem)object1;
                RootItem rootItem2 = (RootItem)object2;
                Date date1 = rootItem1.getDateTime();
                Date date2 = rootItem2.getDateTime();
                result = date1 == null || date2 == null ? (date1 == null ? 1 : 0) - (date2 == null ? 1 : 0) : -date1.compareTo(date2);
            }
            catch (Exception e)
            {
                // nothing to do
            }
            
            return result;
        }
        
    };

    /**
     * Orders by name ignoring case; every entity must be a RootItem with a non-null name.
     */
    private Comparator<IEntity> alpaComparator = new Comparator<IEntity>()
    {

        @Override
        public int compare(IEntity object1, IEntity object2)
        {
            RootItem rootItem1 = (RootItem)object1;
            RootItem rootItem2 = (RootItem)object2;
            return rootItem1.getName().compareToIgnoreCase(rootItem2.getName());
        }
        
    };

    @Override
    protected List<IEntity> performLoadData() throws Exception
    {
        List<IEntity> items = new ArrayList<IEntity>();
        
        RootNode rootNode = MainApp.dbHelper.getRootNode();

        Collection<Category> selectedCategories = Settings.INSTANCE.getSelectedCategories();
        List<Integer> processedCatalogs = new ArrayList<Integer>();
        SortType st = Settings.INSTANCE.getRootSortType();
        // Collects every root item, selected or not, so images are fetched for all of them.
        List<IImageDataProvider> list = new ArrayList<IImageDataProvider>();
        if (rootNode != null)
        {
            for(RootItem item : rootNode.getItems())
            {
                list.add(item);
                if (isSelectedItem(item, selectedCategories))
                {
                    // Under LATEST, and for any item that is not a store catalog, every selected
                    // item is kept. Otherwise only the first store catalog seen for each catalog
                    // number is kept: two entries with catalog number 7 leave just the first in
                    // database order.
                    if (st.equals(SortType.LATEST) || item.getItemType() != CatalogDataType.STORE_CATALOG.getValue())
                    {
                        items.add(item);
                    }
                    else
                    {
                        if (!processedCatalogs.contains(item.getCatalogNum()))
                        {
                            items.add(item);
                            processedCatalogs.add(item.getCatalogNum());
                        }
                    }
                }
            }

            FetchImagesTask task = new FetchImagesTask(list);
            task.execute();
        }
        
        // Sort types other than LATEST and ALPHA keep the database order.
        if (st.equals(SortType.LATEST))
        {
            Collections.sort(items, latestComparator);
        }
        else if (st.equals(SortType.ALPHA))
        {
            Collections.sort(items, alpaComparator);
        }

        return items;
    }
    
    private boolean isSelectedItem(ITaggedEntity entity, Collection<Category> selectedCategories)
    {
        // An empty category selection selects nothing, so the page then shows no items.
        boolean result = false;
        for(Category category : selectedCategories)
        {
            if (category.isApply(entity))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }

    @Override
    protected PageItemView createItemView()
    {
        return new PageItemView(context);
    }
    
    /**
     * Returns the cache key of the first column holding a RootItem whose getPosition equals
     * itemPosition. When nothing matches it returns 0, the same value as a match in column 0.
     */
    public int getPositionByItemPosition(int itemPosition)
    {
        int position = 0;
        for(Map.Entry<Integer, AbstractDataAdapter<IEntity, PageItemView>.ColumnData> entry: cache.entrySet())
        {
            for(Object rootItem : entry.getValue().data)
            {
                if (((RootItem)rootItem).getPosition() == itemPosition)
                {
                    position = entry.getKey();
                    return position;
                }
            }
        }
        
        return position;
    }

}
