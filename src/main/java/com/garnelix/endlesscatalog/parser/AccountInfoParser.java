/*
 * Returns the "data.user.nickname" value, or null when it is empty or the literal text "null".
 */
package com.garnelix.endlesscatalog.parser;

import org.json.JSONObject;

public class AccountInfoParser extends AbstractParser<String>{

	@Override
	public String parseData(JSONObject obj) throws Exception {

		JSONObject data = getObjectByPath(obj, new String[] { "data", "user" });
		// getString throws when the key is missing, and a missing "data.user" object causes a
		// NullPointerException.
		String nickname = data.getString("nickname");
		if (nickname != null && !nickname.equals("null") && !nickname.equals(""))
			return nickname;
		else {
			return null;
		}

	}

}
