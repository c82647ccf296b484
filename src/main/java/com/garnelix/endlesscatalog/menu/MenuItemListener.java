/*
 * Callback told which item was tapped in which menu of a MenuSystem.
 */
package com.garnelix.endlesscatalog.menu;

public interface MenuItemListener {
	
	public void onItemClick(MenuView parent, MenuItemView item);
}
