/*
 * Reads a search response into Results: the normal product list and the total from
 * "data.searchobj", the stores with a street address from its location sites, and the related
 * coupon offers grouped by store id. Each coupon group is copied onto every store whose uniqsiteid
 * matches that group's key. Missing sections leave empty lists, and entries that are not objects
 * throw.
 */
package com.garnelix.endlesscatalog.parser;

import android.text.TextUtils;

import com.garnelix.endlesscatalog.model.Coupon;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Results;
import com.garnelix.endlesscatalog.model.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsParser extends AbstractParser<Results> {

	@Override
	public Results parseData(JSONObject obj) throws Exception {
		Results results = new Results();

		JSONObject dataTag = getObjectByPath(obj, new String[] { "data", "searchobj", "items" });
		// The list starts empty, so a response without items still gives a non-null list.
		results.items = new ArrayList<Product>();
		JSONObject totalTag = getObjectByPath(obj, new String[] { "data", "searchobj", "total" });
		if (totalTag != null) {
			// The total sits under the key "0" of the "total" object and defaults to 0.
			results.totalCount = totalTag.optInt("0");
		}
		if (dataTag != null) {
			// The value may be an empty array or null, and readItems accepts both.
			JSONArray items = getJSONArray(dataTag, "normal");
			results.items = readItems(items);
		}

		results.stores = new ArrayList<Store>();
		JSONObject storesTag = getObjectByPath(obj, new String[] { "data", "searchobj", "location" });
		if (storesTag != null && storesTag.has("sites")) {
			JSONArray stores = storesTag.getJSONArray("sites");
			for (int i = 0; i < stores.length(); i++) {
				JSONObject storeData = stores.getJSONObject(i);
				String address = storeData.optString("store_streetaddr");
				// Locations without a street address are dropped, so they can never receive
				// coupons.
				if (TextUtils.isEmpty(address)) {
					continue;
				}
				Store store = new Store();
				store.address = address;
				store.city = storeData.optString("store_city");
				store.latitude = storeData.optDouble("store_lat");
				store.logitude = storeData.optDouble("store_lon");
				store.phone = storeData.optString("store_phone");
				store.sitename = storeData.optString("store_bizname");
				store.state = storeData.optString("store_state");
				store.siteId = storeData.optString("merchant_siteid");
				store.uniqsiteid = storeData.optString("merchant_uniqsiteid");
				store.zip = storeData.optString("store_zip");
				results.stores.add(store);
			}
		}

		JSONObject couponsTag = getObjectByPath(obj, new String[] { "data", "searchobj", "relatedchildren", "normal", "offerslist", "items" });
		if (couponsTag != null) {
			Map<String, List<Coupon>> coupons = new HashMap<String, List<Coupon>>();
			for (Iterator<?> iterator = couponsTag.keys(); iterator.hasNext();) {
				// Each key of the offers object is a store id that matches Store.uniqsiteid.
				final String storeId = (String) iterator.next();
				List<Coupon> couponsList = new ArrayList<Coupon>();
				// A value that is not an array gives null here, so that store gets an empty coupon
				// list.
				JSONArray couponsArray = getJSONArray(couponsTag, storeId);
				if (couponsArray != null) {
					for (int i = 0; i < couponsArray.length(); i++) {
						JSONObject couponData = couponsArray.getJSONObject(i);
						Coupon coupon = new Coupon();
						coupon.source = couponData.optString("source");
						coupon.storeId = couponData.optString("merchant_uniqsiteid");
						coupon.description = couponData.optString("description");
						coupon.anchor = couponData.optString("anchor");
						coupon.title = couponData.optString("title");
						coupon.couponCode = couponData.optString("couponcode");
						coupon.offerUrl = couponData.optString("titleurl");
						couponsList.add(coupon);
					}
				}
				coupons.put(storeId, couponsList);
			}
			for (Store store : results.stores) {
				if (store.uniqsiteid != null && coupons.containsKey(store.uniqsiteid)) {
					// Each store gets its own copy of the list, so stores that share an id do not
					// share a list instance.
					store.coupons = new ArrayList<Coupon>(coupons.get(store.uniqsiteid));
				}
			}
		}
		return results;
	}

	private List<Product> readItems(JSONArray items) throws JSONException {
		List<Product> itemsData = new ArrayList<Product>();
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				// An entry that is not an object throws JSONException and aborts the whole parse.
				JSONObject itemData = items.getJSONObject(i);
				Product item = readItem(itemData);
				itemsData.add(item);
			}
		}

		return itemsData;
	}

}
