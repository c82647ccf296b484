/*
 * Groups small UserTask subclasses, each of which runs one MyCatalogUtil call off the UI thread
 * for the recents and saved lists. Each task passes its Handler on, so the utility does any
 * reporting back. Each task uses only params[0], so extra arguments are ignored and empty params
 * throw ArrayIndexOutOfBoundsException.
 */
package com.garnelix.endlesscatalog.tasks;

import android.os.Handler;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.model.ModelUtils;
import com.garnelix.endlesscatalog.model.MyRecentsItem;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.utils.MyCatalogUtil;
import com.garnelix.endlesscatalog.views.holder.ProductDetailsViewHolder;

import java.util.List;

public class MyCatalogTask {
	/**
	 * Adds the shown item to the recents list, with the MyCatalogUtil call chosen by the runtime
	 * type of the wrapped data.
	 */
	public static class MyRecentAddAndUpdate extends UserTask<MainActivity.DataWrapper, Void, Void> {
		private Handler handler;

		public MyRecentAddAndUpdate(Handler handler) {
			this.handler = handler;
		}

		@Override
		protected Void doInBackground(MainActivity.DataWrapper... params) {
			MainActivity.DataWrapper dw = params[0];
			Object data = dw.data;
			// A root item is first replaced by its loaded data, which then goes through the type
			// checks below like any other value.
			if (data instanceof RootItem) {
				data = ModelUtils.loadRootItemData((RootItem)data);
			} 
			
			if (data instanceof OntologyNode) {
				MyCatalogUtil.myrecentAddOntology((OntologyNode)data, handler);
			} else if (data instanceof ProductDetailsViewHolder.ProductDetailsDataWrapper) {
				ProductDetailsViewHolder.ProductDetailsDataWrapper pddw = (ProductDetailsViewHolder.ProductDetailsDataWrapper) data;
				MyCatalogUtil.myrecentAddProduct(pddw.product, handler);
			} else if (data instanceof StoreCatalog) {
				MyCatalogUtil.myrecentAddCatalog((StoreCatalog)data, handler);
			}
			return null;
		}
		
	}
	
	/**
	 * Removes one recents entry.
	 */
	public static class MyRecentDelete extends UserTask<MyRecentsItem, Void, Void> {
		private Handler handler;

		public MyRecentDelete(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		protected Void doInBackground(MyRecentsItem... params) {
			MyCatalogUtil.myrecentDelete(params[0], handler);
			return null;
		}
	}
	
	/**
	 * Saves a whole list of store catalogs in one call.
	 */
	public static class MySavedAddCatalogList extends UserTask<List<StoreCatalog>, Void, Void> {
		private Handler handler;

		public MySavedAddCatalogList(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		protected Void doInBackground( List<StoreCatalog>... params) {
			MyCatalogUtil.mysavedAddCatalogList(params[0], handler);
			return null;
		}
	}
	
	/**
	 * Saves one product.
	 */
	public static class MySavedAddProduct extends UserTask<Product, Void, Void> {
		private Handler handler;

		public MySavedAddProduct(Handler handler) {
			this.handler = handler; 
		}

		@Override
		protected Void doInBackground( Product... params) {
			MyCatalogUtil.mysavedAddProduct(params[0], handler);
			return null;
		}
	}
	
	/**
	 * Saves a list of ontology nodes in one call.
	 */
	public static class MySavedAddOntologies extends UserTask<List<OntologyNode>, Void, Void> {
		private Handler handler;

		public MySavedAddOntologies(Handler handler) {
			this.handler = handler;
		}

		@Override
		protected Void doInBackground( List<OntologyNode>... params) {
			MyCatalogUtil.mysavedAddOntologyList(params[0], handler);
			return null;
		}
	}
	
	/**
	 * Removes one saved entry.
	 */
	public static class MySavedDelete extends UserTask<MySavedItem, Void, Void> {
		private Handler handler;

		public MySavedDelete(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		protected Void doInBackground(MySavedItem... params) {
			MyCatalogUtil.mysavedDelete(params[0], handler);
			return null;
		}
	}
}
