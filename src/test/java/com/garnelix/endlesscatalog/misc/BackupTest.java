package com.garnelix.endlesscatalog.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.CatalogBackupAgentHelper;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.Settings;

import org.junit.Test;

/**
 * J32: saved settings are offered to the platform backup, whose agent is the app's. The bytes the
 * platform's SharedPreferencesBackupHelper moves come from native code Robolectric doesn't shadow.
 */
public class BackupTest extends AppTestBase {

	@Test
	public void savedSettingsAreOfferedToTheAppsBackupAgent() {
		MainActivity activity = start();
		int before = shadowOf(new BackupManager(activity)).getDataChangedCount();
		Settings.INSTANCE.saveSettings();
		assertTrue(shadowOf(new BackupManager(activity)).getDataChangedCount() > before);
		assertEquals(CatalogBackupAgentHelper.class.getName(), activity.getApplicationInfo().backupAgentName);
	}
}
