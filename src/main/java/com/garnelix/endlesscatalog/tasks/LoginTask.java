/*
 * Logs in through the BaseTask flow. It sends the email, password and current session id, parses
 * the JSON reply with a LoginParser built for this email, and posts the resulting LoginInfo to the
 * handler as ON_PROCESS_LOGIN_INFO.
 */
package com.garnelix.endlesscatalog.tasks;

import android.os.Handler;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.LoginInfo;
import com.garnelix.endlesscatalog.parser.LoginParser;
import com.garnelix.endlesscatalog.service.TheFindService;

import org.json.JSONObject;

/**
 * Performs login to the service.
 *
 */
public class LoginTask extends DefaultTask {

	private LoginParser parser;
	private Handler handler;
	private String email;
	private String pwd;

	public LoginTask(String email, String pwd, Handler handler) {
		this.email = email;
		this.pwd = pwd;
		this.handler = handler;
		this.parser = new LoginParser(email);
	}
	
	@Override
	protected void performTask() throws Exception {
		JSONObject data = TheFindService.INSTANCE.login(email, pwd, Settings.INSTANCE.getSessionId());
		LoginInfo info = parser.parseData(data);
		// With a null handler, both the result and any error are dropped without notice.
		if (handler != null) {
			handler.obtainMessage(MainActivity.ON_PROCESS_LOGIN_INFO, info).sendToTarget();
		}
	}

	@Override
	protected void onError(Throwable t) {
		// A failed request or parse is reported as a failed login (no LoginInfo).
		if (handler != null) {
			handler.obtainMessage(MainActivity.ON_PROCESS_LOGIN_INFO, null).sendToTarget();
		}
	}

}
