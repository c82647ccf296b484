/*
 * Sort orders whose toString returns a localized title read from string resources.
 */
package com.garnelix.endlesscatalog.model;

import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;

public enum SortType {
	CATEGORY, LATEST, ALPHA;

	/**
	 * These titles are read once, when the class is initialized, so MainApp.app must be set before
	 * SortType is first used, and the titles stay fixed afterwards.
	 */
	private static final String CATEGORY_TITLE = MainApp.app.getResources().getString(R.string.sort_type_category);
	private static final String LATEST_TITLE = MainApp.app.getResources().getString(R.string.sort_type_latest);
	private static final String ALPHA_TITLE = MainApp.app.getResources().getString(R.string.sort_type_alpha);

	@Override
	public String toString() {
		String result;

		switch (this) {
		case CATEGORY:
			result = CATEGORY_TITLE;
			break;
		case LATEST:
			result = LATEST_TITLE;
			break;
		case ALPHA:
			result = ALPHA_TITLE;
			break;
		default:
			// Reached only if a constant has no case above; it then falls back to the constant's
			// name.
			result = super.toString();
		}
		return result;
	}
}
