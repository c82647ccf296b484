/*
 * Registers a backup helper under the key "settings" so the Android backup service saves and
 * restores the "settings" shared preferences file.
 */
package com.garnelix.endlesscatalog;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class CatalogBackupAgentHelper extends BackupAgentHelper {

	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "settings");
		addHelper("settings", helper);
	}

}
