/*
 * Shows product search results for an ontology node in columns and keeps fetching pages until
 * everything is loaded or a cap is reached. The constructor builds a Filter from the node's query,
 * or from its name when there is no query, and requests offset 0. performSearch sends a page-sized
 * copy of the filter through SearchTask. processResult merges the answer, caps totalCount, starts
 * image fetching, splits the new products into template columns and, if more remain, asks for the
 * next offset. dataRequested keeps only one search in flight at a time.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.IImageDataProvider;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.service.Filter;
import com.garnelix.endlesscatalog.tasks.FetchImagesTask;
import com.garnelix.endlesscatalog.tasks.SearchTask;
import com.garnelix.endlesscatalog.views.SearchResultItemView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends AbstractDataAdapter<Product, SearchResultItemView>
{
    /**
     * A data page covers this many columns, so each request asks for ten columns' worth of
     * products.
     */
    private static final int COLUMNS_TO_FETCH = 10;
    
    private Results results;
    private Integer columnSize;
    private Filter filter;
    private Integer dataPageSize = null;
    private boolean dataRequested = false;
    /**
     * Cap on the number of products kept: the reported totalCount is lowered to it, and no further
     * page is requested once this many are loaded.
     */
    private int limit = 200;

    public SearchResultAdapter(Context context, OntologyNode node)
    {
        super(context);
        setNode(node);
    }
    
    
    @Override
    protected void loadData(int offset)
    {
        // Calls that arrive while a search is pending are dropped, not queued; the flag is cleared
        // in processResult.
        if(!dataRequested)
        {
            dataRequested = true;
            performSearch(filter, offset);   
        }
        
    }

    @Override
    protected void collectLayouts()
    {
        addLayout(R.layout.search_result_col);
    }
    
    private void setNode(OntologyNode node)
    {
        clear();       
        String query = node.getQuery();
        if (query == null)
        {
            query = node.getName();
        }
        filter = new Filter(query);
        loadData(0);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        if (view == null)
        {
            Log.e("VIEW", "IS NULL");
        }
        return view;
    }
    
    private Integer getColumnSize() {
        if (columnSize == null) {
            // Only the first template layout is measured, and collectLayouts registers just that
            // one.
            Integer columnLayoutId = getTemplateLayouts().get(0);
            columnSize = getTemplateItemsCountById(columnLayoutId); // how many slots in the column
        }
        return columnSize;
    }

    private Integer getDataPageSize() {
        if (dataPageSize == null) {
            columnSize = getColumnSize();
            dataPageSize = columnSize * COLUMNS_TO_FETCH;
        }
        return dataPageSize;
    }
    
    private void performSearch(Filter filter, int offset)
    {
        Filter queryFilter = (Filter)filter.clone();
        int pageSize = getDataPageSize();
        queryFilter.setItemCount(pageSize);
        // Pages are 1-based: with a column size of 4 the page size is 40, and offset 40 asks for
        // page 2.
        queryFilter.setPage((offset / pageSize) + 1);
     
        SearchTask searchTask = new SearchTask()
        {
            @Override
            protected void onPostExecute(Results result)
            {
                processResult(result);
            }
        };
        searchTask.execute(queryFilter);
    }
    
    private void processResult(final Results results)
    {
        // A null result changes no data and requests no further page.
        if(results == null)
        {
            notifyDataSetChanged();
        }
        else
        {
            if (this.results == null)
            {
                this.results = results;
            }
            else
            {
                // Later pages are appended to the first Results object, and its filter is replaced
                // by the newest one.
                this.results.filter = results.filter;
                if (this.results.items == null)
                {
                    this.results.items = results.items;
                }
                else
                {
                    this.results.items.addAll(results.items);
                }
                if (this.results.stores == null)
                {
                    this.results.stores = results.stores;
                }
                else
                {
                    this.results.stores.addAll(results.stores);
                }
            }
            
            // totalCount is capped at limit: a reported 350 becomes 200.
            this.results.totalCount = results.totalCount > limit ? limit : results.totalCount;
            List<IImageDataProvider> list = new ArrayList<IImageDataProvider>();
            list.addAll(results.items);
            FetchImagesTask task = new FetchImagesTask(list);
            task.execute();
            appendDataByColumns(results.items);
            notifyDataSetChanged();
            dataRequested = false;
            this.results.onUpdated();
            int searchResultSize = this.results.items.size();
            // Automatic paging: with totalCount 120 and pages of 40, loading continues at offset
            // 40, then 80, and stops at 120. An empty page also stops it.
            if (!results.items.isEmpty() && searchResultSize < limit && this.results.totalCount > searchResultSize)
            {
                loadData(searchResultSize);
            }
        }
    }
    
    private void appendDataByColumns(List<Product> data)
    {
        // New columns start after those already cached, so each page extends the run of columns.
        int position = cache.size();

        List<Product> data_ = new ArrayList<Product>();
        int templateId = findTemplateIdByPos(position);
        int pageItemsCount = getTemplateItemsCountById(templateId);
        
        for (Product item : data)
        {
            data_.add(item);
            // A column is closed as soon as it holds as many products as its template has slots;
            // the remainder forms a final, possibly partial, column.
            if (data_.size() == pageItemsCount)
            {
                addColumnData(position, templateId, data_);
                
                ++position;
                
                templateId = findTemplateIdByPos(position);
                pageItemsCount = getTemplateItemsCountById(templateId);

                data_ = new ArrayList<Product>();
            }
        }
        
        if (data_.size() > 0)
        {
            addColumnData(position, templateId, data_);
        }
        
        dataRequested = false;
    }


    public Results getResults()
    {
        return results;
    }
    
    @Override
    protected void bindData(SearchResultItemView itemView, Product data)
    {
        super.bindData(itemView, data);
        
        // Each item view also gets the whole merged Results object.
        itemView.setExtendedData(getResults());
    }

    @Override
    protected SearchResultItemView createItemView()
    {
        return new SearchResultItemView(context);
    }

}
