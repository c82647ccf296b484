package com.garnelix.endlesscatalog.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.garnelix.endlesscatalog.R;

public class LauncherUtil {

	private static final String LOG_TAG = LauncherUtil.class.getSimpleName();

	/**
	 * Opens the device's mail app on a feedback e-mail to the support address.
	 */
	public static void sendEmailCustom(Context context) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.email_support)));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_feedback));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(LOG_TAG, "No mail app", e);
		}
	}

	/**
	 * Whether the activity named activityClassName takes mimeType for action. The in-app sender's
	 * internal name is no activity, so it gets false.
	 */
	public static boolean isMimeSupported(Context context, String activityClassName, String mimeType, String action) {
		if (SharingMessages.INTERNAL_FACEBOOK_ACTIVITY_NAME.equals(activityClassName)) {
			return false;
		}
		Intent intent = new Intent(action);
		intent.setType(mimeType);
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			if (info.activityInfo.name.equals(activityClassName)) {
				return true;
			}
		}
		return false;
	}
}
