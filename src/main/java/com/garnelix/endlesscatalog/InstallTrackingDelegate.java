/*
 * Receives install broadcasts and hands each intent, unchanged, to two receivers that it creates
 * by reflection from class names. Each forward is attempted separately, so one failing does not
 * stop the other.
 */
package com.garnelix.endlesscatalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URLDecoder;

public class InstallTrackingDelegate extends BroadcastReceiver {

	private static final String LOG_TAG = InstallTrackingDelegate.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The one-argument decode uses the platform default charset. If the "referrer" extra
			// is absent, decode throws, and the empty catch drops the broadcast without forwarding
			// it.
			String referrer = URLDecoder.decode(intent.getStringExtra("referrer"));
			handleOnReceive(context, intent, referrer);
		} catch (Exception e) {
		}
	}

	private void forward(Context context, Intent intent, String className) {
		try {
			Log.d(LOG_TAG, "Forwarded install notification to " + className);

			// The receiver is created by reflection, so the class must be on the classpath with a
			// public no-argument constructor. Otherwise the error is only logged.
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(className).newInstance();
			receiver.onReceive(context, intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Couldn't forward install notification to " + className, e);
		}
	}

	/**
	 * The decoded referrer is not read here; the method is protected so a subclass can override
	 * the forwarding.
	 */
	protected void handleOnReceive(Context context, Intent intent, String referrer) {
		forward(context, intent, "com.google.android.apps.analytics.AnalyticsReceiver");
		forward(context, intent, "com.tapjoy.TapjoyReferralTracker");
	}
}
