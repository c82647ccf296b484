/*
 * Shows products similar to one given product. performSearch starts a SearchSimilarProductTask
 * with the product's title, ddkey and the requested count. The task reports back through
 * searchHandler, which stores the results and refreshes the list. Until then getCount returns 0.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.tasks.SearchSimilarProductTask;
import com.garnelix.endlesscatalog.tasks.TaskActions;
import com.garnelix.endlesscatalog.views.SearchResultItemView;

public class ProductSimilarAdapter extends BaseAdapter
{
    private Results results;
    private final int requestedCount;
    private final Context ctx;
    private final Product product;
    
    public ProductSimilarAdapter(Context context, Product product_, int requestedCount_)
    {
        ctx = context;
        product = product_;
        requestedCount = requestedCount_;
    }
    
    public void performSearch()
    {
        SearchSimilarProductTask task = new SearchSimilarProductTask(searchHandler, product.getTitle(), product.getDdkey(), requestedCount);
        task.execute();
    }    

    /**
     * The Handler binds to the thread that builds the adapter. Results come as SEARCH_COMPLETED,
     * and other codes are ignored.
     */
    private Handler searchHandler = new  Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case TaskActions.SEARCH_COMPLETED:
            {
                processResult((Results)msg.obj);
                break;
            }
            default:
            {
                break;
            }
            }
       }
    };
    
    private void processResult(Results results_)
    {
        // Each completed search replaces the previous results wholesale rather than appending to
        // them.
        results = results_;
        notifyDataSetChanged();
    }

    
    public int getCount()
    {
        // results stays null until the first SEARCH_COMPLETED message, so the list shows nothing
        // before then.
        return results != null ? results.items.size() : 0;
    }

    public Object getItem(int position)
    {
        return results != null ? results.items.get(position) : null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is not reused; each row gets a new card with its details turned off.
        SearchResultItemView cardView = new SearchResultItemView(ctx);
        cardView.setShowDetails(false);
        cardView.setData(results.items.get(position));
        return cardView;
    }
}
