package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;

/**
 * Holds ResolveInfoExt, a chooser entry that is not an installed activity.
 */
public class AppAdapter {

	/**
	 * Its icon and labelRes are this app's resources, so they load from the given context's
	 * package.
	 */
	public static class ResolveInfoExt extends ResolveInfo {

		public ResolveInfoExt(Context context) {
			resolvePackageName = context.getPackageName();
		}
	}
}
