/*
 * Checks the app's database across simulated process starts. On the first start the bundled
 * database file is copied into place and opened. A plain restart keeps the file and its saved
 * items. A changed version replaces the file and carries over only the saved items whose catalog
 * still matches. restartProcess releases the shared ORMLite helper, clears MainApp.dbHelper and
 * reruns the application's onCreate, so the next start reopens the file from disk.
 */
package com.garnelix.endlesscatalog.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.MyItemType;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.utils.MyCatalogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ProcessStartTest extends AppTestBase {

	private static File dbFile() {
		return RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.DB_NAME);
	}

	@Test
	public void bundledDatabaseIsCopiedOpenedAndTracked() throws Exception {
		assertTrue(dbFile().exists());
		// Five root items show that the copied file's content was read.
		assertEquals(5, MainApp.dbHelper.getRootNode().getItems().size());
		// The analytics start is logged asynchronously, so it is polled for before the first
		// message is checked.
		assertTrue(waitFor(() -> !ShadowLog.getLogsForTag("GoogleAnalyticsTracker").isEmpty()));
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg.startsWith("start "));
		assertEquals(1, ShadowLog.getLogsForTag("EllenoTracking").size());
	}

	private static void saveFirstCatalog() throws Exception {
		StoreCatalog catalog = MainApp.dbHelper.getRootNode().getStoreCatalogs().get(0);
		MyCatalogUtil.mysavedAddCatalog(catalog, false, null);
	}

	private static MySavedItem savedItem() throws Exception {
		return MainApp.dbHelper.getDao(MySavedItem.class).queryForAll().get(0);
	}

	/** A new process: the shared helper is gone and MainApp starts again. */
	private static void restartProcess() {
		OpenHelperManager.release();
		MainApp.dbHelper = null;
		MainApp.app.onCreate();
	}

	@Test
	public void secondStartKeepsTheFile() throws Exception {
		saveFirstCatalog();
		restartProcess();
		assertEquals(1, MainApp.dbHelper.getDao(MySavedItem.class).countOf());
	}

	@Test
	public void changedVersionReplacesTheFileAndKeepsSavedItems() throws Exception {
		saveFirstCatalog();
		// A second saved catalog is the one expected to survive; its item id is kept to check that
		// the carried-over row points at the same catalog.
		MyCatalogUtil.mysavedAddCatalog(MainApp.dbHelper.getRootNode().getStoreCatalogs().get(1), false, null);
		String catalogId = MainApp.dbHelper.getDao(MySavedItem.class).queryForAll().get(1).getItemId();
		// Emptying root_item marks the old file: five root items after the restart can only come
		// from a newly copied file.
		MainApp.dbHelper.getWritableDatabase().execSQL("DELETE FROM root_item");
		// The first saved catalog's issue name in the old file has an apostrophe and no match: only it is left out.
		MainApp.dbHelper.getWritableDatabase().execSQL("UPDATE store_catalog SET issue_name = 'Spring''s 2024' WHERE _id = " + savedItem().getItemId());
		// The helper's connection is closed before the file is opened directly, so the version is
		// rewritten while no helper holds the file open.
		OpenHelperManager.release();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(dbFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Version 24 is written into the file so that the next onCreate sees a changed version and
		// takes the replace path.
		old.setVersion(24);
		old.close();
		MainApp.dbHelper = null;
		MainApp.app.onCreate();

		// After replacement, root items are back to five; of the two saved catalogs only the one
		// with a match remains, still typed CATALOG with the same id.
		assertEquals(5, MainApp.dbHelper.getRootNode().getItems().size());
		assertEquals(1, MainApp.dbHelper.getDao(MySavedItem.class).countOf());
		assertEquals(MyItemType.CATALOG, savedItem().getItemType());
		assertEquals(catalogId, savedItem().getItemId());
	}
}
