/*
 * Shows the current user's recent items in at least four cells. A UserTask queries them in the
 * background with the newest first, swaps them in on the UI thread and notifies. getView builds a
 * fresh view for each cell, and cells past the data become empty placeholders. In edit mode, a
 * filled cell's delete button posts its item as MYCATALOG_DELETE_ITEM to the MainActivity UI
 * handler.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.MyRecentsItem;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.views.MyCatalogRecentItemView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MyRecentItemsAdapter extends BaseAdapter {
	
	private static final String LOG_TAG = MyRecentItemsAdapter.class.getSimpleName();
	
	private final Context context;

	private List<MyRecentsItem> data = new ArrayList<MyRecentsItem>();
	private boolean editMode = false;
	private boolean mHasRealData = false;
	
	/**
	 * Holds the load in flight, or null once its result is applied; reload cancels it before
	 * starting another.
	 */
	private LoadTask loadTask = null;
	
    protected View.OnClickListener mOnClickListenerDelete = new View.OnClickListener() {
        public void onClick(View v) {
        	Object myItem = v.getTag();
			// Taps are ignored outside edit mode and on placeholder cells, whose tag is null.
			if (myItem != null && isEditMode()) {
				MainActivity activity = (MainActivity) context;
				MainActivity.UIHandler handler = activity.getUiHandler();
				if (handler != null) {
					Message msg = handler.obtainMessage(MainActivity.MYCATALOG_DELETE_ITEM, myItem);
					msg.sendToTarget();
				}
			}
        }
    };
		
	public MyRecentItemsAdapter(Context context) {
		this.context = context;
	}
	
	public void reload() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		
		loadTask = new LoadTask();
		mHasRealData = false;
		loadTask.execute();
	}
	
	@Override
	public int getCount() {
		int size = data.size();
		// Pads the count to four. For example, 2 items give 4 cells with positions 2 and 3 as
		// placeholders, while 6 items give 6.
		return size < 4 ? 4 : size;
	}

	@Override
	public Object getItem(int position) {
		return position < data.size() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCatalogRecentItemView view;
		// convertView is never reused; every call creates a new item view.
		view = createItemView();
		
		if (position < data.size()) {
			MyRecentsItem data = this.data.get(position);
			if (data != null) {
				// The tag carries the item to mOnClickListenerDelete.
				view.setTag(data);
				view.setData(data);
				view.setEditMode(isEditMode());
				view.getDeleteBtn().setOnClickListener(mOnClickListenerDelete);
			}
		} else {
			view.setTag(null);
			view.setData(null);
			view.setEditMode(isEditMode());
			view.showEmptyView();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				view.setBackgroundColor(Color.WHITE);
			}
		}
		return view;
	}
	
	protected MyCatalogRecentItemView createItemView() {
		return new MyCatalogRecentItemView(context);
	}

	public boolean isEditMode() {
		return editMode;
	}

	public boolean setEditMode(boolean editMode) {
		// Returns whether the mode changed. Nothing is refreshed here, so cells show the new mode
		// only when getView runs again.
		final boolean ret = this.editMode ^ editMode;
		this.editMode = editMode;
		return ret;
	}
	
	public boolean hasRealData() {
		return mHasRealData;
	}
	
	private class LoadTask extends UserTask<Void, Void, List<MyRecentsItem>> {
		
		@Override
		protected List<MyRecentsItem> doInBackground(Void... params) {
			Dao<MyRecentsItem, ?> savedItemDao = MainApp.dbHelper.getDao(MyRecentsItem.class);
			List<MyRecentsItem> result = null;
			try {
				QueryBuilder<MyRecentsItem, ?> builder = savedItemDao.queryBuilder();
				Where<MyRecentsItem, ?> where = builder.where();
				where.eq("user_id", Settings.INSTANCE.getUid());
				// Orders by descending time; a SQLException leaves result null.
				builder.orderBy("time", false);
				result = savedItemDao.query(builder.prepare());
			} catch (SQLException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<MyRecentsItem> result) {
			// A failed query shows as four placeholders, and hasRealData stays false.
			if (result == null) {
				result = new ArrayList<MyRecentsItem>();
			}
			data = result;
			mHasRealData = data.size() > 0;
			//call get view to generate views in adapter
			notifyDataSetChanged();
			// Clearing the reference keeps the next reload from cancelling a task that has already
			// finished.
			loadTask = null;
		}
	}


}
