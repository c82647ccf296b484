/*
 * Lists the stored products placed on one page of a catalog. A background task reads the page's
 * product rows for that page and catalog, collects their ddkeys, and queries the Product rows with
 * those keys; the view is notified when the task ends. getNoProductsOnline reports when the page
 * lists products but none of them are stored locally. reload empties the list and starts a new
 * load, and a click on any view this adapter listens to calls the close callback with -1.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogPage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.views.PDFPagesView;
import com.garnelix.endlesscatalog.views.PdfProductItemView;

import java.util.ArrayList;
import java.util.List;

public class StoreCatalogPDFProductsAdapter extends BaseAdapter  implements View.OnClickListener{
	public static final String LOG_TAG = StoreCatalogPDFProductsAdapter.class.getSimpleName();

	private final StoreCatalog catalog;
	private final StoreCatalogPage page;
	private PDFPagesView.IOnClose onCloseCallback;
	private List<Product> products = null;
	private boolean noProductsOnline = false;
	private Handler bossHandler;
	
	private Dao<StoreCatalogPageProduct,Integer> catalogProductDao = MainApp.dbHelper.getDao(StoreCatalogPageProduct.class);
	private Dao<Product,Integer> productDao = MainApp.dbHelper.getDao(Product.class);

	private int width = 0;
	private int height = 0;
	
	public StoreCatalogPDFProductsAdapter(Context context, StoreCatalog catalog, StoreCatalogPage page, Handler boss) {
		this.catalog = catalog;
		this.page = page;
		bossHandler = boss;
	}

	/**
	 * Errors while loading are dropped; the view is still notified.
	 */
	private class LoadTask extends UserTask<Void , Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				performLoadData();
			} catch (Exception e) {
			}
			return null;
		}

		@Override 
		protected void onPostExecute(Void result) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The position argument is not used.
	 */
	public void loadData(int position) {
		LoadTask task = new LoadTask();
		task.execute();
	}

	protected void performLoadData() throws Exception {

		// Both the page id and the id of the page's own catalog must match.
		PreparedQuery<StoreCatalogPageProduct> catalogProductsQuery = catalogProductDao.queryBuilder().where().eq("page_id", page.getId()).and().eq("catalog_id", page.getCatalog().getId()).prepare();
		List<StoreCatalogPageProduct> catalogProducts = catalogProductDao.query(catalogProductsQuery);
		List<Long> productList = new ArrayList<Long>();

		for (int i = 0; i < catalogProducts.size(); i++) {
			StoreCatalogPageProduct prod = catalogProducts.get(i);
			// The same ddkey can be added more than once; the IN query below still returns each
			// matching product once.
			productList.add(prod.getDdkey());
		}

		PreparedQuery<Product> preparedQuery = productDao.queryBuilder().where().in("ddkey", productList).prepare();

		products = productDao.query(preparedQuery);
		// True only when the page lists products and the product query found none.
		noProductsOnline = productList.size() > 0 && (products == null || products.size() == 0);
	}
	
	@Override
	public Object getItem(int position) {
		Object res = null;
		// Null before loading or for positions outside the list.
		if (products != null && products.size() > 0 && position >= 0 && position < products.size()) {
			res = products.get(position);
		}
		return res;
				
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) { 
			Context context = parent != null ? parent.getContext() : null;
			view = new PdfProductItemView(context);
		}
		((PdfProductItemView)view).setData(products.get(position));
		return view;
	}

	@Override
	public int getCount() {
		return getItemsCount();
	}
	
	public int getItemsCount() {
		// 0 until the first load has finished.
		return products != null ? products.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	public void setOnCloseCallback(PDFPagesView.IOnClose callback) {
		onCloseCallback = callback;
		
	}

	@Override
	public void onClick(View v) {
		if(onCloseCallback!=null){
			onCloseCallback.onClose(-1);
		}
	}

	public void setWidthHeight(int w, int h) {
		width = w;
		height = h;
		
	}

	public boolean getNoProductsOnline() {
		return noProductsOnline;
	}

	/**
	 * Clears the current list first, and tells the view, so it shows nothing until the new load
	 * finishes.
	 */
	public void reload() {
		// The list is emptied and the view told before the new load, so it shows nothing until
		// that load finishes.
		if (products != null) {
			products.clear();
			notifyDataSetChanged();
		}
		loadData(0);
	}
}
