/*
 * Shows one store catalog as a gallery whose position 0 is a cover page and whose other positions
 * are column items from the superclass, shifted by one. performLoadData reads the catalog's page
 * products from the local database and returns the first batch of up to REQUEST_SIZE stored
 * products. process then starts LoadCatalogTask from the index where that scan stopped, so
 * performLoadData must run first to set catalogProducts and firstBatchScanned. The task posts
 * further stored products in batches, and fetches, saves and posts missing ones by ddkey. Each
 * batch goes through uiHandler into processDataByColumns, and addColumnData records the page and
 * position maps used for navigation.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.IImageDataProvider;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.parser.SearchProductResultsParser;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.tasks.FetchImagesTask;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.views.StoreCatalogCoverPageView;
import com.garnelix.endlesscatalog.views.StoreCatalogPageProductView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class StoreCatalogAdapter extends ExtAbstractDataAdapter<StoreCatalogPageProduct,StoreCatalogPageProductView>{

	public static final String LOG_TAG = StoreCatalogAdapter.class.getSimpleName();

	/**
	 * Called when loading finishes and not one product was collected, counting the first batch.
	 */
	public static interface INoProductsHandler {
		void onNoProductsHandle();
	}

	/**
	 * Batch size for both the first load and each later post or service request.
	 */
	private static final int REQUEST_SIZE = 15;
	private final StoreCatalog storeCatalog;
	private SearchProductResultsParser parser = new SearchProductResultsParser();
	/**
	 * Synchronized because putProduct appends from the background task while item views get this
	 * same list in bindData.
	 */
	private List<Product> products = Collections.synchronizedList(new ArrayList<Product>());
	private static final int TYPE_PRODUCTS = 1;
	private static final int TYPE_COVER = 0;
	private INoProductsHandler noProductsHandler;
	private View coverPageView;
	private LoadCatalogTask loadTask;
	/**
	 * How many catalogProducts entries the first scan examined, not how many it kept; for example,
	 * if the 15th usable product sits at index 17, this becomes 18.
	 */
	private int firstBatchScanned = 0;
	List<StoreCatalogPageProduct> catalogProducts = new ArrayList<StoreCatalogPageProduct>();
	/**
	 * Used by processData to look up and save products fetched from the service.
	 */
	Dao<Product,Integer> productDao = MainApp.dbHelper.getDao(Product.class);
	Dao<ImageData, Integer> imageDataDao = MainApp.dbHelper.getDao(ImageData.class);

	public StoreCatalogAdapter(Context context, StoreCatalog catalog) {
		super(context);
		storeCatalog = catalog;
	}

	/**
	 * Receives product batches posted from the background task and lays them out on the Looper of
	 * the thread that built the adapter.
	 */
	private Handler uiHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			processDataByColumns((Collection<StoreCatalogPageProduct>) msg.obj);
			notifyDataSetChanged();
		}
	};
	/**
	 * Keyed by gallery position and page id; filled in addColumnData and cleared by stopLoading.
	 */
	private HashMap<Integer, Integer> posToPageMap = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> pageToPosMap = new HashMap<Integer, Integer>();

	public void setNoProductsHandler(INoProductsHandler handler) {
		noProductsHandler = handler;
	}

	public void stopLoading() {
		// Nothing is cleared when no task is running, so the maps survive a call made after
		// loading finished.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
			posToPageMap.clear();
			pageToPosMap.clear();
		}
	}

	private void putProduct(StoreCatalogPageProduct pageProd,
			List<StoreCatalogPageProduct> collection) {
		Product p = pageProd.getProduct();
		// Entries without a product, or with a ddkey of zero or less, are dropped from both the
		// batch and the shared products list.
		if (p != null && p.getDdkey() > 0) {
			collection.add(pageProd);
			products.add(pageProd.getProduct());
		}
	}

	@Override
	protected Collection<StoreCatalogPageProduct> performLoadData()
			throws Exception {
		Dao<StoreCatalogPageProduct,?> catalogProductDao = MainApp.dbHelper.getDao(StoreCatalogPageProduct.class);
		List<StoreCatalogPageProduct> result = new ArrayList<StoreCatalogPageProduct>(); 

		// Kept in the field so LoadCatalogTask can walk the same ordered list later.
		catalogProducts = catalogProductDao.queryBuilder().distinct().orderBy("_id", true).where().eq("catalog_id", storeCatalog.getId()).query();


		for (int idx = 0; idx < catalogProducts.size(); idx ++) {
			StoreCatalogPageProduct pageProd = catalogProducts.get(idx);
			putProduct(pageProd, result);
			firstBatchScanned = idx + 1;
			// Stops after exactly REQUEST_SIZE kept products; with fewer, the whole list is
			// scanned and firstBatchScanned equals its size.
			if (result.size() == REQUEST_SIZE) {
				break;
			}
		}

		return result;
	}

	@Override
	protected void process(Collection<StoreCatalogPageProduct> list) {
		// An empty first batch is not handed on, but the background task still starts to fetch
		// missing products.
		if (!list.isEmpty()) {
			super.process(list);
		}
		loadTask = new LoadCatalogTask();
		// The task skips the stored products of the entries the first batch scanned.
		loadTask.execute(firstBatchScanned);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 uses the cover type, and every other position shares one product type.
		return position == 0 ? TYPE_COVER : TYPE_PRODUCTS;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position == 0) {
			// The cover view is built once and reused for position 0, ignoring convertView.
			if (coverPageView == null) {
				coverPageView = new StoreCatalogCoverPageView(getContext(), storeCatalog);
			}
			v = coverPageView;
		} else {
			v = super.getView(position - 1, convertView, parent);
			if (v == null) {
				Log.e(LOG_TAG, String.format("getView() - Trying to return null view for position %d from %d. The app is about to crash. See ya!", position, getCount()));
			}
		}
		return v;
	}

	@Override
	public int getCount() {
		// One extra slot for the cover page.
		return super.getCount() + 1;
	}

	@Override
	protected void bindData(StoreCatalogPageProductView itemView, StoreCatalogPageProduct data ) {
		itemView.setCatalog(storeCatalog);
		// Every item view gets the whole shared list, not only its own products.
		itemView.setProducts(products);
		super.bindData(itemView, data);
	}

	@Override
	protected StoreCatalogPageProductView  createItemView() {
		return new StoreCatalogPageProductView(context);
	};
	
	@Override
	protected void addColumnData(int position, int templateId,
			List<StoreCatalogPageProduct> data) {
		super.addColumnData(position, templateId, data);
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) { 
				StoreCatalogPageProduct spp = data.get(i);
				// When several products share a column, the page of the last one wins.
				// pageToPosMap keeps the first position at which each page appears. Both hold
				// gallery positions, which follow the cover at 0.
				posToPageMap.put(position + 1, spp.getPage().getId());
				if (!pageToPosMap.containsKey(spp.getPage().getId())) {
					pageToPosMap.put(spp.getPage().getId(), position + 1);
				}
			}
		}
	}
	
	/**
	 * Returns -1 for unmapped positions, such as the cover at 0 or columns not yet added.
	 */
	public int getPageIdByPos(int position) {
		int res = -1;
		
		if (posToPageMap.get(position) != null) {
			res = posToPageMap.get(position);
		}
		
		return res;
	}
	
	/**
	 * Returns -1 when the page has no column yet.
	 */
	public int getPositionByPageId(int pageId) {
		int res = -1;
		
		if (pageToPosMap.containsKey(pageId)) {
			res = pageToPosMap.get(pageId);
		}
		
		return res;
	}
	
	public int getPositionByProductDdkey(long ddkey) {
		// Returns 0 when no cached column holds the ddkey, which is also the cover's position.
		int res = 0;
		// Returns the cache key of the first entry found whose column data holds a page product
		// with this ddkey.
		Set<Entry<Integer, ColumnData>> set = cache.entrySet();
		for (Entry<Integer, ColumnData> entry : set) {
			List<StoreCatalogPageProduct> products = entry.getValue().data;
			for (StoreCatalogPageProduct product : products) {
				if (product.getDdkey() == ddkey) {
					res = entry.getKey();
					return res;
				}
			}
		}
		return res;
	}
	
	/**
	 * Walks catalogProducts; stored products before the given index were in the first batch and are
	 * skipped. Products already stored are posted in batches of REQUEST_SIZE. Missing ones are
	 * collected by ddkey and fetched from the service REQUEST_SIZE ids at a time.
	 */
	private class LoadCatalogTask extends UserTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// Expects exactly one argument, the start index; any other count does nothing.
			if (params.length == 1) {
				int startPosition = params[0];
				List<String> ids = new ArrayList<String>();
				List<StoreCatalogPageProduct> tmpCache = new ArrayList<StoreCatalogPageProduct>();
				List<StoreCatalogPageProduct> loadedProducts = new ArrayList<StoreCatalogPageProduct>();
				int idx = 0;

				try {
					for (; idx < catalogProducts.size(); idx ++) {
						// Checked before each entry, so stopLoading ends the loop at the next
						// step.
						if (isCancelled()) {
							return null;
						}
						StoreCatalogPageProduct pageProduct = catalogProducts.get(idx);
						Product product = pageProduct.getProduct();

						if (product != null) {
							// Stored products before the start index were already shown by the
							// first batch; missing products before it are still fetched.
							if (idx < startPosition) {
								continue;
							}
							StoreCatalogAdapter.this.putProduct(pageProduct, loadedProducts);
							if(loadedProducts.size() == REQUEST_SIZE) {
								uiHandler.obtainMessage(0, loadedProducts).sendToTarget();
								// A fresh list is needed because the posted one now belongs to the
								// handler.
								loadedProducts = new ArrayList<StoreCatalogPageProduct>();
							}
						} else {
							long ddkey = pageProduct.getDdkey();
							String ddkeyString = String.valueOf(ddkey);
							// Duplicate ddkeys are requested once, and only the first page product
							// with that key is kept for filling in.
							if (!ids.contains(ddkeyString)) {
								ids.add(ddkeyString);
								tmpCache.add(pageProduct);
							}
							// Sends a request when REQUEST_SIZE distinct ids are collected; for
							// example, 32 missing ids make requests of 15, 15 and then 2 after the
							// loop.
							if (ids.size() == REQUEST_SIZE) {
								JSONObject data = TheFindService.INSTANCE.searchProduct(ids);
								processData(tmpCache, parser.parseData(data));
								ids = new ArrayList<String>();
								tmpCache = new ArrayList<StoreCatalogPageProduct>();
							}
						}
					}

					if (ids.size() > 0) {
						JSONObject data = TheFindService.INSTANCE.searchProduct(ids);
						processData(tmpCache, parser.parseData(data));
					}
					// Cleared only when the whole walk succeeds.
					loadTask = null;
				} catch (Exception e) {
					Log.e(LOG_TAG, "Loading the catalog's missing products failed", e);
				}
				// Runs even after a failure, so stored products collected before the error are
				// still posted.
				if(loadedProducts.size()>0){
					uiHandler.obtainMessage(0, loadedProducts).sendToTarget();
					loadedProducts = new ArrayList<StoreCatalogPageProduct>();
				}
			}
			return null;
		}

		/**
		 * Starts an image fetch for every fetched product, then links each waiting page product to
		 * its fetched product by ddkey. Image data is saved first. If a product row with the same
		 * ddkey already exists it is reused instead of created, the page product row is updated,
		 * and the batch goes to the UI. Page products the service did not return stay unchanged.
		 */
		private void processData(List<StoreCatalogPageProduct> tmpCache, Map<Long, Product> fetchedProducts) throws SQLException {

			List<IImageDataProvider> imageList = new ArrayList<IImageDataProvider>();
			imageList.addAll(fetchedProducts.values());
			FetchImagesTask fetchImagesTask = new FetchImagesTask(imageList);
			fetchImagesTask.execute();

			List<StoreCatalogPageProduct> result = new ArrayList<StoreCatalogPageProduct>();

			for (StoreCatalogPageProduct pageProduct : tmpCache) {
				Product product = fetchedProducts.get(pageProduct.getDdkey());
				if (product != null) {
					ImageData imageData = product.getImageData();
					if (imageData != null) {
						imageData.setDao(imageDataDao);
						imageData.create();
					}
					product.setDao(productDao);
					
					PreparedQuery<Product> pq = productDao.queryBuilder().where().eq("ddkey", product.getDdkey()).prepare();
					Product existingProd = productDao.queryForFirst(pq);
					if (existingProd == null) {
						product.create(); // Create new product if it's doesn't exists. 
					} else { // Don't recreate existing product. Just substitute product from DB
						product = existingProd;
					}
					pageProduct.setProduct(product);
					pageProduct.update();
					putProduct(pageProduct, result);
				}
			}
			if (result.size() > 0) {
				uiHandler.obtainMessage(0, result).sendToTarget();
			}
		}

		@Override 
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the task ends, whether it succeeded, failed or was left
			// early.
			if (products.size() == 0 && noProductsHandler != null) {
				noProductsHandler.onNoProductsHandle();
			}
		}
	}
}
