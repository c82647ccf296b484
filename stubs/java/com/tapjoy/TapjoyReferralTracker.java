package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the ad SDK's install-referrer receiver: it only logs the referrer it is given. */
public class TapjoyReferralTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TapjoyReferralTracker", "referrer " + intent.getStringExtra("referrer"));
	}
}
