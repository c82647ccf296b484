package com.elleno.asotracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside half of the install/launch tracker (its upload service can't be had
 * here): a launch event is only logged.
 */
public class EllenoTrackingManager {

	public static void uploadLaunchEvent(Context context) {
		Log.i("EllenoTracking", "launch event " + context.getPackageName());
	}
}
