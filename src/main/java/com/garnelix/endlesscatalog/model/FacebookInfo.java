/*
 * Holds a session id and a user id pair; dump has an empty body.
 */
package com.garnelix.endlesscatalog.model;

public class FacebookInfo {

	public String sessionId;
	public String uid;
	
	public FacebookInfo(String ssid, String uid) {
		super();
		this.sessionId = ssid;
		this.uid = uid;
	}
	
	public void dump(){
		
	}
}
