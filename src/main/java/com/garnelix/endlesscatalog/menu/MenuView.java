/*
 * Wraps a ListView inflated from a layout, together with a registry of item views keyed by their
 * id. The constructor inflates the list, sets this object as its item-click listener, and then
 * gives the list the supplied menu id. Item clicks are passed on to whatever listener was stored
 * with setOnItemClickListener. onShow and onHide pass visibility on to the rows currently attached
 * to the list, so only rows the list has laid out receive them.
 */
package com.garnelix.endlesscatalog.menu;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnelix.endlesscatalog.R;

import java.util.ArrayList;

public class MenuView implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ListView listView;
	private SparseArray<MenuItemView> allMenuItems = new SparseArray<MenuItemView>();
	private Context context;
	private CustomListAdapter listAdapter;
	
	public MenuView(Context context, int menuId) {
		this.context = context;
		listAdapter = new CustomListAdapter(context);
		// inflateView must run before setListeners and setId, because both use listView, which
		// stays null until inflation.
		inflateView();
		setListeners();
		listView.setId(menuId);
	}
	
	public ListView getOptionList(){
		return this.listView;
	}
	public CustomListAdapter getOptionListAdapter(){
		return listAdapter;
	}	

	public void setOptionListContent(ArrayList<CustomListAdapter.ListItemData> listData){		
		// Loads the data into the adapter first and then attaches the adapter to the list, so the
		// list starts from the loaded rows.
		listAdapter.loadElements(listData);
		listView.setAdapter(listAdapter);
	}
	
	/**
	 * Replaces this object as the list's click listener, so a listener stored by
	 * setOnItemClickListener is no longer called after this.
	 */
	public void setOptionListOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	private void inflateView() {
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater)context.getSystemService(infService);
		listView = (ListView) li.inflate(R.layout.menu_view, null, false);

		// A cache color hint of 0 is transparent, so the list draws over whatever background is
		// behind it while scrolling.
		listView.setCacheColorHint(0);

		listView.setTextFilterEnabled(true);

	}
	
	private void setListeners() {
		listView.setOnItemClickListener(this);
	}	
	
	public void addItem(MenuItemView menuItemView) {
		// Keyed by the view's id, so adding a second item with the same id replaces the first one.
		allMenuItems.put(menuItemView.getId(), menuItemView);
	}

	public SparseArray<MenuItemView> getAllMenuItems() {
		return allMenuItems;
	}
	
	public MenuItemView getMenuItemById(int id) {
		return allMenuItems.get(id);
	}
	
	public MenuItemView getItem(int index) {
		// The index counts children currently attached to the list, not adapter positions, so a
		// row that is off screen gives null.
		return (MenuItemView)getOptionList().getChildAt(index);
	}
	
	public void setListAdapter(ListAdapter adapter) {
		getOptionList().setAdapter(adapter);
	}

	public int getIndex(MenuItemView item) {
		return getOptionList().indexOfChild(item);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no listener stored, the click is ignored.
		if (this.itemClickListener != null) this.itemClickListener.onItemClick(parent, view, position, id);
	}
	
	private AdapterView.OnItemClickListener itemClickListener;
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
	}

	public void onShow() {
		ListView list = getOptionList();
		// The child count is taken once, before the loop, and each child is cast to MenuItemView.
		int len = list.getChildCount();
		for (int i = 0; i < len; i++) {
			((MenuItemView)list.getChildAt(i)).onShow();
		}
	}

	public void onHide() {
		ListView list = getOptionList();
		int len = list.getChildCount();
		for (int i = 0; i < len; i++) {
			((MenuItemView)list.getChildAt(i)).onHide();
		}
	}	
}
