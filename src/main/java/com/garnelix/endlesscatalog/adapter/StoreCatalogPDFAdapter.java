/*
 * Feeds a gallery with the page images of one catalog, read from the local database on a
 * background task. With more than one image, the count is Integer.MAX_VALUE and checkPosition maps
 * positions back by modulo, so the pages wrap around endlessly. pageData keeps, for each page id,
 * its first image and that image's index, so callers can jump to a page. Page views send view mode
 * changes to uiHandler, which stores the mode for later views and passes it on to bossHandler.
 * Each page is sized from the width and height given to setWidthHeight, and its delete button
 * calls the close callback with -1.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogPageImage;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.views.PDFPagesView;
import com.garnelix.endlesscatalog.views.StoreCatalogPageImageView;
import com.garnelix.endlesscatalog.views.holder.StoreCatalogViewHolder;
import com.garnelix.endlesscatalog.widgets.gallery.Gallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreCatalogPDFAdapter extends BaseAdapter implements View.OnClickListener{
	public static final String LOG_TAG = StoreCatalogPDFAdapter.class.getSimpleName();
	public static final int SET_VIEW_MODE_CMD = 1;	
	private final StoreCatalog storeCatalog;
	private PDFPagesView.IOnClose onCloseCallback;
	/**
	 * Bound to the Looper of the thread that creates the adapter.
	 */
	private Handler uiHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == SET_VIEW_MODE_CMD){
				int newViewMode = msg.arg1;
				// Stores the mode and always forwards it to bossHandler as SET_VIEW_MODE with the
				// mode in arg1, even when it is unchanged.
				if(newViewMode!=viewMode){
					viewMode = newViewMode;
				}
				if(bossHandler!=null){
					bossHandler.obtainMessage(StoreCatalogViewHolder.SET_VIEW_MODE, viewMode, 0).sendToTarget();
				}
			}
		};
	};
	public class PageData {
		private StoreCatalogPageImage image;
		private Integer position;
		public PageData(StoreCatalogPageImage image, Integer position) {
			this.image = image;
			this.position = position;
		}
		public StoreCatalogPageImage getImage() {
			return image;
		}
		public Integer getPosition() {
			return position;
		}
	}
	
	public StoreCatalogPDFAdapter(Context context, StoreCatalog catalog, Handler boss) {
		storeCatalog = catalog;
		bossHandler = boss;
		// Height taken from the page area when sizing page images.
		heightDiff = (int) context.getResources().getDimension(R.dimen.see_avail_items_height); 
	}
	private List<StoreCatalogPageImage> images = new ArrayList<StoreCatalogPageImage>();
	private int viewMode = 0;
	/**
	 * Page id to its first image and that image's index in images.
	 */
	private HashMap<Integer, PageData> pageData = new HashMap<Integer, PageData>();
	
	private Dao<StoreCatalogPageImage,Integer> imageDao = MainApp.dbHelper.getDao(StoreCatalogPageImage.class);
	private Handler bossHandler;
	private int width = 0;
	private int height = 0;
	private int heightDiff = 0;
	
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
	 * Loads on a background task and notifies when it ends; the position argument is not used.
	 */
	public void loadData(int position) {
		LoadTask task = new LoadTask();
		task.execute();
	}

	protected void performLoadData() throws Exception {
		// Replaces the image list, while pageData keeps entries from earlier loads.
		images = imageDao.queryForEq("catalog_id", storeCatalog.getId());
		if (images != null) {
			int idx = 0;
			for (StoreCatalogPageImage image : images) {
				Integer pageId = image.getPage().getId();
				// Only the first image of each page is recorded, with its index in images as the
				// position.
				if (!pageData.containsKey(pageId)) {
					pageData.put(pageId, new PageData(image, idx));
				}
				idx++;
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent!=null? parent.getContext() : null;
		// Maps the endless position to an image index before any lookup.
		int checkPosition = checkPosition(position);
		View view = convertView;
		// convertView is reused only when it is already a page image view.
		if (view == null || !(view instanceof StoreCatalogPageImageView)) {
			view = new StoreCatalogPageImageView(context, bossHandler, uiHandler, parent); 
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				view.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
		}
		bindData((StoreCatalogPageImageView) view, images.get(checkPosition));
		
		// Sized from the values set by setWidthHeight, less 80 in width and heightDiff in height;
		// before that call both are 0.
		RectF imageRect = ((StoreCatalogPageImageView) view).getImageRect(width-80, height-heightDiff);
		view.setLayoutParams(new Gallery.LayoutParams((int) imageRect.width() , ViewGroup.LayoutParams.FILL_PARENT));
		((StoreCatalogPageImageView)view).setViewModeUi(viewMode);
		
		return view;
	}

	// A single page is shown once; several pages wrap around endlessly.
	@Override
	public int getCount() {
		return images == null || images.isEmpty() ? 0 : ( images.size()==1?1:Integer.MAX_VALUE);
	}

	protected void bindData(StoreCatalogPageImageView itemView, StoreCatalogPageImage data) {
		itemView.setData(storeCatalog, data);
		View deleteBtn = itemView.getDeleteBtn();
		// The adapter handles every delete button itself through onClick.
		deleteBtn.setOnClickListener(this);
		Utils.expandTouchArea(deleteBtn);
	}
	
	@Override
	public Object getItem(int position) {
		return _getItem(checkPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return _getItemId(checkPosition(position));
	}
	
	public Object _getItem(int position) {
		
		// Null for positions outside the image list.
		return (images==null || (position < 0 || position > images.size() - 1)) ? null : images!=null ? images.get(position) : null;
	}

	public long _getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Wraps positions at or past the image count; for example, with 5 images position 12 becomes
	 * 2. Negative positions and an empty list leave the position unchanged.
	 */
	public int checkPosition( int position ){
		int result=position;
		if(images!=null){
			int count = images.size();
			if(count>0){
				if(position>=count){
					result = position%count;
				}
			}
		}
		return result;
	}
	
	
	public PageData getPageDataById(int pageId) {
		 return pageData.get(pageId);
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

	/**
	 * The real number of images, unlike getCount, which can be Integer.MAX_VALUE.
	 */
	public int getRealCount() {
		return images == null ? 0 : images.size();
	}
}
