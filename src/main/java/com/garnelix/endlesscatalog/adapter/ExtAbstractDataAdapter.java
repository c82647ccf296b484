package com.garnelix.endlesscatalog.adapter;

import android.content.Context;

import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.util.Collection;

/**
 * Performs load data in background and exposes method to process data on the main thread 
 *
 * @param <D> data item type
 * @param <I> item view type
 */
public abstract class ExtAbstractDataAdapter<D, I extends TemplateItemView<D>> extends AbstractDataAdapter<D, I> {
	
	private static final String LOG_TAG = ExtAbstractDataAdapter.class.getSimpleName();
	
	public ExtAbstractDataAdapter(final Context context) {
		super(context);
	}
	
	@Override
	final protected void loadData(final int from) {
		LoadTask loadTask = new LoadTask();
		loadTask.execute();
	}
	
	protected abstract Collection<D> performLoadData() throws Exception;
	
	/**
	 * Runs on the main thread. A null result adds no pages but still notifies.
	 */
	protected void process(Collection<D> result) {
		processDataByColumns(result);
		notifyDataSetChanged();
	};
	
	private class LoadTask extends UserTask<Void, Void, Collection<D>> {
		
		@Override
		protected Collection<D> doInBackground(Void... params) {
			Collection<D> result = null;
			try {
				// Any exception yields null, which process() treats as no data.
				result = performLoadData();
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Collection<D> result) {
			process(result);
		}
	}
}
