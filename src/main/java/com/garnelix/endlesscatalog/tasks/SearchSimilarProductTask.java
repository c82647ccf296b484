/*
 * Looks up products similar to a query and key through the shared search service, then posts the
 * parsed Results to the given Handler as a SEARCH_COMPLETED message. The constructor fixes the
 * query, the key and the item cap, and the background step ignores its arguments. When the service
 * returns null or anything throws, no message is sent and the exception is only printed.
 */
package com.garnelix.endlesscatalog.tasks;

import android.os.Handler;
import android.os.Message;

import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.parser.AbstractParser;
import com.garnelix.endlesscatalog.service.TheFindService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSimilarProductTask extends UserTask<Void, Void, Void> {
	
	private final Handler handler;
	private String productQuery;
	private long ddkey;
	private SearchSimilarProductResultsParser parser;

	public SearchSimilarProductTask(Handler handler, String productQuery, long ddkey, int maxCount) {
		this.handler = handler;
		this.productQuery = productQuery;
		this.ddkey = ddkey;
		this.parser = new SearchSimilarProductResultsParser(maxCount);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			JSONObject data = TheFindService.INSTANCE.searchSimilarProducts(productQuery, ddkey, 8);
			if (data != null) {
				Results results = parser.parseData(data);
				// obtainMessage stores the results as the message object, so the handler has to
				// cast msg.obj back to Results.
				Message message= handler.obtainMessage(TaskActions.SEARCH_COMPLETED, results);
				handler.sendMessage(message);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public class SearchSimilarProductResultsParser extends AbstractParser<Results> {

		/**
		 * The default of 8 is always replaced by the constructor argument.
		 */
		private int maxSimilarCount = 8;

		public SearchSimilarProductResultsParser(int maxCount) {
			this.maxSimilarCount  = maxCount;
		}
		
		@Override
		public Results parseData(JSONObject obj) throws Exception {
			getObjectByPath(obj, new String[]{"data", "searchobj", "response"});
			
			Results results = new Results();
			
			JSONObject dataTag = getObjectByPath(obj, new String[]{"data", "searchobj", "items"});
			results.items = new ArrayList<Product>();
			
			// The total sits under "itemslist" while the products sit under "searchobj". It is
			// read from the key "0" and is left unset when the path is missing.
			JSONObject totalTag = getObjectByPath(obj, new String[]{"data", "itemslist", "bestmatches", "total"});
			if (totalTag != null) {
				results.totalCount = totalTag.optInt("0");
			}
			
			if (dataTag != null) {
				// "bestmatches" wins, and "normal" is read only when bestmatches is missing, not
				// when it is empty. With a cap of 5, twelve items keep the first five and three
				// items keep all three.
				JSONArray items = getJSONArray(dataTag, "bestmatches");
				if (items != null) {
					List<Product> list = readItems(items);
					for (int i = 0 ; i < maxSimilarCount && i < list.size(); ++i){
						results.items.add(list.get(i));
					}
				}
				else {
					items = getJSONArray(dataTag, "normal");
					if (items != null) {
						List<Product> list = readItems(items);
						for (int i = 0 ; i < maxSimilarCount && i < list.size(); ++i){
							results.items.add(list.get(i));
						}
					}
				}
			}
			
			return results;
		}

		private List<Product> readItems(JSONArray items) throws JSONException {
			List<Product> itemsData = new ArrayList<Product>();
			
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					// getJSONObject throws for a non-object entry, which aborts parseData and so
					// the whole search.
					JSONObject itemData = items.getJSONObject(i);
					Product item = readItem(itemData);
					itemsData.add(item);
				}
				
				return itemsData;
			}
			return itemsData;
		}
	}
}
