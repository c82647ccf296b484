/*
 * Runs My Catalog end to end from the root page. It covers saving sections, catalogs, searches and
 * products, the recents list and its cap, the drawer with edit, delete and type filter, the
 * options menu, and lists that follow the signed-in user. Taps go through page views and the
 * drawer inside R.id.mycatalog, and expectations are read back newest first from the MySavedItem
 * and MyRecentsItem tables for the current uid. toRoot sets the activity field every helper reads,
 * so it runs first in each test.
 */
package com.garnelix.endlesscatalog.mycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.MyItemType;
import com.garnelix.endlesscatalog.model.MyRecentsItem;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.views.MyCatalogItemView;
import com.garnelix.endlesscatalog.views.PageItemView;
import com.garnelix.endlesscatalog.views.SearchResultItemView;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** My Catalog: saving, recents, the drawer and its options menu, each run from the app's start. */
public class MyCatalogTest extends AppTestBase {

	/**
	 * Set by toRoot; all view helpers read through it.
	 */
	private MainActivity activity;

	/** Start, tap the cover, tap the first-run help away: the root page. */
	private void toRoot() {
		activity = start();
		tap(page());
		tap(page());
		// The root page counts as ready once its gallery is shown.
		assertTrue(waitFor(() -> page().findViewById(R.id.gallery) != null && page().findViewById(R.id.gallery).isShown()));
	}

	private View page() {
		return page(activity);
	}

	/** A quick vertical finger swipe across the middle of the screen. */
	private void swipe(float fromY, float toY) {
		// Worked example for swipe(400, 100): down at y 400, moves at 340, 280, 220, 160 and 100
		// every 10 ms, up at 100 after 60 ms; x stays at 160.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 160, fromY + (toY - fromY) * i / 5, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, toY, 0));
		idle(1000);
	}

	private void back() {
		// Down and up are both dispatched so the activity sees a complete Back press; the second
		// of looper time lets the page or drawer react.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(1000);
	}

	/** Taps the shown view of the given type under root whose text reads name (any, for null). */
	private void tapItem(View root, Class<?> type, String name) {
		// A one-element array carries the match out of the lambda, because the lookup runs inside
		// waitFor's condition.
		View[] found = new View[1];
		assertTrue(type.getSimpleName() + " " + name, waitFor(() -> (found[0] = find(root, type, name)) != null));
		tap(found[0]);
	}

	private static View find(View root, Class<?> type, String name) {
		for (View v : Utils.findViewByType((ViewGroup) root, type)) {
			// A candidate counts only if it is shown and, when a name is given, some shown
			// TextView inside it has exactly that text; the first such view in traversal order is
			// returned.
			if (v.isShown() && (name == null || !Utils.findViewByType((ViewGroup) v, TextView.class).stream()
					.filter(t -> t.isShown() && name.equals(((TextView) t).getText().toString())).findAny().isEmpty())) {
				return v;
			}
		}
		// Null means nothing matches yet, and tapItem keeps waiting.
		return null;
	}

	/** The toolbar "+"; then the drawer's flash (2.5 s) is let pass. */
	private void tapAdd() {
		View add = page().findViewById(R.id.add_btn);
		assertTrue(waitFor(add::isShown));
		tap(add);
		flashPasses();
	}

	private void flashPasses() {
		// True only if the drawer was seen open and then closed again; the extra second lets the
		// close finish before the next step.
		lastFlash = waitFor(this::drawerOpen) && waitFor(() -> !drawerOpen());
		idle(1000);
	}

	/**
	 * Result of the last flashPasses, read by the test that checks the flash after a save.
	 */
	private boolean lastFlash;

	/** The toolbar search, products tab: type the text and press Search. */
	private void search(String text) {
		tap(page().findViewById(R.id.search_button));
		// The dialog returned is whichever dialog the search-button tap opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.searchText)).setText(text);
		tap(dialog.findViewById(R.id.search_btn));
	}

	/** The user's saved items or recents, newest first, as type:name. */
	private static List<String> rows(Class<?> table) {
		List<String> names = new ArrayList<String>();
		try {
			Dao<?, ?> dao = MainApp.dbHelper.getDao(table);
			// Saved items are ordered by their position column and recents by time, both
			// descending, and only the current uid's rows are kept. Each row becomes type:name,
			// for example CATEGORY:Lighting.
			for (Object o : dao.queryBuilder().orderBy(table == MySavedItem.class ? "position" : "time", false)
					.where().eq("user_id", Settings.INSTANCE.getUid()).query()) {
				com.garnelix.endlesscatalog.model.MyItem<?, ?> item = (com.garnelix.endlesscatalog.model.MyItem<?, ?>) o;
				names.add(item.getItemType() + ":" + item.getName());
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return names;
	}

	private static List<String> saved() {
		return rows(MySavedItem.class);
	}

	private static List<String> recents() {
		return rows(MyRecentsItem.class);
	}

	private View drawerView(int id) {
		return activity.findViewById(R.id.mycatalog).findViewById(id);
	}

	private boolean drawerOpen() {
		// The drawer counts as open while its title is shown.
		return drawerView(R.id.mypage_title).isShown();
	}

	/** Names on the shown tiles of the drawer's saved or recent list. */
	private List<String> tiles(int listId) {
		List<String> names = new ArrayList<String>();
		// Tiles without bound data are skipped, so empty views add no names.
		for (View v : Utils.findViewByType((ViewGroup) drawerView(listId), MyCatalogItemView.class)) {
			Object data = ((MyCatalogItemView<?>) v).getData();
			if (data != null) {
				names.add(((com.garnelix.endlesscatalog.model.MyItem<?, ?>) data).getName());
			}
		}
		return names;
	}

	private void openDrawerByHandle() {
		assertShowsText(activity.findViewById(R.id.handle));
		tap(activity.findViewById(R.id.handle));
		// Both the saved and recent lists must be shown before the drawer counts as fully open
		// here.
		assertTrue(waitFor(() -> drawerOpen() && drawerView(R.id.saved_content).isShown() && drawerView(R.id.recent_content).isShown()));
	}

	private static PopupWindow popup() {
		// Reads the application shadow's latest popup, which is whichever popup the last tap
		// opened.
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void saveSectionCatalogSearchAndProductAgainMovesToTop() {
		toRoot();
		tapItem(page(), PageItemView.class, "Lighting");
		tapAdd();
		assertTrue("the drawer flashes open", lastFlash);
		// A saved section is stored as a CATEGORY item.
		assertEquals("[CATEGORY:Lighting]", saved().toString());

		back();
		tapItem(page(), PageItemView.class, "Birch Home");
		tapAdd();
		search("lamp");
		tapAdd();
		tapItem(page(), SearchResultItemView.class, null);
		assertTrue(waitFor(() -> "Brass Table Lamp".equals(((TextView) page().findViewById(R.id.pageTitle)).getText().toString())));
		// The image's tap shows the product large, with its own Save.
		View product = ((AdapterView<?>) page().findViewById(R.id.gallery)).getSelectedView();
		tap(product.findViewById(R.id.image));
		assertShowsText(product.findViewById(R.id.save_btn));
		tap(product.findViewById(R.id.save_btn));
		flashPasses();
		assertTrue(saved().toString(), waitFor(() -> saved().size() == 4));
		// Newest first: the product saved from its large view, the search saved as a CATEGORY
		// named after its query, the catalog, then the first section.
		assertEquals("[PRODUCT:Brass Table Lamp, CATEGORY:lamp, CATALOG:Birch Home, CATEGORY:Lighting]", saved().toString());

		tap(page().findViewById(R.id.home_button));
		idle(500);
		tapItem(page(), PageItemView.class, "Lighting");
		// Saving Lighting again moves it to the top instead of adding a fifth row.
		tapAdd();
		assertTrue(waitFor(() -> saved().get(0).equals("CATEGORY:Lighting")));
		assertEquals(4, saved().size());
	}

	@Test
	public void recentsAddedOnOpeningUpdatedAgainAndCapped() throws Exception {
		toRoot();
		// 69 older recents, stored newest first so that row order and time order differ
		Dao<MyRecentsItem, Integer> dao = MainApp.dbHelper.getDao(MyRecentsItem.class);
		// Seeded from old69 down to old1 with time equal to the number, so old1 is inserted last
		// yet is the oldest; trimming by insertion order and trimming by time would drop different
		// rows.
		for (int i = 69; i >= 1; i--) {
			MyRecentsItem item = new MyRecentsItem();
			item.setItemType(MyItemType.CATEGORY);
			item.setItemId("old" + i);
			item.setName("old" + i);
			item.setUserId(Settings.INSTANCE.getUid());
			item.setTime(i);
			dao.create(item);
		}
		// Opening a section adds it as the newest recent: 69 + 1 = 70.
		tapItem(page(), PageItemView.class, "Lighting");
		assertTrue(waitFor(() -> recents().get(0).equals("CATEGORY:Lighting")));
		assertEquals(70, recents().size());
		back();
		// A 71st recent trims the list back to 70 by dropping old1, the lowest time, so old2 is
		// now last at index 69.
		tapItem(page(), PageItemView.class, "Birch Home");
		assertTrue(waitFor(() -> recents().get(0).equals("CATALOG:Birch Home")));
		assertEquals("the oldest goes", "[CATALOG:Birch Home, CATEGORY:Lighting, CATEGORY:old69]", recents().subList(0, 3).toString());
		assertEquals("CATEGORY:old2", recents().get(69));

		// the catalog may have opened its printed pages by itself (S28): Back closes those first
		for (int i = 0; i < 3 && find(page(), PageItemView.class, "Lighting") == null; i++) {
			back();
		}
		tapItem(page(), PageItemView.class, "Lighting");
		// Reopening an item already in recents updates its time instead of adding a row: still 70,
		// with Birch Home second.
		assertTrue("opening again updates", waitFor(() -> recents().get(0).equals("CATEGORY:Lighting")));
		assertEquals(70, recents().size());
		assertEquals("CATALOG:Birch Home", recents().get(1));

		// A search adds no recent of its own; the product opened from its results does, and the
		// count stays capped at 70.
		search("lamp");
		tapItem(page(), SearchResultItemView.class, null);
		assertTrue(waitFor(() -> recents().get(0).equals("PRODUCT:Brass Table Lamp")));
		assertEquals("a search is no recent", "CATEGORY:Lighting", recents().get(1));
		assertEquals(70, recents().size());
	}

	/** A recent product whose stored row is gone opens by its id, looked up at the API. */
	@Test
	public void aRecentProductNoLongerStoredOpensByItsId() {
		toRoot();
		search("lamp");
		tapItem(page(), SearchResultItemView.class, null);
		assertTrue(waitFor(() -> "Brass Table Lamp".equals(title())));
		// The product's row is removed from the local product table, so the recent tile has no
		// stored row to open from.
		MainApp.dbHelper.getWritableDatabase().execSQL("DELETE FROM product WHERE ddkey = 1000101");
		openDrawerByHandle();
		tapItem(drawerView(R.id.recent_content), MyCatalogItemView.class, "Brass Table Lamp");
		assertTrue(waitFor(() -> !drawerOpen() && "Brass Table Lamp".equals(title())));
		// back on it from another page, it is tracked as that product
		search("lamp");
		back();
		// Searching and then pressing Back returns to the product, whose page view is logged under
		// the my_recents source with the product name.
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.anyMatch(l -> l.msg.equals("page /virt_product_detail/endlesscatalog-android/my_recents/Brass_Table_Lamp/"))));
	}

	private String title() {
		return ((TextView) page().findViewById(R.id.pageTitle)).getText().toString();
	}

	/** Taps the delete button on the drawer tile named name, then OK or Cancel in the confirmation. */
	private void delete(int listId, String name, boolean ok) {
		// The tile must already be in edit mode so that its delete button shows; the confirmation
		// text names the item.
		View tile = find(drawerView(listId), MyCatalogItemView.class, name);
		View delete = tile.findViewById(R.id.delete_button);
		assertTrue("delete shows in edit mode", delete.isShown());
		tap(delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertTrue(((TextView) confirm.findViewById(R.id.text)).getText().toString().contains(name));
		assertShowsText(confirm.findViewById(ok ? R.id.btn_ok : R.id.btn_cancel));
		tap(confirm.findViewById(ok ? R.id.btn_ok : R.id.btn_cancel));
		assertFalse(confirm.isShowing());
	}

	@Test
	public void drawerOpensClosesEditsDeletesAndOpensItems() {
		toRoot();
		openDrawerByHandle();
		View edit = drawerView(R.id.edit_button);
		// With nothing saved or recent, Edit is disabled.
		assertFalse("nothing to edit", edit.isEnabled());
		back();
		assertFalse(drawerOpen());
		assertTrue("Back only closed the drawer", page().findViewById(R.id.gallery).isShown());
		// Swiping from y 400 up to 100 opens the drawer, and the reverse swipe closes it.
		swipe(400, 100);
		assertTrue("swipe up opens", waitFor(this::drawerOpen));
		swipe(100, 400);
		assertTrue("swipe down closes", waitFor(() -> !drawerOpen()));

		tapItem(page(), PageItemView.class, "Lighting");
		tapAdd();
		back();
		openDrawerByHandle();
		assertTrue(waitFor(edit::isEnabled));
		assertEquals("[Lighting]", tiles(R.id.saved_content).toString());
		assertEquals("[Lighting]", tiles(R.id.recent_content).toString());
		// The same item shows in both lists: saving it also opened it, which adds it to recents.
		tapItem(drawerView(R.id.saved_content), MyCatalogItemView.class, "Lighting");
		assertTrue("a tap opens the item", waitFor(() -> !drawerOpen() && "Lighting".equals(title())));

		openDrawerByHandle();
		assertShowsText((TextView) edit);
		tap(edit);
		assertTrue(drawerView(R.id.done_button).isShown());
		// Cancel keeps the row; OK removes it from the table and from its tile, and the recent
		// copy is deleted separately.
		delete(R.id.saved_content, "Lighting", false);
		assertEquals("Cancel deletes nothing", "[CATEGORY:Lighting]", saved().toString());
		delete(R.id.saved_content, "Lighting", true);
		assertTrue(waitFor(() -> saved().isEmpty() && tiles(R.id.saved_content).isEmpty()));
		delete(R.id.recent_content, "Lighting", true);
		assertTrue(waitFor(() -> recents().isEmpty() && tiles(R.id.recent_content).isEmpty()));
		// Edit becomes disabled only once both lists are empty, and edit mode ends with the Done
		// button hidden.
		assertFalse("both lists empty: no Edit", edit.isEnabled());
		assertFalse(drawerView(R.id.done_button).isShown());
	}

	private void saveFromRoot(String name) {
		tapItem(page(), PageItemView.class, name);
		tapAdd();
		back();
	}

	@Test
	public void filterShowsTheCheckedTypesDoneNeedsOne() {
		toRoot();
		saveFromRoot("Lighting");
		saveFromRoot("Birch Home");
		openDrawerByHandle();
		assertTrue(waitFor(() -> tiles(R.id.saved_content).size() == 2));
		// Tapping the caption opens the type filter with all three types checked.
		tap(drawerView(R.id.caption));
		View filter = popup().getContentView();
		ListView list = filter.findViewById(R.id.list);
		View done = filter.findViewById(R.id.doneBtn);
		assertTrue(waitFor(() -> list.isItemChecked(0) && list.isItemChecked(1) && list.isItemChecked(2)));
		assertShowsText(filter.findViewById(R.id.deselectAllBtn));
		tap(filter.findViewById(R.id.deselectAllBtn));
		assertFalse("nothing checked: no Done", done.isEnabled());
		// With only row 0 checked, of the saved CATEGORY Lighting and CATALOG Birch Home only
		// Birch Home stays, so row 0 is the catalog type.
		tap(list.getChildAt(0));
		assertTrue(done.isEnabled());
		assertShowsText((TextView) done);
		tap(done);
		assertFalse(popup().isShowing());
		assertTrue(waitFor(() -> tiles(R.id.saved_content).toString().equals("[Birch Home]")));
	}

	@Test
	public void listsFollowTheUserAndTheMenuEntryTheLoginState() throws Exception {
		// a session signed in on the server in an earlier run, which also registered the device
		new java.net.URL("http://api.catalog-service.example/user/login.js?email=ann%40example.org&password=secret&flsid=mycat1")
				.openStream().close();
		// Session and device ids are written before start so the app resumes the signed-in
		// session; its uid then differs from "0", the uid seen after logout.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PREFS_SETTINGS, 0).edit()
				.putString("SESSION_ID", "mycat1").putString("DEVICE_ID", "mycat-device").commit();
		toRoot();
		assertTrue(waitFor(() -> Settings.INSTANCE.isLoggedIn() && !"0".equals(Settings.INSTANCE.getUid())));
		saveFromRoot("Lighting");
		openDrawerByHandle();
		assertTrue(waitFor(() -> tiles(R.id.saved_content).toString().equals("[Lighting]")));
		tap(drawerView(R.id.settings_button));
		ListView login = popup().getContentView().findViewById(R.id.list_login);
		// The first login-list entry reads as logout while signed in; choosing it and confirming
		// sets the uid back to "0".
		assertEquals(activity.getString(R.string.logout_thefind_btn), login.getItemAtPosition(0).toString());
		tap(login.getChildAt(0));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.logout_thefind_btn));
		assertTrue(waitFor(() -> "0".equals(Settings.INSTANCE.getUid())));
		// Because rows are filtered by uid, the signed-in user's Lighting disappears from both
		// lists, and Edit becomes disabled.
		assertTrue("the lists show the signed-out user's items", waitFor(() -> tiles(R.id.saved_content).isEmpty()
				&& tiles(R.id.recent_content).isEmpty()));
		assertFalse(drawerView(R.id.edit_button).isEnabled());

		tap(drawerView(R.id.settings_button));
		login = popup().getContentView().findViewById(R.id.list_login);
		// Signed out, the same entry becomes the social login, which opens the login page and from
		// there the sign-in dialog.
		assertEquals(activity.getString(R.string.login_fb_btn), login.getItemAtPosition(0).toString());
		tap(login.getChildAt(0));
		assertTrue("the login page shows", waitFor(() -> page().findViewById(R.id.login_fb_btn) != null));
		tap(page().findViewById(R.id.login_fb_btn));
		assertTrue("the social sign-in shows", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void optionsMenuHelpDisclaimersPolicyAndFeedback() {
		toRoot();
		openDrawerByHandle();
		tap(drawerView(R.id.settings_button));
		View menu = popup().getContentView();
		// Every row of the help, options and login lists must show its text.
		for (int id : new int[] {R.id.list_help, R.id.list_options, R.id.list_login}) {
			ListView list = menu.findViewById(id);
			for (int i = 0; i < list.getChildCount(); i++) {
				assertShowsText((TextView) list.getChildAt(i));
			}
		}
		ListView help = menu.findViewById(R.id.list_help);
		tap(help.getChildAt(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Help row 0 loads HTML containing the My Catalog heading into the dialog's WebView.
		assertTrue(shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webview)).getLastLoadData().data.contains("<h2>My Catalog</h2>"));
		tap(dialog.findViewById(R.id.done_btn));
		assertFalse(dialog.isShowing());

		ListView options = menu.findViewById(R.id.list_options);
		ViewAnimator animator = menu.findViewById(R.id.view_animator);
		// Options row 0 switches the animator to child 1, the disclaimers; send comments there
		// starts a mail, and back returns to child 0.
		tap(options.getChildAt(0));
		assertEquals("disclaimers", 1, animator.getDisplayedChild());
		for (int id : new int[] {R.id.send_comments, R.id.back_settings}) {
			assertShowsText(animator.findViewById(id));
		}
		tap(animator.findViewById(R.id.send_comments));
		assertMail();
		tap(animator.findViewById(R.id.back_settings));
		assertEquals(0, animator.getDisplayedChild());

		// Row 1 loads the privacy policy URL into a WebView dialog; row 2 starts a support mail.
		tap(options.getChildAt(1));
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("http://mobileapps.partners.example/main/PrivacyPolicy.fhtml",
				shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
		tap(dialog.findViewById(R.id.done_btn));
		tap(options.getChildAt(2));
		assertMail();
	}

	private void assertMail() {
		// Reads the next activity start the shadow recorded, which must be an ACTION_SENDTO to the
		// support address from resources.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + activity.getString(R.string.email_support), mail.getDataString());
	}

	@Test
	public void addSectionsDialogSavesTheCheckedSections() throws Exception {
		toRoot();
		openDrawerByHandle();
		tap(drawerView(R.id.add_btn));
		idle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof com.garnelix.endlesscatalog.dialog.AddSectionsDialog && dialog.isShowing());
		TextView button = dialog.findViewById(R.id.cancel_btn);
		// The button reads Cancel until a section is checked, and Done after that.
		assertEquals(activity.getString(R.string.cancel_btn), button.getText().toString());
		ViewAnimator menus = dialog.findViewById(R.id.view_animator);
		// Home & Garden opens its submenu; Bedding is checked there and saved as a CATEGORY when
		// Done is tapped.
		clickMenuItem(menus, "Home & Garden");
		clickMenuItem(menus, "Bedding");
		assertEquals(activity.getString(R.string.done_btn), button.getText().toString());
		assertShowsText(button);
		tap(button);
		assertFalse(dialog.isShowing());
		assertTrue(waitFor(() -> tiles(R.id.saved_content).toString().equals("[Bedding]")));
		assertEquals("[CATEGORY:Bedding]", saved().toString());
	}

	private void clickMenuItem(ViewAnimator menus, String name) {
		ListView list = (ListView) menus.getCurrentView();
		// Half a second lets the current list lay out its rows before they are scanned.
		idle(500);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Utils.findViewByType((ViewGroup) row, TextView.class).stream()
					.anyMatch(t -> name.equals(((TextView) t).getText().toString()))) {
				tap(row);
				return;
			}
		}
		// If the current menu has no row with that text, the test fails here.
		throw new AssertionError("no " + name);
	}
}
