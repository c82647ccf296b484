/*
 * Host callbacks from MenuSystem: a leaf item was tapped, or the displayed menu changed, where
 * oldMenu can be null.
 */
package com.garnelix.endlesscatalog.menu;

public interface MenuSystemActionInterface {
	public void processOnOptionListItemClick(MenuView menuView, MenuItemView item);
	public void menuViewChanged(MenuView newMenu, MenuView oldMenu);
}
