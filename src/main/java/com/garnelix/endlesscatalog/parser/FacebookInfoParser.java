/*
 * Builds FacebookInfo only when "data.success" reads as integer 1; otherwise, or for a null input,
 * it returns null.
 */
package com.garnelix.endlesscatalog.parser;

import com.garnelix.endlesscatalog.model.FacebookInfo;

import org.json.JSONObject;

public class FacebookInfoParser extends AbstractParser<FacebookInfo> {

	@Override
	public FacebookInfo parseData(JSONObject obj) throws Exception {
		FacebookInfo facebookInfo = null;
		if (obj != null) {
			JSONObject dataObj = obj.optJSONObject("data");
			if (dataObj != null) {
				boolean success = dataObj.optInt("success") == 1;
				if (success) {
					// The session id is read from the top level of the response, while the user id
					// comes from inside "data".
					String flSessionID = obj.optString("flsid");
					String flUserID = dataObj.optString("fluid");
					facebookInfo = new FacebookInfo(flSessionID, flUserID);
				}
			}
		}
		return facebookInfo;
	}
}
