package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's connection class (outside code that can't be had here): it only logs
 * the connect and the release the app asks for.
 */
public class TapjoyConnect {

	private static final String TAG = "TapjoyConnect";

	private static TapjoyConnect instance;

	public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (instance == null) {
			instance = new TapjoyConnect();
			Log.i(TAG, "connect " + context.getPackageName());
		}
		return instance;
	}

	@Override
	public void finalize() {
		Log.i(TAG, "release");
		instance = null;
	}
}
