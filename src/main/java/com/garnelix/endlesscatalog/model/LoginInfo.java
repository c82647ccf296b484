/*
 * Holds one login session's identifiers, cookies and user names, with flags for the login kind and
 * whether the user is logged in.
 */
package com.garnelix.endlesscatalog.model;

public class LoginInfo {
	
	public Boolean isFacebookLogin = false;
	public Boolean isLoggedIn = false;
	public String sessionId;
	public String cookies;
	public String uid;
	public String userName;
	public String nickname;
	public String innerUid;

	public LoginInfo(String sessionId, String cookies, String uid, String userName, String nickname, Boolean isFacebookLogin, Boolean isLoggedIn, String innerUid) {
		this.sessionId = sessionId;
		this.cookies = cookies;
		this.uid = uid;
		this.userName = userName;
		this.nickname = nickname;
		// Normalizes a missing nickname to null: null, the literal text "null" and the empty
		// string all become null, so callers need only a null check.
		if (this.nickname == null || this.nickname.equals("null") || this.nickname.equals(""))
			this.nickname = null;
		this.isFacebookLogin = isFacebookLogin;
		this.isLoggedIn = isLoggedIn; 
		this.innerUid = innerUid;
	}
	
	
}
