/*
 * Builds LoginInfo for the user name given to the constructor, only when the shared success check
 * passes, and returns null otherwise.
 */
package com.garnelix.endlesscatalog.parser;

import com.garnelix.endlesscatalog.model.LoginInfo;

import org.json.JSONObject;

public class LoginParser extends AbstractParser<LoginInfo> {

	private final String userName;

	public LoginParser(String userName) {
		this.userName = userName;
	}

	@Override
	public LoginInfo parseData(JSONObject obj) throws Exception {
		LoginInfo loginInfo = null;
		if (isSuccessful(obj)) {
			// The cast and get assume "data" is an object; isSuccessful has already checked that
			// it exists.
			loginInfo = new LoginInfo(obj.optString("flsid"), null, ((JSONObject) obj.get("data")).optString("fluid"), userName, ((JSONObject) obj.get("data")).optString("nickname"), false, true,
					"");
		}
		return loginInfo;
	}
}
