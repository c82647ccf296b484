/*
 * Turns a JSON response object into a typed result: each subclass implements parseData, and the
 * shared helpers walk nested object paths, check the "data.success" flag and map one product
 * record onto a Product. readItem fills the scalar fields first and then derives the ImageData
 * from the image URL it has already unescaped.
 */
package com.garnelix.endlesscatalog.parser;

import com.garnelix.endlesscatalog.data.DatabaseHelper;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Shipping;
import com.garnelix.endlesscatalog.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser<Out> {

	public abstract Out parseData(JSONObject obj) throws Exception;

	protected static int convertToInt(String s) {
		// A null string gives -1, and text that is not an integer throws NumberFormatException.
		return s == null ? -1 : Integer.parseInt(s);
	}

	/**
	 * Only "&amp;" is decoded and other entities are left as they are. Null passes through.
	 */
	protected static String unescapeUrl(String url) {
		if (url != null) {
			url = url.replace("&amp;", "&");
		}
		return url;
	}

	protected JSONObject buildJSONData(String sresult) throws JSONException {
		return new JSONObject(sresult);
	}

	protected boolean isSuccessful(JSONObject obj) throws JSONException {
		boolean result = true;
		
		// Success needs a "data" object whose "success" value reads as the string "1", so a
		// numeric 1 passes too, while "true" or a missing key fails.
		JSONObject dataTag = getObjectByPath(obj, new String[] { "data" });
		if (dataTag == null || !"1".equals(dataTag.optString("success")))
			result = false;
		
		return result;
	}

	protected JSONArray getJSONArray(JSONObject object, String name) {
		JSONArray items;
		// A missing key gives an empty array, but a present key whose value is not an array gives
		// null, so callers must handle both results.
		if (object.has(name)) {
			items = null;
			try {
				items = object.getJSONArray(name);
			}
			catch (JSONException e) {
			}
		} else {
			items = new JSONArray();
		}
		return items;
	}
	
    public JSONObject getObjectByPath(JSONObject object, String[] pathElements) {
    	JSONObject tmpObject = object;
    	for (String pathElement : pathElements) {
    		// Empty path elements are skipped, so an empty or all-empty path returns the input
    		// object itself.
    		if (pathElement.length() == 0)
    			continue;
    		// The walk stops with null at the first step that is absent or is not an object.
    		tmpObject = tmpObject.optJSONObject(pathElement);
    		if (tmpObject == null)
    			break;
    	}
    	return tmpObject;
    }


	protected Product readItem(int type, JSONObject itemData) {
		Product item = readItem(itemData);
		item.setType(type);
		return item;
	}

	protected Product readItem(JSONObject itemData) {
		Product item = new Product();
		item.setDdkey(itemData.optLong("product_ddkey"));
		item.setImageUrl(unescapeUrl(itemData.optString("product_image")));
		item.setPrice(itemData.optDouble("product_price"));
		item.setPriceString(itemData.optString("product_displayprice"));
		item.setSiteId(itemData.optString("merchant_siteid"));
		item.setSiteName(itemData.optString("merchant_name"));
		item.setDescription(StringUtils.unescapeHTML(itemData.optString("product_description")));
		item.setTitle(StringUtils.unescapeHTML(itemData.optString("product_title")));
		item.setUrl(unescapeUrl(itemData.optString("merchant_buyurl")));

		String isOnSale = itemData.optString("product_issale");
		item.setOnSale("1".equals(isOnSale));

		String resutltType = itemData.optString("result_type");
		// The single "result_type" value sets at most one of the two flags: "hideprice" hides the
		// price and "ad" marks an advertisement.
		item.setHidePrice(resutltType != null && "hideprice".equals(resutltType));
		item.setAd(resutltType != null && "ad".equals(resutltType));

		int freeShipping = itemData.optInt("product_freeshipping");
		double shipping = itemData.optDouble("product_shipping");
		// NOOFFER stays unless "product_freeshipping" is positive; then a shipping cost of exactly
		// 0 gives FREESHIPPING, and anything else gives SHIPPINGDEALS, for example 4.99 or a
		// missing value read as NaN.
		item.setShipping(Shipping.NOOFFER);
		if (freeShipping > 0) {
			item.setShipping(shipping == 0 ? Shipping.FREESHIPPING : Shipping.SHIPPINGDEALS);
		}
				
		final ImageData imageData = new ImageData();
		// This step must follow setImageUrl, because it reads the URL that has already been
		// unescaped.
		DatabaseHelper.processImageUrl(imageData, item.getImageUrl());
		item.setImageData(imageData);

		// The comparison ignores case, so "TRUE" also counts as visual.
		item.setIsVisual("true".equals(itemData.optString("product_isvisual").toLowerCase()));

		return item;
	}
}
