package com.garnelix.endlesscatalog.menu;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Lists the menu's MenuItemViews in key order. Each row is the MenuItemView itself, so list
 * children can be cast back to it.
 */
public class MenuAdapter extends BaseAdapter {

	private final SparseArray<MenuItemView> items;

	public MenuAdapter(SparseArray<MenuItemView> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItemView getItem(int position) {
		return items.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return items.keyAt(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.valueAt(position);
	}
}
