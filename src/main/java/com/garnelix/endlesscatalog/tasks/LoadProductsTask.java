/*
 * Builds a Results object from lists of product ids. A request for exactly one id first tries the
 * local database by ddkey and returns that product if one row matches. Otherwise each id list is
 * sent to TheFindService and the parsed products are appended. An exception stops collecting but
 * keeps what was gathered, and totalCount is the number of items returned.
 */
package com.garnelix.endlesscatalog.tasks;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.parser.SearchProductResultsParser;
import com.garnelix.endlesscatalog.service.TheFindService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoadProductsTask extends UserTask<List<String> , Void, Results> {
	private SearchProductResultsParser parser = new SearchProductResultsParser(); 
	@Override
	protected Results doInBackground(List<String>... params) {
		Results results = new Results();
		results.items = new ArrayList<Product>();
		try {
			// Only the case of one list holding one id takes the local path. Every other case
			// always goes to the network.
			if (params.length == 1 && params[0].size() == 1) {
				// a single id may refer to a locally saved product
				Product savedProduct = loadSavedProduct(params[0].get(0));
				if (savedProduct != null) {
					results.items.add(savedProduct);
					return results;
				}
			}
			for (List<String> ids : params) {
				JSONObject data = TheFindService.INSTANCE.searchProduct(ids);
				results.items.addAll(parser.parseData(data).values());
			}
		} catch (Exception ex) {
		}
		results.totalCount = results.items.size();
		return results;
	}

	private Product loadSavedProduct(String ddkeyString) throws SQLException {
		// A non-numeric id leaves 0, so "abc" or "-5" skips the database and goes to the search.
		long ddkey = 0;
		try {
			ddkey = Long.valueOf(ddkeyString);
		} catch (NumberFormatException e) {
		}
		if (ddkey > 0) {
			Dao<Product, Integer> productDao = MainApp.dbHelper.getDao(Product.class);
			List<Product> productList = productDao.queryForEq("ddkey", ddkey);
			// Zero or several matching rows return null, which falls through to the network
			// search.
			if (productList.size() == 1) {
				return productList.get(0);
			}
		}
		return null;
	}
}
