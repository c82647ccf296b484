/*
 * Gets its data from a DataSupplier instead of loading directly. The supplier signals through
 * dataHandler, which fetches the data and passes it to processData, so a subclass must assign a
 * dataSupplier wired to dataHandler.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garnelix.endlesscatalog.db.DataSupplier;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.util.List;

public abstract class AbstractDataSupplierAdapter<TData, TItemView extends TemplateItemView<TData>, TDataSupplier extends DataSupplier<TData>> extends
		AbstractDataAdapter<TData, TItemView> {
	
	
	protected TDataSupplier dataSupplier;
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so processData runs on
	 * that thread.
	 */
	protected Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				//data supplier has data ready
				case DataSupplier.DATA_LOADED_CMD:
					List<TData> data = dataSupplier.getData();
					processData(data);
					break;
			}
		};
	};	

	public AbstractDataSupplierAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Receives the supplier's data each time DATA_LOADED_CMD arrives.
	 */
	protected abstract void processData(List<TData> result);
	
}
