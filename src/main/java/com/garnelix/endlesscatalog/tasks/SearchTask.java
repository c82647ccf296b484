/*
 * Runs one Filter through the search service and returns the parsed Results tagged with that
 * filter. Any other argument count, or any exception, yields null.
 */
package com.garnelix.endlesscatalog.tasks;

import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.parser.SearchResultsParser;
import com.garnelix.endlesscatalog.service.Filter;
import com.garnelix.endlesscatalog.service.TheFindService;

import org.json.JSONObject;

public class SearchTask extends UserTask<Filter, Void, Results> {

	private static final Integer MIN_IMAGE_SIZE = 250;

	@Override
	protected Results doInBackground(Filter... params) {
		try {
			SearchResultsParser parser = new SearchResultsParser();
			JSONObject data = null;
			if (params.length != 1) {
				return null;
			}
			
			Filter filter = params[0];
			// The caller's own filter object is changed, so it keeps the 250 minimum afterwards.
			filter.setMinImageSize(MIN_IMAGE_SIZE);
			data = TheFindService.INSTANCE.search(filter);
			
			Results results = parser.parseData(data);
			results.filter = filter;
			
			return results;
		} catch (Exception e) {
		}
		return null;
	}
}
