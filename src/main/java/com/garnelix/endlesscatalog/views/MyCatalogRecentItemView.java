/*
 * A MyCatalogItemView bound to MyRecentsItem. Its only code is two constructors that pass their
 * arguments to the superclass.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.util.AttributeSet;

import com.garnelix.endlesscatalog.model.MyRecentsItem;

public class MyCatalogRecentItemView extends MyCatalogItemView<MyRecentsItem> {
	
	public MyCatalogRecentItemView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
	}

	public MyCatalogRecentItemView(Context ctx) {
		super(ctx);
	}
	
	
	
}
