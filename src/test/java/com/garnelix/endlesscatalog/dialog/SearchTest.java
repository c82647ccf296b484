/*
 * Drives the search dialog, section search and debug dialog through the running activity from the
 * root page, plus pure checks of HTML unescaping and search-link filters. Each UI test first calls
 * toRootPage, which sets the activity field that page(), pageTitle() and results() read, so those
 * helpers cannot be used before it. Dialogs are reached through ShadowDialog.getLatestDialog, so
 * the one returned is whichever dialog the last tap opened. Saved sections are read straight from
 * the MySavedItem table by item type.
 */
package com.garnelix.endlesscatalog.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.adapter.SearchResultAdapter;
import com.garnelix.endlesscatalog.menu.MenuItemView;
import com.garnelix.endlesscatalog.model.MyItemType;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.service.Filter;
import com.garnelix.endlesscatalog.tasks.UpdateServiceXMLTask;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.views.SearchResultItemView;
import com.garnelix.endlesscatalog.widgets.gallery.PageGallery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Search (J13), search by section (J14) and the debug dialog (J27), from the root page. */
public class SearchTest extends AppTestBase {

	/**
	 * Set by toRootPage; null until then.
	 */
	private MainActivity activity;

	private View page() {
		return page(activity);
	}

	private String pageTitle() {
		return ((TextView) page().findViewById(R.id.pageTitle)).getText().toString();
	}

	/** Cover, then the help page shown on the first visit, then the root page. */
	private void toRootPage() {
		activity = start();
		// A second of looper time after each tap lets the page change finish before the next tap.
		tap(page());
		idle(1000);
		tap(page());
		idle(1000);
	}

	private Dialog openSearch() {
		tap(page().findViewById(R.id.search_button));
		return ShadowDialog.getLatestDialog();
	}

	private void selectTab(Dialog dialog, int index) {
		TextView tab = (TextView) ((TabHost) dialog.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index);
		// The tab's text must be visible before the tab is tapped.
		assertShowsText(tab);
		tap(tab);
	}

	private static void type(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.searchText)).setText(text);
		// Only 300 ms of looper time passes here; list filtering that lands later is waited for by
		// the callers with waitFor.
		idle(300);
	}

	private void tapRow(ListView list, int position) {
		tap(list.getChildAt(position));
	}

	/**
	 * Rows are read from the adapter rather than from child views, so rows not laid out still
	 * count; each is rendered with String.valueOf.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	private void search(String query) {
		search(activity, query);
	}

	private SearchResultAdapter results() {
		return (SearchResultAdapter) ((PageGallery) page().findViewById(R.id.gallery)).getAdapter();
	}

	/**
	 * Names of every saved item of the given type, whichever user owns it; SQLException is
	 * rethrown unchecked so the helper can be called inside waitFor lambdas.
	 */
	private static List<String> saved(MyItemType type) {
		List<String> names = new ArrayList<String>();
		try {
			for (MySavedItem item : MainApp.dbHelper.getDao(MySavedItem.class).queryForEq(MySavedItem.Columns.ITEM_TYPE, type)) {
				names.add(item.getName());
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return names;
	}

	/** Titles come HTML-escaped from the API; a bare '&' leaves the entities after it decoded. */
	@Test
	public void titlesAreUnescapedPastABareAmpersand() {
		assertEquals("Salt & Pepper <Set>", StringUtils.unescapeHTML("Salt & Pepper &lt;Set&gt;"));
	}

	/** Accented letters come as entities too. */
	@Test
	public void accentedTitlesAreUnescaped() {
		assertEquals("Caf\u00e9 Cr\u00e8me", StringUtils.unescapeHTML("Caf&eacute; Cr&egrave;me"));
	}

	@Test
	public void productSearchPagesInOpensDetailsAndIsSavedAsSection() throws Exception {
		toRootPage();
		search("mug");

		assertEquals("mug", pageTitle());
		// 22 stub products match; pages hold 20 (2 slots x 10 columns), so page 2 follows page 1
		assertTrue(waitFor(() -> results().getResults() != null && results().getResults().items.size() == 22));
		// The 22 results fill an adapter of 11 positions, two results per gallery position.
		assertEquals(11, results().getCount());

		// The first shown result is opened; its bound data's title becomes the page title, and
		// Back returns to the search page.
		SearchResultItemView first = (SearchResultItemView) find(page(), SearchResultItemView.class::isInstance);
		tap(first);
		assertEquals(first.getData().getTitle(), pageTitle());

		tap(page().findViewById(R.id.back_button));
		assertEquals("mug", pageTitle());
		// The toolbar add on a search page saves the query as a CATEGORY item named after it.
		tap(page().findViewById(R.id.add_btn));
		assertTrue(waitFor(() -> saved(MyItemType.CATEGORY).contains("mug")));
	}

	@Test
	public void catalogsFilterRecentSearchesBlankQueryAndNoResults() throws Exception {
		toRootPage();
		Dialog dialog = openSearch();
		ListView catalogs = dialog.findViewById(R.id.catalog_list);
		View error = dialog.findViewById(R.id.error_message);
		// The catalog tab lists five catalogs once loaded; "zzz" matches none and shows the error
		// view, while "bir" narrows the list to one entry and hides the error again.
		assertTrue(waitFor(() -> catalogs.getAdapter() != null && catalogs.getAdapter().getCount() == 5));
		type(dialog, "zzz");
		assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE));
		type(dialog, "bir");
		assertTrue(waitFor(() -> rows(catalogs).equals(List.of("Birch Home"))));
		assertEquals(View.GONE, error.getVisibility());
		// Choosing a catalog closes the dialog and opens that catalog's page.
		tapRow(catalogs, 0);
		assertFalse(dialog.isShowing());
		assertTrue(waitFor(() -> "Birch Home".equals(pageTitle())));

		dialog = openSearch();
		selectTab(dialog, 1);
		// A whitespace-only query disables the button, and the keyboard's search action is ignored
		// too: the dialog stays open.
		type(dialog, "  ");
		assertFalse(dialog.findViewById(R.id.search_btn).isEnabled());
		((EditText) dialog.findViewById(R.id.searchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(dialog.isShowing());
		dialog.dismiss();

		// Two searches fill the recent list; the second matches nothing and shows the no-results
		// message on the page.
		search("lamp");
		assertTrue(waitFor(() -> results().getResults() != null));
		search("zzzz");
		assertTrue(waitFor(() -> page().findViewById(R.id.message).getVisibility() == View.VISIBLE));
		assertEquals(activity.getString(R.string.search_no_results), ((TextView) page().findViewById(R.id.message)).getText().toString());

		dialog = openSearch();
		ListView recent = dialog.findViewById(R.id.recent_list);
		// Recents are listed newest first; re-running "lamp" from row 1 moves it to the front, so
		// the stored preference reads lamp before zzzz.
		assertEquals(List.of("zzzz", "lamp"), rows(recent));
		tapRow(recent, 1);
		assertEquals("lamp", pageTitle());
		assertTrue(waitFor(() -> results().getResults() != null && results().getResults().items.size() == 2));
		assertEquals("lamp,zzzz", activity.getSharedPreferences(Settings.PREFS_SETTINGS, 0).getString("recent_searches", null));
	}

	@Test
	public void addSectionsFromMyCatalogBrowsesAndFiltersTheOntology() throws Exception {
		toRootPage();
		// The drawer handle opens My Catalog, whose add button opens the section dialog.
		tap(((SlidingDrawer) activity.findViewById(R.id.mycatalog_slidingdrawer)).getHandle());
		tap(activity.findViewById(R.id.mycatalog).findViewById(R.id.add_btn));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AddSectionsDialog);
		assertEquals(activity.getString(R.string.add_a_section), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		ViewGroup menus = dialog.findViewById(R.id.view_animator);
		View back = dialog.findViewById(R.id.back_btn);

		ListView root = (ListView) menus.getChildAt(0);
		assertEquals("Home & Garden", ((MenuItemView) root.getChildAt(0)).getTitle());
		// The back button is hidden at the top level and shown once a submenu is entered.
		assertEquals(View.INVISIBLE, back.getVisibility());
		tapRow(root, 0);
		ListView sub = (ListView) menus.getChildAt(1);
		assertEquals("Bedding", ((MenuItemView) sub.getChildAt(1)).getTitle());
		assertEquals(View.VISIBLE, back.getVisibility());

		type(dialog, "lamp");
		// Right after typing, the root list is still in place; the filtered list replaces it later
		// and holds the two lamp sections.
		assertSame(root, menus.getChildAt(0));
		assertTrue(waitFor(() -> menus.getChildAt(0) != root && ((ListView) menus.getChildAt(0)).getChildCount() == 2));
		ListView found = (ListView) menus.getChildAt(0);
		assertEquals("Table Lamps", ((MenuItemView) found.getChildAt(0)).getTitle());
		// Tapping both rows checks them, which turns the dialog's cancel button into Done; Done
		// saves each checked section as a CATEGORY item.
		tapRow(found, 0);
		tapRow(found, 1);
		Button doneBtn = dialog.findViewById(R.id.cancel_btn);
		assertEquals(activity.getString(R.string.done_btn), doneBtn.getText().toString());
		assertShowsText(doneBtn);
		tap(doneBtn);

		assertFalse(dialog.isShowing());
		assertTrue(waitFor(() -> saved(MyItemType.CATEGORY).size() == 2));
		assertTrue(saved(MyItemType.CATEGORY).containsAll(List.of("Table Lamps", "Pendant Lamps")));
	}

	/**
	 * Sends three accelerometer readings 200 ms apart, each with a 30 m/s² sideways component.
	 * Timestamps are in nanoseconds, uptime milliseconds plus i times 200, multiplied by
	 * 1,000,000. Half a second of looper time follows for the listener's handling.
	 */
	private static void shake(SensorManager sensors, Sensor accelerometer) {
		for (int i = 0; i < 3; i++) {
			long nanos = (SystemClock.uptimeMillis() + i * 200) * 1_000_000L;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30f, 0f, 9.8f}).setTimestamp(nanos).build());
		}
		idle(500);
	}

	@Test
	public void magicKeyAndShakeOpenDebugDialogWhoseChangeRestartsTheApp() throws Exception {
		toRootPage();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Dialog search = openSearch();

		// With an ordinary query a shake does nothing; the same shake with the magic key,
		// lowercased and padded with spaces, closes search and opens the debug dialog, so the key
		// is matched ignoring case and surrounding spaces.
		type(search, "mug");
		shake(sensors, accelerometer);
		assertSame(search, ShadowDialog.getLatestDialog());
		type(search, " " + Constants.MAGIC_KEY.toLowerCase() + " ");
		shake(sensors, accelerometer);
		assertFalse(search.isShowing());
		Dialog debug = ShadowDialog.getLatestDialog();
		assertTrue(debug instanceof DebugDialog);
		EditText api = debug.findViewById(R.id.api_server_edit);
		assertEquals(Settings.INSTANCE.getApiServerUrl(), api.getText().toString());

		// Saving without changes neither finishes the activity nor writes the force-update file.
		assertShowsText(debug.findViewById(R.id.save_btn));
		tap(debug.findViewById(R.id.save_btn));
		assertFalse(activity.isFinishing());
		assertFalse(UpdateServiceXMLTask.getForceUpdateFile(activity).exists());

		// The dialog is shown again with both URLs changed; saving then stores them, writes the
		// force-update file, finishes the activity and schedules an alarm.
		debug.show();
		idle(100);
		api.setText("http://api2.catalog-service.example");
		((EditText) debug.findViewById(R.id.xml_source_edit)).setText("http://cdn2.catalog-service.example/catalogdata/1/");
		tap(debug.findViewById(R.id.save_btn));
		SharedPreferences prefs = activity.getSharedPreferences(Settings.PREFS_SETTINGS, 0);
		assertEquals("http://api2.catalog-service.example", prefs.getString("API_SERVER_URL", null));
		assertEquals("http://cdn2.catalog-service.example/catalogdata/1/", prefs.getString("XML_DATA_URL", null));
		assertTrue(UpdateServiceXMLTask.getForceUpdateFile(activity).exists());
		assertTrue(activity.isFinishing());
		assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/** A search link without terms or sort order: its filter compares and builds its link, leaving them out. */
	@Test
	public void aFilterFromALinkWithoutTermsOrSortOrder() {
		Uri uri = Uri.parse(Constants.DEFAULT_API_SERVER_URL + "/search/new.js?page=2");
		Filter filter = Filter.create(uri);
		// Two filters built from the same link compare equal.
		assertEquals(filter, Filter.create(uri));
		// Applying the filter to a bare search link carries over page=2 and adds neither query nor
		// sortby.
		Uri built = filter.process(Uri.parse(Constants.DEFAULT_API_SERVER_URL + "/search/new.js"));
		assertEquals("2", built.getQueryParameter("page"));
		assertFalse(built.getQueryParameterNames().contains("query") || built.getQueryParameterNames().contains("sortby"));
	}
}
