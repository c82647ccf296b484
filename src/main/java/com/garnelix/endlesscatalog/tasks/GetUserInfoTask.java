/*
 * Fetches the current user's login info from TheFindService and passes it, together with
 * performFBAction, to the callback. The request uses the stored session id, the hashed device id
 * and, for Facebook sessions only, the stored cookies. When the server returns a different session
 * id, that id replaces the stored one.
 */
package com.garnelix.endlesscatalog.tasks;

import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.LoginInfo;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.utils.Utils;

/**
 * Retrieves info of current authorized user.
 *
 */
public class GetUserInfoTask extends UserTask<Void, Void, Void> {
	private IGetUserInfo callback;
	private boolean performFBAction;
	
	@Override
	protected Void doInBackground(Void... params) {
		String fluid = getFluid();
		LoginInfo info = null;
		try {
			info = TheFindService.INSTANCE.getUserInfo(Settings.INSTANCE.getSessionId(), fluid, 
					Settings.INSTANCE.isFB() ? Settings.INSTANCE.getCookies() : null);
			// A null info throws here, and the catch then reports it as a failure.
			if (!info.sessionId.equals(Settings.INSTANCE.getSessionId())) {
				Settings.INSTANCE.setSessionId(info.sessionId);
			}
			if (callback != null) {
				callback.onGetUserInfo(info, performFBAction);
			}
		} catch (Exception e) {
			if (callback != null) {
				// info is null if getUserInfo threw. It is non-null if the failure came later,
				// including an exception thrown by onGetUserInfo itself.
				callback.onGetUserInfoFailed(info);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the MD5 hex hash of the device id, or null if there is no device id.
	 *
	 * @return
	 */
	private String getFluid() {
		String devId = Settings.INSTANCE.getDeviceId();
		if (devId != null) {
			// When there is no device id, null is passed to the service as the fluid.
			devId = Utils.getMD5_Hex(devId);
		}
		return devId;
	}

	public GetUserInfoTask(IGetUserInfo callback, boolean performFBAction) {
		this.callback = callback;
		this.performFBAction = performFBAction;
	}

	public static interface IGetUserInfo {
		void onGetUserInfo(LoginInfo loginInfo, boolean performFBAction);
		
		void onGetUserInfoFailed(LoginInfo loginInfo);
	}
}
