/*
 * Sends store queries to a base URL read from a string resource, joining each request's query
 * string onto it with '&'. No cookies are sent with these requests.
 */
package com.garnelix.endlesscatalog.service.retailigence;

import android.content.Context;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.service.AbstractHTTPService;

import org.json.JSONObject;

public class RetailigenceService extends AbstractHTTPService {

	private String baseUrl;

	public RetailigenceService(Context context) {
		baseUrl = context.getResources().getString(R.string.retailigence_api);
	}
	
	@Override
	protected String getCookies() {
		//RetailigenceService don't require cookies params
		return null;
	}

	
	public JSONObject doRequest(RetailigenceRequest request) throws Exception {
		return readData(baseUrl + "&" + request.getRequestString());
	}

}
