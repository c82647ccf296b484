/*
 * Extends the base install tracking so that, after the base handling of an install broadcast, the
 * referral is put on the intent as "referrer" and the intent is passed to a Google Analytics
 * receiver. That receiver is created by reflection, so it is found by class name only at run time.
 */
package com.elleno.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallTrackingGoogleAnalytics extends InstallTracking {

	private void forwardToGoogleAnalytics(Context context, Intent intent) {
		try {
			// Looking the class up by name means a missing analytics library reaches the
			// ClassNotFoundException branch and is only logged.
			Class<?> clazz = Class
					.forName("com.google.android.apps.analytics.AnalyticsReceiver");
			BroadcastReceiver analyticsReceiver = (BroadcastReceiver) clazz
					.newInstance();
			analyticsReceiver.onReceive(context, intent);

			Log.d("EllenoTracking",
					"Forwarded install notification to Google Analytics.");
		} catch (ClassNotFoundException e) {
			Log.e("EllenoTracking",
					"Couldn't load AnalyticsReceiver. Google Analytics not installed?");
		} catch (Exception e) {
			Log.e("EllenoTracking",
					"Couldn't forward install notification to Google Analytics.",
					e);
		}
	}

	@Override
	protected void handleOnReceive(Context context, Intent intent,
			String referral) {
		super.handleOnReceive(context, intent, referral);

		// forward to Google Analytics after the base handling
		intent.putExtra("referrer", referral);
		forwardToGoogleAnalytics(context, intent);
	}
}
