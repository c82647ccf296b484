/*
 * Shows saved items in pages of the single mysaved_col template, fed by a MyCatalogDataSupplier
 * that reports to dataHandler. Each delivered list rebuilds every page. Items fill pages up to the
 * template's item-view count, and a shorter last page takes the rest. onFinishProcessData then
 * adds a welcome stub when nothing is saved, or empty pages to reach four. getView fills the
 * stub's welcome text.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.db.MyCatalogDataSupplier;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.views.MyCatalogSavedItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Data adapter for saved items list in mycatalog
 * 
 *
 */
public class MySavedItemsAdapter extends MyCatalogAdapter<MySavedItem, MyCatalogSavedItemView, MyCatalogDataSupplier> {

	private static final String TAG = MySavedItemsAdapter.class.getSimpleName();

    /**
     * Hides the inherited listener. This one sends DELETE_MYSAVED_ITEM_CMD and acts only in edit
     * mode; bindData attaches this one.
     */
    private View.OnClickListener mOnClickListenerDelete = new View.OnClickListener() {
        public void onClick(View v) {
        	MySavedItem myItem = (MySavedItem) v.getTag();
			if (myItem != null && getEditMode()) {
				MainActivity activity = (MainActivity) context;
				MainActivity.UIHandler handler = activity.getUiHandler();
				if (handler != null) {
					Message msg = handler.obtainMessage(MainActivity.DELETE_MYSAVED_ITEM_CMD, myItem);
					msg.sendToTarget();
				}
			}
        }
    };

	public MySavedItemsAdapter(Context context) {
		super(context);
		// By this point dataHandler and the layouts from collectLayouts already exist, so the
		// supplier can be given the handler.
		dataSupplier = new MyCatalogDataSupplier(getContext(), this.dataHandler);
	}
	
	@Override
	protected void collectLayouts() {
		this.addLayout(R.layout.mysaved_col);
	}
	
	@Override
	protected void loadData(int from) {
		// The supplier's messages drive loading, so a request for a missing page only logs.
		if (cache.isEmpty()) {			
			Log.i(TAG, "cache is empty. reloading data");
		}
	}
	
	@Override
	protected void processData(List<MySavedItem> result) {
		if (result != null) {
			this.clear();
			int pos = 0;
			List<MySavedItem> data = new ArrayList<MySavedItem>();
			// With one registered template, findTemplateIdByPos returns mysaved_col for every pos.
			// For example, a template of 3 item views with 7 items gives pages of 3, 3 and 1, and
			// one empty page then pads the total to four.
			int pageItemsCount = this.findTemplateItemsCountByPos(pos);

			// Locks the supplier's list while iterating, which only excludes code that also
			// synchronizes on it.
			synchronized (result) {
				for (MySavedItem item : result) {
					this.mHasRealData = true;
					data.add(item);				
					if (data.size() == pageItemsCount) {
						this.addColumnData(pos, this.findTemplateIdByPos(pos), data);
						pos++;
						pageItemsCount = this.findTemplateItemsCountByPos(pos);
						Log.i(TAG, String.format("processData. pageItemsCount=%d", pageItemsCount));
						data = new ArrayList<MySavedItem>();
					}
				}
			}

			if (data.size() > 0) {
				this.addColumnData(pos, this.findTemplateIdByPos(pos), data);
				pos++;
				pageItemsCount = this.findTemplateItemsCountByPos(pos);
				Log.i(TAG, String.format("processData. pageItemsCount=%d", pageItemsCount));
			}
			
			// pos is the next free page index, so padding follows the data pages.
			this.onFinishProcessData(pos);

			Log.i(TAG, String.format("call notifyDataSetChanged. cache size=%d", cache.size()));
			notifyDataSetChanged();
		}
	}
	
	private void onFinishProcessData(final int pos) {
		int currentPos = pos;
		if (cache.size() == 0) {
			//no saved items: show the stub page
			List<MySavedItem> data = new ArrayList<MySavedItem>();
			// The stub page has no items to bind; its layout carries the welcome text instead.
			addColumnData(currentPos, R.layout.mysaved_stub_col, data);
			currentPos++;
		} else if (cache.size() < 4) {
			//fill up to 4 pages with empty ones
			int pagesToAdd = 4 - cache.size();
			for (int i = 0; i < pagesToAdd; i++) {
				List<MySavedItem> data = new ArrayList<MySavedItem>();
				addColumnData(currentPos, findTemplateIdByPos(currentPos), data);
				currentPos++;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Passing null makes the base class inflate a new page on every call.
		View v = super.getView(position, null, parent);
		if (v != null && v.getId() == R.id.mysaved_stub_col) {
			final TextView welcomeText = (TextView) v.findViewById(R.id.mycatalog_welcome_text);
			if (welcomeText.getText() == null || welcomeText.getText().length() == 0) {
				Spanned htmlText = Html.fromHtml(getContext().getResources().getString(R.string.mycatalog_welcome_text), new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						Drawable d = null;
						if (source.equals("plus_icon_16.png")) {
							d = getContext().getResources().getDrawable(R.drawable.plus_icon_16);
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						}
						return d;
					}
				}, null);
				welcomeText.setText(htmlText);
			}
		}		
		return v;
	}

	@Override
	protected void bindData(MyCatalogSavedItemView itemView, MySavedItem data) {
		itemView.setData(data);
		// Edit mode is copied at bind time, so a change shows only when the page is rebuilt.
		itemView.setEditMode(this.getEditMode());
		itemView.getDeleteBtn().setOnClickListener(this.mOnClickListenerDelete);
	}

	@Override
	protected MyCatalogSavedItemView createItemView() {
		return new MyCatalogSavedItemView(context);
	}
	
}
