/*
 * Reports each category currently selected in Settings as a menu event with the checked label.
 */
package com.garnelix.endlesscatalog.analitics;

import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.Category;

import java.util.Collection;

/**
 * Helper class
 *
 */
public class GAHelper {
	/**
	 * track current selected categories
	 */
	public static final void trackSelectedCategories() {
		Collection<Category> selectedCategoriees = Settings.INSTANCE.getSelectedCategories();
		for (Category category : selectedCategoriees) {
			// Uses getInstance, so getAnalitics must have run first; the category tag becomes the
			// event action.
			Analitics.getInstance().trackEvent(GAData.EVENT_CATEGORY_MENU, category.getTag(), GAData.EVENT_LABEL_CHECKED);
		}
	}
}
