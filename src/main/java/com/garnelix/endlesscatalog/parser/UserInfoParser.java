/*
 * Builds LoginInfo from "data.user" and the top-level "flsid", or returns null when the user
 * object is absent.
 */
package com.garnelix.endlesscatalog.parser;

import com.garnelix.endlesscatalog.model.LoginInfo;

import org.json.JSONObject;

public class UserInfoParser extends AbstractParser<LoginInfo> {

	@Override
	public LoginInfo parseData(JSONObject obj) throws Exception {
		LoginInfo loginInfo = null;
		JSONObject userObj = getObjectByPath(obj, new String[] { "data", "user" });
		if (userObj != null) {
			JSONObject authedWithObj = getObjectByPath(userObj, new String[] { "authedWith" });
			String facebookStr = null;
			boolean authorized = false;
			if (authedWithObj != null) {
				facebookStr = authedWithObj.optString("facebook");
				// Any "authedWith" object counts as authorized, whatever it contains.
				authorized = true;
			}
			String nickName = userObj.optString("nickname");
			String email = userObj.optString("email");
			// The user counts as a Facebook user only for the exact lowercase string "true".
			boolean aFacebookUser = facebookStr != null && facebookStr.equals("true");
			String pixelUserId = userObj.optString("userid");
			loginInfo = new LoginInfo(obj.optString("flsid"), null, userObj.optString("fluid"), email, nickName, aFacebookUser, authorized, pixelUserId);
		}
		return loginInfo;
	}
}
