/*
 * Tests the catalog data update that runs when the activity goes to the background. Finished
 * update runs are counted from the UpdateService log, so each wait knows when one more run is
 * over. Some tests serve a changed copy of the shipped data, then check three things: whether a
 * fresh task reports a waiting database, whether a resume finishes the activity and schedules a
 * relaunch alarm, and what the relaunched app holds. startApp must come first, so that the start's
 * own run is already counted before toBackground takes its baseline.
 */
package com.garnelix.endlesscatalog.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.dialog.DebugDialog;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.service.UpdateService;
import com.garnelix.endlesscatalog.utils.MyCatalogUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J28: the catalog data update, from the activity going to the background to the swapped database. */
public class DataUpdateTest extends AppTestBase {

	/**
	 * Passed to the server as the served data's date, so the copy counts as newer than the shipped
	 * data.
	 */
	private static final String NEWER = "Mon, 1 Jul 2024 10:00:00 GMT";

	/**
	 * Holds the served copies of the data; JUnit removes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void shippedData() {
		// A null folder and date put the server back on the shipped data, so the next test's start
		// run finds nothing newer.
		server.serveCatalogData(null, null);
	}

	private static int runs() {
		// Each finished run logs one line starting with this text; the long count is cast to int
		// for comparisons.
		return (int) ShadowLog.getLogsForTag("UpdateService").stream().filter(l -> l.msg.startsWith("-- updateTask returned")).count();
	}

	/** Starts the app and lets the update run of its start finish (the shipped data: 304). */
	private MainActivity startApp() {
		MainActivity activity = start();
		// Waiting for the start's run here keeps that run out of the baseline taken by a later
		// toBackground.
		assertTrue(waitFor(() -> runs() == 1));
		return activity;
	}

	/** The activity goes to the background; the update run it starts is waited for. */
	private void toBackground() {
		// The count is taken before pausing, so a run that ends quickly is still seen as new.
		int before = runs();
		controller.pause().stop();
		// Both a new finished-run line and no task held by UpdateService are needed, so the next
		// step cannot begin while the run still holds its task.
		assertTrue(waitFor(() -> runs() > before && UpdateService.getUpdateTask() == null));
	}

	/** A copy of the shipped catalog data with one more store catalog (Cedar Home), served as newer. */
	private File serveNewCatalog(String extraManifestEntry) throws Exception {
		File dir = tmp.newFolder("catalogdata");
		// The path is relative to the working directory; each shipped file is copied under its own
		// name.
		for (File f : new File("stubs/data/catalogdata").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		// The Cedar catalog is the Birch one with both spellings of the name replaced.
		write(dir, "cat_cedar_2024_1.xml", read(dir, "cat_birch_2024_1.xml").replace("birch", "cedar").replace("Birch", "Cedar"));
		// extraManifestEntry goes just before the Cedar entry; for example "" gives "<catalog
		// file=\"cat_cedar_2024_1.xml\"/></manifest>".
		write(dir, "manifest.xml", read(dir, "manifest.xml").replace("</manifest>",
				extraManifestEntry + "<catalog file=\"cat_cedar_2024_1.xml\"/></manifest>"));
		// The Cedar node is inserted right before the home node of root.xml.
		write(dir, "root.xml", read(dir, "root.xml").replace("<node id=\"home\"",
				"<node id=\"16:1\" link=\"cat_cedar_2024_1.xml\" dname=\"Cedar Home\" issuename=\"Spring 2024\" tags=\"home\"/><node id=\"home\""));
		server.serveCatalogData(dir, NEWER);
		// Returned so tests can change the served files after serving them.
		return dir;
	}

	private static String read(File dir, String name) throws Exception {
		// Reading and writing both use UTF-8, so the text replacements keep every character.
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static UpdateServiceXMLTask task() {
		// A new task reports a database waiting from an earlier run, so that state is kept outside
		// the task object.
		return new UpdateServiceXMLTask(RuntimeEnvironment.getApplication());
	}

	private static ShadowAlarmManager alarms() {
		// Robolectric's shadow of the system AlarmManager, where the relaunch alarm can be read.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
	}

	private void tap(MainActivity activity) {
		tap(page(activity));
	}

	private static boolean shows(View view, String text) {
		return find(view, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null;
	}

	@Test
	public void newCatalogIsDownloadedSwappedInAtRestartAndShown() throws Exception {
		startApp();
		// Saving a catalog before the update lets the test check that the saved item survives the
		// swap.
		StoreCatalog saved = MainApp.dbHelper.getRootNode().getStoreCatalogs().get(0);
		MyCatalogUtil.mysavedAddCatalog(saved, false, null);
		File image = new File(MainApp.imageCache.getImageCacheDir(), "cached.png");
		// A cached image that the swap is expected to delete.
		assertTrue(image.createNewFile());
		serveNewCatalog("");

		toBackground();
		assertTrue(task().hasNewDB());
		// The new database only waits: the current root still has its 5 shipped items.
		assertEquals(5, MainApp.dbHelper.getRootNode().getItems().size());

		controller.start().resume();
		// A resume while a database waits finishes the activity instead of showing it.
		assertTrue(controller.get().isFinishing());
		// getNextScheduledAlarm removes the alarm it returns, so the null that follows shows that
		// exactly one alarm was scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
		assertNull(alarms().getNextScheduledAlarm());
		toBackground();
		controller.destroy();

		// Relaunches with the alarm's saved intent; setup runs create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class, relaunch).setup();
		MainActivity activity = controller.get();
		idle(1000);
		assertFalse(task().hasNewDB());
		assertFalse(image.exists());
		List<MySavedItem> items = MainApp.dbHelper.getDao(MySavedItem.class).queryForAll();
		assertEquals(1, items.size());
		// Ids are given anew in the swapped database, so the saved catalog is found again by its
		// catalog_key.
		StoreCatalog kept = MainApp.dbHelper.getDao(StoreCatalog.class).queryForEq("catalog_key", saved.getCatalogKey()).get(0);
		assertEquals(String.valueOf(kept.getId()), items.get(0).getItemId());
		// The data's dates as given (2024), and 1970 where it gives none (Lighting has no expiry).
		assertEquals("2024", String.format("%tY", kept.getDate()));
		assertEquals("1970", String.format("%tY", MainApp.dbHelper.getDao(RootItem.class).queryForEq("name", "Lighting").get(0).getExpiresDate()));

		// Two taps on the shown page, after which the update toast and the new Cedar catalog are
		// expected.
		tap(activity);
		tap(activity);
		assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.catalog_updated_message), R.id.message));
		assertTrue(waitFor(() -> shows(activity.getWindow().getDecorView(), "Cedar Home")));

		// the swapped-in data is now current: the next run gets 304 and the app restarts no more
		toBackground();
		// With the swapped data current, this resume neither finishes the activity nor schedules
		// an alarm.
		controller.start().resume();
		assertFalse(activity.isFinishing());
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void notModifiedLeavesTheDataAsItIs() {
		startApp();
		toBackground();
		// Nothing is downloaded when the data is not modified, so the XML cache folder stays
		// empty.
		assertEquals(0, MainApp.imageCache.getXmlCacheDir(RuntimeEnvironment.getApplication()).list().length);
		controller.start().resume();
		assertFalse(controller.get().isFinishing());
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void fileNameEscapingTheCacheFolderIsSkipped() throws Exception {
		startApp();
		// escape.xml is really served, so its absence later comes from the name check and not from
		// a missing file.
		File dir = serveNewCatalog("<catalog file=\"../escape.xml\"/>");
		Files.copy(new File(dir, "cat_cedar_2024_1.xml").toPath(), new File(dir, "escape.xml").toPath());
		toBackground();
		File cacheDir = MainApp.imageCache.getXmlCacheDir(RuntimeEnvironment.getApplication());
		// Resolving "../escape.xml" against the cache folder would put the file in the folder's
		// parent.
		assertFalse(new File(cacheDir.getParentFile(), "escape.xml").exists());
		// Skipping the bad entry does not stop the rest of the run.
		assertTrue(new File(cacheDir, "cat_cedar_2024_1.xml").exists());
		assertTrue(task().hasNewDB());
	}

	@Test
	public void forcedUpdateFromTheDebugDialogDownloadsAllAgain() {
		MainActivity activity = startApp();
		DebugDialog dialog = new DebugDialog(activity, activity.getUiHandler());
		dialog.show();
		idle(100);
		((EditText) dialog.findViewById(R.id.xml_source_edit)).setText("http://cdn2.catalog-service.example/catalogdata/1/");
		// Saving a new source address finishes the activity and makes the next run download
		// everything, although the server still serves the unchanged shipped data.
		tap(dialog.findViewById(R.id.save_btn));
		assertTrue(activity.isFinishing());
		toBackground();
		assertTrue(task().hasNewDB());
		// The force-update file is removed once the forced run is done.
		assertFalse(UpdateServiceXMLTask.getForceUpdateFile(activity).exists());
	}

	@Test
	public void crashedRunDoesNotBlockTheNext() throws Exception {
		startApp();
		File broken = tmp.newFolder("broken");
		// A manifest cut off in the middle of an element, so the run cannot complete.
		write(broken, "manifest.xml", "<manifest><catalog file=");
		server.serveCatalogData(broken, NEWER);
		// This wait also requires the task to be cleared, so passing it shows that the failed run
		// released its task.
		toBackground();
		assertFalse(task().hasNewDB());
		controller.start().resume();
		serveNewCatalog("");
		toBackground();
		assertTrue(task().hasNewDB());
	}

	/** Data whose parse fails gives no new DB; the next run, with the data mended, downloads it again. */
	@Test
	public void unparsableDataGivesNoNewDbAndTheNextRunDownloadsAgain() throws Exception {
		startApp();
		File dir = serveNewCatalog("");
		String root = read(dir, "root.xml");
		// Broken root.xml while the other served files stay valid.
		write(dir, "root.xml", "<root><node");
		toBackground();
		assertFalse(task().hasNewDB());
		// The original text is written back into the same served folder before the next run.
		write(dir, "root.xml", root);
		controller.start().resume();
		toBackground();
		assertTrue(task().hasNewDB());
	}

	/** S31: with perform_update off nothing is downloaded, so no waiting DB restarts the app on each resume. */
	@Test
	public void noDownloadWhereNoSwapFollows() throws Exception {
		MainActivity activity = startApp();
		// The private flag is changed by reflection, since the code shows no setter for it.
		Field updates = MainActivity.class.getDeclaredField("shouldDoUpdateWork");
		updates.setAccessible(true);
		updates.set(activity, false);
		serveNewCatalog("");
		// A plain pause and stop instead of toBackground, because no run is expected to finish.
		controller.pause().stop();
		assertNull(UpdateService.getUpdateTask());
		// The one logged executeUpdateProcess is the start's run, so stopping started no update
		// process.
		assertEquals(1, ShadowLog.getLogsForTag("UpdateService").stream().filter(l -> l.msg.equals("-- executeUpdateProcess")).count());
		controller.start().resume();
		assertFalse(activity.isFinishing());
		assertNull(alarms().getNextScheduledAlarm());
	}
}
