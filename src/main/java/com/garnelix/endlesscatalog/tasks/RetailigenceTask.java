/*
 * Turns one or more store-availability requests into a single response of Store records. Each
 * request goes through the injected service. Its reply is unwrapped to "RetailigenceSearchResult",
 * and when the return code is 0, parseLocations adds one Store per in-stock result to the shared
 * response. Any exception ends the loop, and the stores collected so far are returned.
 */
package com.garnelix.endlesscatalog.tasks;

import com.garnelix.endlesscatalog.model.Store;
import com.garnelix.endlesscatalog.service.retailigence.RetailigenceRequest;
import com.garnelix.endlesscatalog.service.retailigence.RetailigenceResponce;
import com.garnelix.endlesscatalog.service.retailigence.RetailigenceService;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailigenceTask extends UserTask<RetailigenceRequest, Void, RetailigenceResponce> {
	
	@SuppressWarnings("unused")
	public static final String LOG_TAG = RetailigenceTask.class.getSimpleName();
	
	private final RetailigenceService service;

	public RetailigenceTask(RetailigenceService service) {
		this.service = service;
	}

	@Override
	protected RetailigenceResponce doInBackground(RetailigenceRequest... params) {
		// One response is shared by every request, so stores from several requests pile up in
		// request order.
		RetailigenceResponce responce  =  new RetailigenceResponce();
		try {
			for (RetailigenceRequest retailigenceRequest : params) {
				JSONObject jsonObject = service.doRequest(retailigenceRequest);
				
				JSONObject resultObject = jsonObject.optJSONObject("RetailigenceSearchResult");
				if (resultObject != null) {
					
					// optInt gives 0 when the key is absent, so a result without returnCode is
					// parsed as a success; any other code adds nothing.
					int returnCode = resultObject.optInt("returnCode");
					switch (returnCode) {
						case 0:
							parseLocations(resultObject, responce);
							break;
						default:
							break;
					}
				}
			}
			return responce;
		} catch (Exception e) {
		}
		return responce;
	}

	private void parseLocations(JSONObject resultObject,
			RetailigenceResponce responce) {
		// A missing "results" array adds no stores. Each entry is expected to wrap its fields in a
		// "SearchResult" object.
		JSONArray resultsArray = resultObject.optJSONArray("results");
		if (resultsArray != null) {
			for (int idx = 0; idx < resultsArray.length(); ++idx) {
				JSONObject resultItem = resultsArray.optJSONObject(idx).optJSONObject("SearchResult");
				
				if (resultItem != null) {
					// optString gives "" when the key is absent, so only the exact text "OUT"
					// skips the item.
					String quantityText = resultItem.optString("quantityText");
					
					if ("OUT".equals(quantityText)) {
						continue;
					}
					
					JSONObject locationObject = resultItem.optJSONObject("location");
					if (locationObject != null) {
						JSONObject addressObject = locationObject.optJSONObject("address");
						if (addressObject == null) {
							// A location without an address keeps the store, with no address.
							addressObject = new JSONObject();
						}
						Store store = new Store();
						store.sitename = locationObject.optString("name");
						
						String address1String = addressObject.optString("address1");
						String address2String = addressObject.optString("address2");
						
						// The address lines are joined with one space: "12 Main St" and "Suite 4"
						// give "12 Main St Suite 4". An empty first line adds no leading space,
						// and when both are empty the address stays unset.
						StringBuilder addressStringBuilder = new StringBuilder();
						if (address1String != null) {
							addressStringBuilder.append(address1String);
						}
						if (address2String != null) {
							if (addressStringBuilder.length() > 0) {
								addressStringBuilder.append(" ");
							}
							addressStringBuilder.append(address2String);
						}
						if (addressStringBuilder.length()  > 0) {
							store.address = addressStringBuilder.toString();
						}
						store.city = addressObject.optString("city");
						store.country = addressObject.optString("country");
						store.state = addressObject.optString("state");
						store.zip = addressObject.optString("postal");
						
						store.phone = locationObject.optString("phone");
						// Coordinates come from a "location" object nested inside the location.
						// Without it, latitude and longitude keep the Store's defaults.
						JSONObject pointLocation = locationObject.optJSONObject("location");
						if (pointLocation != null) {
							store.latitude = pointLocation.optDouble("latitude");
							store.logitude = pointLocation.optDouble("longitude");
						}
						
						responce.getStores().add(store);
					}
				}
			}
		}
	}

}
