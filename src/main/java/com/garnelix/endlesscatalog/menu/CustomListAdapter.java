/*
 * Feeds a ListView with rows built from ListItemData, showing a title, a subtitle and an arrow
 * that is visible only when the item has children. getView reuses recycled rows through the Tag
 * holder stored on each view. The Context is held only softly, and getView takes it again from the
 * recycled row or the parent once it has been cleared. loadElements swaps in the caller's list and
 * clearElements empties the current list in place; both refresh the attached views.
 */
package com.garnelix.endlesscatalog.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter{

	public class ListItemData {
		public int itemId;
		public String title;
		public String subtitle;
		public Object obj;
		public boolean hasChild;
	}
	
	private ArrayList<ListItemData> elements;
	/**
	 * Soft so that the adapter alone does not keep the Context alive.
	 */
	private SoftReference<Context> context;
	
	public CustomListAdapter(Context context, ArrayList<ListItemData> dataList) {
		this.context = new SoftReference<Context>(context);
		// The given list is stored, not copied, so later changes by the caller show up on the next
		// refresh.
		this.elements = dataList;
	}
	
	public CustomListAdapter(Context context) {
		this.context = new SoftReference<Context>(context);
		this.elements = new ArrayList<ListItemData>();
	}
	
	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they do not stay the same across loadElements.
		return position;
	}

	public void loadElements(ArrayList<ListItemData> contentList) {
		this.elements = contentList;
		notifyDataSetChanged();
	}
	
	public void clearElements() {
		elements.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * View holder cached with setTag so findViewById runs only when a row is first inflated;
	 * itemData lets click handlers read the bound item.
	 */
	public static class Tag {
		public ListItemData itemData;
		TextView title;
		TextView subtitle;
		ImageView hasChildImage;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (context == null || context.get() == null) {
			if(convertView != null)
				context = new SoftReference<Context>(convertView.getContext());
			else if(parent != null)
				context = new SoftReference<Context>(parent.getContext());
		}
		
		if(context == null)
			return null;
		
		ListItemData itemData = elements.get(position);
		Tag tag = null; 

		if (convertView == null) {
			// Inflated without a parent, the row gets no layout params, so full-width,
			// wrap-content ones are added next.
			convertView = LayoutInflater.from(context.get()).inflate(R.layout.menu_list_item_view, null);
			if (convertView.getLayoutParams() == null) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(params);
			}
			tag = new Tag();
			tag.title = (TextView) convertView.findViewById(R.id.title);
			tag.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			tag.hasChildImage = (ImageView) convertView.findViewById(R.id.hasChildImageView);
			convertView.setTag(tag);
		} else {
			tag = (Tag) convertView.getTag();
		}

		tag.title.setText(itemData.title);
		tag.subtitle.setText(itemData.subtitle);
		if(itemData.hasChild)
			tag.hasChildImage.setVisibility(ImageView.VISIBLE);
		else
			tag.hasChildImage.setVisibility(ImageView.GONE);
		
		tag.itemData = itemData;
		
		return convertView;
	}
	
}
