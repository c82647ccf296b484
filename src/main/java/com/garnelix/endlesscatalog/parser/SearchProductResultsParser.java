/*
 * Collects the products under "data.item" into a map keyed by product ddkey, and yields an empty
 * map whenever the response is null, unsuccessful or has no items.
 */
package com.garnelix.endlesscatalog.parser;

import com.garnelix.endlesscatalog.model.Product;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchProductResultsParser extends AbstractParser<Map<Long, Product>> {
	private static final String TAG = SearchProductResultsParser.class.getSimpleName();

	@Override
	public Map<Long, Product> parseData(JSONObject jObject) throws Exception {

		Map<Long, Product> items = new HashMap<Long, Product>();
		JSONObject searchobj = jObject != null ? jObject.optJSONObject("data") : null;
		if (searchobj != null) {
			// optBoolean is true only for boolean true or the string "true" in any case, so a
			// success value of "1" here gives an empty result.
			Boolean success_status = searchobj.optBoolean("success");
			if (success_status) {
				JSONObject jsonItems = searchobj.optJSONObject("item");

				if (jsonItems != null) {

					// A single product may come directly instead of a keyed set of products
					if (jsonItems.has("product_ddkey")) {
						Product product = readItem(jsonItems);
						// A record without a ddkey is stored under key 0.
						items.put(product.getDdkey(), product);
					} else {

						JSONArray oNames = jsonItems.names();
						// The values are taken in the order of the key names; an empty "item"
						// object has null names, which gives a null array and so no products.
						JSONArray array = jsonItems.toJSONArray(oNames);

						if (array != null) {

							for (int i = 0; i < array.length(); i++) {

								JSONObject productData = array.optJSONObject(i);
								if (productData != null) {
									Product product = readItem(productData);
									// Products that share a ddkey overwrite one another, so the
									// last one read is kept.
									items.put(product.getDdkey(), product);
								}
							}
						}
					}
				}
			}

		}
		return items;
	}

}
