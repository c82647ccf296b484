/*
 * Logs out of Facebook and then of TheFindService using the stored session id, and reports the
 * outcome through the ILogout callback.
 */
package com.garnelix.endlesscatalog.tasks;

import android.content.Context;

import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.utils.FacebookUtil;

/**
 * Performs logout from the resource.
 *
 */
public class LogoutTask extends DefaultTask {

	private ILogout callback;
	
	public LogoutTask(ILogout callback) {
		this.callback = callback;
	}
	
	@Override
	protected void performTask() throws Exception {
		try {
			// The callback must also be a Context. Otherwise the ClassCastException is caught and
			// reported as onLogoutFailed.
			FacebookUtil.logout((Context)callback);
			TheFindService.INSTANCE.logout(Settings.INSTANCE.getSessionId());
			if (callback != null) {
				// This is reached only when both logouts succeed. A service failure is reported as
				// failure even though the Facebook logout already ran.
				callback.onLogoutComplete();
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onLogoutFailed();			
			}
		}
	}
	
	public static interface ILogout {
		void onLogoutComplete();
		void onLogoutFailed();
	}
}
