package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the analytics SDK's install-referrer receiver: it only logs the referrer. */
public class AnalyticsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AnalyticsReceiver", "referrer " + intent.getStringExtra("referrer"));
	}
}
