/*
 * Declares a callback through which an object fills in a toolbar using a ToolbarHelper.
 */
package com.garnelix.endlesscatalog.views;

public interface IToolbarDataProvider {
  void updateToolbar(ToolbarHelper helper);
}
