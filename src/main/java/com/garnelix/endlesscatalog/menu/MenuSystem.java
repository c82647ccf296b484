/*
 * Drives a drill-down menu of OntologyNode items inside a ViewAnimator. A stack holds the visited
 * menus, with the root at the bottom and the shown menu on top. allMenus caches every inflated
 * menu, so a submenu is built from the database only on its first visit. Tapping an item with
 * children slides left into its menu. Tapping a leaf notifies the current menu, the item listener
 * (this object by default, which toggles the check while sections are being added) and the host
 * interface. goBack pops with a right slide, and the save helpers scan every cached menu for
 * checked items.
 */
package com.garnelix.endlesscatalog.menu;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.OntologyNode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class MenuSystem extends LinearLayout implements MenuItemListener, View.OnClickListener {

	/**
	 * Keyed by each menu's option list view id; setMenu looks it up by the tapped item's id, so a
	 * cached submenu is found when those ids match.
	 */
	private HashMap<Integer, MenuView> allMenus = new HashMap<Integer, MenuView>();
	/**
	 * The bottom entry is the root menu; the top entry is the one displayed.
	 */
	private Stack<MenuView> stack = new Stack<MenuView>();
	private MenuInflater inflater;
	private MenuItemListener itemListener;
	private ViewAnimator animator;
	private AccelerateInterpolator accInterpolator;
	private boolean isAddSections;
	private MenuSystemActionInterface menuSystemActionInterface;

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
			// some times it stays pressed
			if (view != null) {
				view.setPressed(false);
			}
			// The cast requires every row the adapter supplies to be a MenuItemView.
			MenuItemView item = (MenuItemView) view;

			// enter menu
			if (item.hasChilds() && view.isEnabled()) {
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in);
				animation.setInterpolator(accInterpolator);
				animator.setInAnimation(animation);

				animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);
				animation.setInterpolator(accInterpolator);
				animator.setOutAnimation(animation);

				setMenu(item);
			} else {
				// Leaf taps are dropped while no listener is set or no menu is on the stack.
				if (itemListener != null && stack != null && !stack.isEmpty()) {
					MenuView menuView = stack.peek();
					menuView.onItemClick(adapterView, view, index, id);
					itemListener.onItemClick(menuView, item);
					item.setPressed(false);
					menuSystemActionInterface.processOnOptionListItemClick(menuView, item);
				}
			}

		}
	};

	public MenuSystem(Context context, final MenuSystemActionInterface menuSystemActionInterface,
			final ViewAnimator animator, boolean isAddSections) {
		super(context);

		this.isAddSections = isAddSections;
		this.animator = animator;
		inflater = new MenuInflater(getContext());
		this.menuSystemActionInterface = menuSystemActionInterface;
		// A factor of 2 makes slides start slower and finish faster than the default factor of 1.
		accInterpolator = new AccelerateInterpolator(2f);

		setListeners();
	}

	public void setMenuSystemActionInterface(MenuSystemActionInterface menuSystemActionInterface) {
		this.menuSystemActionInterface = menuSystemActionInterface;
	}

	public void setAddSections(boolean isAddSections) {
		this.isAddSections = isAddSections;
	}

	private MenuView inflate(OntologyNode root) {
		return inflater.inflate(this, root);
	}

	public void loadRoot() {
		final Dao<OntologyNode, Integer> dao = MainApp.dbHelper.getDao(OntologyNode.class);

		try {

			// Top-level nodes are those with no parent_id.
			List<OntologyNode> list = dao.queryBuilder().where().isNull("parent_id").query();

			loadRoot(list);
		} catch (SQLException e) {
			// pass
		}
	}

	/**
	 * loads Collection of nodes to current Menu System
	 * 
	 * @param collection
	 */
	public void loadRoot(Collection<OntologyNode> collection) {
		// The animator is emptied first, so the root list becomes its first and shown child; the
		// root gets id 0 because it has no parent node.
		clear();

		final MenuView root = inflater.inflate(this, 0, collection);

		stack.push(root);
	}

	/**
	 * clears all menus from the Menu System
	 */
	private void clear() {
		animator.removeAllViews();
		allMenus = new HashMap<Integer, MenuView>();
		stack = new Stack<MenuView>();
	}

	public void addMenu(final MenuView menu) {

		if (menu != null) {
			try {
				menu.setOptionListOnItemClickListener(mOnItemClickListener);
			} catch (Exception e) {
				// pass
			}

			MenuAdapter menuAdapter = new MenuAdapter(menu.getAllMenuItems());
			menu.getOptionList().setAdapter(menuAdapter);

			// Once added, the list stays in the animator and the map until clear runs, which is
			// what lets setMenu reuse it later.
			allMenus.put(menu.getOptionList().getId(), menu);
			animator.addView(menu.getOptionList());
		}
	}

	public void addItem(final int menuId, final MenuItemView item) {
		// The menu id must already be in allMenus, or this call fails with a NullPointerException.
		allMenus.get(menuId).addItem(item);
	}

	/**
	 * set visible menu equal to selected item
	 * 
	 * @param item
	 */
	public void setMenu(final MenuItemView item) {
		MenuView newMenu = allMenus.get(item.getId());

		// Inflation returns null on a database error, and then the shown menu stays unchanged.
		if (newMenu == null) {
			newMenu = inflate(item.getOntologyNode());
			if (newMenu == null) {
				return;
			}
		}

		MenuView oldMenu = null;

		if (!stack.empty()) {
			oldMenu = stack.peek();
			// Tapping into the menu already on top only re-announces it, so the stack never holds
			// the same menu twice in a row.
			if (oldMenu == newMenu) {
				newMenu.onShow();
				return;
			}

			oldMenu.onHide();
		}

		stack.push(newMenu);
		newMenu.onShow();
		animator.setDisplayedChild(animator.indexOfChild(newMenu.getOptionList()));
		// oldMenu is null when the stack was empty.
		menuSystemActionInterface.menuViewChanged(newMenu, oldMenu);
	}

	/**
	 * set visible previous visited menu
	 */
	public void goBack() {
		goBack(false);
	}

	/**
	 * goes back
	 * 
	 * @param toRoot
	 *            - if true goes to Root menu
	 */
	public void goBack(boolean toRoot) {
		goBack(toRoot, false);
	}

	public boolean isRoot() {
		// True only when exactly the root remains.
		return (stack != null) && (!stack.isEmpty()) && (stack.size() == 1);
	}

	/**
	 * goes back
	 * 
	 * @param toRoot
	 *            - if true goes to Root menu
	 * @param disableSlideAnimation
	 *            - if true switches menus without slide animation
	 */
	public void goBack(boolean toRoot, boolean disableSlideAnimation) {
		MenuView lastHiddenView = null;
		synchronized (stack) {
			if (!toRoot) {
				if (!stack.empty()) {
					lastHiddenView = stack.pop();
					lastHiddenView.onHide();
				}
			} else {
				// Pops until only the root is left. Example: with [root, A, B], B and then A are
				// popped, so lastHiddenView is A and the host hears menuViewChanged(root, A).
				while (!stack.isEmpty() && stack.peek() != stack.get(0) && stack.size() > 1) {
					lastHiddenView = stack.pop();
					lastHiddenView.onHide();
				}
			}
		}

		// If the pop emptied the stack, the displayed list is left untouched and no listener is
		// called.
		if (!stack.empty()) {
			if (disableSlideAnimation) {
				animator.setInAnimation(null);
				animator.setOutAnimation(null);
			} else {
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
				animation.setInterpolator(accInterpolator);
				animator.setInAnimation(animation);

				animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);
				animation.setInterpolator(accInterpolator);
				animator.setOutAnimation(animation);
			}

			MenuView newMenuView = stack.peek();
			// lastHiddenView is null when nothing was popped, such as toRoot at the root; then
			// only the display is reset, with no onShow and no host call.
			if (lastHiddenView != null) {
				newMenuView.onShow();
				menuSystemActionInterface.menuViewChanged(newMenuView, lastHiddenView);
			}
			animator.setDisplayedChild(animator.indexOfChild(newMenuView.getOptionList()));
		}
	}

	public MenuView getCurrentMenu() {
		// Stack.peek throws EmptyStackException when no menu is loaded.
		return stack.peek();
	}

	public MenuView getMenuById(int id) {
		return allMenus.get(id);
	}

	public void setItemListener(final MenuItemListener listener) {
		this.itemListener = listener;
	}

	// **********************************************************************************************
	// private
	// **********************************************************************************************

	private void setListeners() {
		setItemListener(this);
	}

	// **********************************************************************************************
	// implemented listeners
	// **********************************************************************************************

	@Override
	public void onClick(View view) {
		// some times it stays pressed
		view.setPressed(false);
	}

	@Override
	public void onItemClick(MenuView parent, MenuItemView item) {
		// Checks toggle only in section-adding mode; otherwise the tap is passed on unchanged.
		if (isAddSections) item.toggleCheckStatus();
	}

	public void setDefaultSubtitle(int menuItemId, int subtitleMenuItemId) {
		MenuItemView item = null;
		MenuItemView subtitleItem = null;
		// The two items may sit in different menus. The search stops once both have been seen and
		// copies the second item's title onto the first. Map order is unspecified, so if an id
		// appears in several menus, which one is used is not fixed.
		for (Object key : allMenus.keySet()) {
			MenuView menuView = allMenus.get(key);
			MenuItemView item1 = menuView.getMenuItemById(menuItemId);
			MenuItemView item2 = menuView.getMenuItemById(subtitleMenuItemId);
			if (item1 != null) {
				item = item1;
			}
			if (item2 != null) {
				subtitleItem = item2;
			}
			if ((item != null) && (subtitleItem != null)) {
				item.setTitle(subtitleItem.getTitle());
				break;
			}
		}
	}

	/**
	 * get MenuItemView by id, looking in the current menu first
	 * 
	 * @param menuItemId
	 */
	public MenuItemView getMenuItemById(int menuItemId) {
		MenuItemView item = null;
		// The current menu is searched first, then every cached menu in map order; the result is
		// null when no menu has the id.
		if ((stack != null) && (!stack.isEmpty())) {
			MenuView menuView = stack.peek();
			item = menuView.getMenuItemById(menuItemId);
			if (item != null) {
				return item;
			}
		}
		for (Object key : allMenus.keySet()) {
			MenuView menuView = allMenus.get(key);
			item = menuView.getMenuItemById(menuItemId);
			if (item != null) {
				break;
			}
		}
		return item;
	}

	public List<OntologyNode> getItemsForSave() {
		// Only menus inflated so far are scanned, so children of submenus never visited do not
		// appear.
		List<OntologyNode> nodes = new ArrayList<OntologyNode>();
		for (Object key : allMenus.keySet()) {
			MenuView menuView = allMenus.get(key);
			SparseArray<MenuItemView> items = menuView.getAllMenuItems();
			for (int i = 0; i < items.size(); i++) {
				MenuItemView item = items.valueAt(i);
				if (item.isChecked()) {
					nodes.add(item.getOntologyNode());
				}
			}
		}
		return nodes;
	}

	public void uncheckCheckedItems() {
		for (Object key : allMenus.keySet()) {
			MenuView menuView = allMenus.get(key);
			SparseArray<MenuItemView> items = menuView.getAllMenuItems();
			for (int i = 0; i < items.size(); i++) {
				MenuItemView item = items.valueAt(i);
				if (item.isChecked()) {
					// Unchecking goes through toggle so the checkmark image is hidden too.
					item.toggleCheckStatus();
				}
			}
		}
	}

}
