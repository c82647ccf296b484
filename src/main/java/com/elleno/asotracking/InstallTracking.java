package com.elleno.asotracking;

import android.content.Context;
import android.content.Intent;

import com.garnelix.endlesscatalog.InstallTrackingDelegate;

/**
 * The tracker's install-referrer receiver: InstallTrackingDelegate decodes the referrer, and this
 * hook only records it; subclasses forward it where they need.
 */
public class InstallTracking extends InstallTrackingDelegate {

	public static final String PREFS = "asotracking";

	@Override
	protected void handleOnReceive(Context context, Intent intent, String referral) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("referrer", referral).commit();
	}
}
