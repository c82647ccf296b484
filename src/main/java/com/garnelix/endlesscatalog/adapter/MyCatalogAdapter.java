/*
 * Adds edit mode, a delete click handler and a real-data flag to supplier-driven adapters. A
 * delete tap posts the clicked view's tag as MYCATALOG_DELETE_ITEM to the MainActivity UI handler,
 * so the context must be a MainActivity.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.view.View;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.db.DataSupplier;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

public abstract class MyCatalogAdapter<TData, TItemView extends TemplateItemView<TData>, TDataSupplier extends DataSupplier<TData>>
		extends AbstractDataSupplierAdapter<TData, TItemView, TDataSupplier> {

	public static final String TAG = MyCatalogAdapter.class.getSimpleName();

	/**
	 * A subclass sets this once processed data holds a real item; reload and clear reset it.
	 */
	protected boolean mHasRealData = false;

	private boolean mEditMode = false;

	protected View.OnClickListener mOnClickListenerDelete = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			TData myItem = (TData) v.getTag();
			if (myItem != null) {
				// The context must be a MainActivity. MYCATALOG_DELETE_ITEM carries the item as obj.
				MainActivity.UIHandler handler = ((MainActivity) context).getUiHandler();
				if (handler != null) {
					handler.obtainMessage(MainActivity.MYCATALOG_DELETE_ITEM, myItem).sendToTarget();
				}
			}
		}
	};
	
	public MyCatalogAdapter(final Context context) {
		super(context);
	}

	public boolean getEditMode() {
		return mEditMode;
	}
	
	public boolean setEditMode(boolean new_mode) {
		// The XOR is true only on an actual change, and only then does onEditModeChanged run. For
		// example, false to true returns true, while true to true returns false.
		boolean ret = mEditMode ^ new_mode;
		mEditMode = new_mode;
		if (ret)
			onEditModeChanged();
		return ret;
	}
	
	protected void onEditModeChanged() {
		
	}

	/**
	 * Returns the item-view count of the template that findTemplateIdByPos cycles to for pos.
	 */
	protected int findTemplateItemsCountByPos(final int pos) {
		return getTemplateItemsCountById(findTemplateIdByPos(pos));
	}

	public void reload() {
		if (dataSupplier != null) {
			mHasRealData = false;
			// The reloaded data arrives later through dataHandler and processData, not from this
			// call.
			dataSupplier.asyncReload();
		}
	}

	@Override
	protected void clear() {
		super.clear();
		mHasRealData = false;
	}

	public boolean hasRealData() {
		return mHasRealData;
	}
	
	public void dummy() {
		notifyDataSetChanged();
	}

}
