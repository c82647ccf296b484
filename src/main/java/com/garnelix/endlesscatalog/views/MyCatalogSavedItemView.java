/*
 * A MyCatalogItemView bound to MySavedItem. Its only code is two constructors that pass their
 * arguments to the superclass.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.util.AttributeSet;

import com.garnelix.endlesscatalog.model.MySavedItem;

public class MyCatalogSavedItemView extends MyCatalogItemView<MySavedItem> {
	
	
	public MyCatalogSavedItemView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public MyCatalogSavedItemView(Context ctx) {
		super(ctx);
	}
}
