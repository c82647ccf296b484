/*
 * Starts the main activity through the test base and exercises the cover page, the help page, the
 * root page, settings kept across a restart, and the toolbar navigation. Input goes through the
 * activity as key and touch events, each followed by idling so the queued work runs before the
 * next assertion. Page views are counted from log lines with the "GoogleAnalyticsTracker" tag.
 * gallery waits until the root gallery is shown with children, and tiles and firstVisibleItems
 * read only the PageItemViews that have data. Each test assigns activity from start() before it
 * calls a helper that touches views.
 */
package com.garnelix.endlesscatalog.views.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.utils.CacheHelper;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.views.PageItemView;
import com.garnelix.endlesscatalog.widgets.gallery.PageGallery;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The start: cover page, help page, root page, settings across a restart, navigation. */
public class StartPagesTest extends AppTestBase {

	/**
	 * Assigned by each test from start(). top, back, swipe and the view helpers read it, so none
	 * of them may run before it is set.
	 */
	private MainActivity activity;

	private View top() {
		return page(activity);
	}

	private void back() {
		// Only the ACTION_DOWN of the back key is dispatched. The following idle(1000) lets the
		// app's reaction run before the next check.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1000);
	}

	/** A fling from one point to another, through the activity as a finger gives it. */
	private void swipe(float x1, float y1, float x2, float y2) {
		// All events share the down time t. The moves are 10 ms apart and the up comes at t+50.
		// Each move covers a quarter of the way: for swipe(300, 200, 20, 200), x goes 230, 160, 90
		// and 20.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 4; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
		idle(1000);
	}

	/** Page views, which the analytics thread logs. */
	private static int tracked(String page) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			// Only messages starting with "page /", the name and "/" are counted, so
			// tracked("virt_help") counts help page views and no other page.
			count += item.msg.startsWith("page /" + page + "/") ? 1 : 0;
		}
		return count;
	}

	private PageGallery gallery() {
		View gallery = top().findViewById(R.id.gallery);
		// The lookup is captured once. If it found no gallery, the poll stays false and the
		// assertion fails, rather than the cast throwing.
		assertTrue(waitFor(() -> gallery != null && gallery.isShown() && ((ViewGroup) gallery).getChildCount() > 0));
		return (PageGallery) gallery;
	}

	private List<PageItemView> tiles() {
		List<PageItemView> tiles = new ArrayList<PageItemView>();
		for (View view : Utils.findViewByType(gallery(), PageItemView.class)) {
			// Views with no data are skipped, so only filled tiles are returned.
			if (((PageItemView) view).getData() != null) {
				tiles.add((PageItemView) view);
			}
		}
		return tiles;
	}

	/** The positions of the root items on the first page in sight. */
	private static List<Integer> firstVisibleItems(PageGallery gallery) {
		List<Integer> positions = new ArrayList<Integer>();
		// Child 0 of the gallery is taken as the first page in sight. The values are RootItem
		// positions, which is what the root position setting stores.
		for (View view : Utils.findViewByType((ViewGroup) gallery.getChildAt(0), PageItemView.class)) {
			if (((PageItemView) view).getData() != null) {
				positions.add(((RootItem) ((PageItemView) view).getData()).getPosition());
			}
		}
		return positions;
	}

	/** Cover, and the first time the help page, to the root page. */
	private PageGallery toRootPage() {
		tap(top());
		// If no gallery is found after the first tap, the help page came between cover and root
		// page, and a second tap leaves it.
		if (top().findViewById(R.id.gallery) == null) {
			tap(top());
		}
		return gallery();
	}

	@Test
	public void coverShowsBackgroundCoversVersionDateAndArrow() throws Exception {
		activity = start();
		View cover = top();
		assertNotNull(cover.findViewById(R.id.cover_bg_image).getBackground());
		for (int id : new int[] { R.id.cover_img_1, R.id.cover_img_2, R.id.cover_img_3 }) {
			ImageView image = cover.findViewById(id);
			assertTrue(image.isShown());
			assertNotNull(image.getDrawable());
		}
		assertEquals("1.0", ((TextView) cover.findViewById(R.id.cover_version_name)).getText().toString());
		// The date view's private field "text" is read by reflection and compared with
		// Utils.formatSimpleDatetime of the current time.
		java.lang.reflect.Field text = cover.findViewById(R.id.cur_date).getClass().getDeclaredField("text");
		text.setAccessible(true);
		assertEquals(Utils.formatSimpleDatetime(System.currentTimeMillis()), text.get(cover.findViewById(R.id.cur_date)));
		View arrow = cover.findViewById(R.id.left_arrow);
		assertTrue(((AnimationDrawable) arrow.getBackground()).isRunning());
		assertTrue(arrow.getAnimation() instanceof RotateAnimation);
		// Exactly one page view of the cover is expected, and the tap that follows must hide the
		// cover.
		assertTrue(waitFor(() -> tracked("virt_home") == 1));

		tap(cover);
		assertFalse(cover.isShown());
	}

	@Test
	public void aLeftSwipeOnTheCoverOpensTheCatalog() {
		activity = start();
		View cover = top();
		swipe(300, 200, 20, 200);
		assertFalse(cover.isShown());
		assertTrue(waitFor(() -> tracked("virt_help") == 1));
	}

	@Test
	public void coverImagesHideWhenTheyCannotBeDecoded() {
		// A cover file name is stored before start, and the image cache is replaced by one whose
		// getImage throws OutOfMemoryError. The test expects all three cover images to be GONE
		// instead of the start failing.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString("COVER_1", "cover.png").commit();
		MainApp.imageCache = new CacheHelper(RuntimeEnvironment.getApplication()) {
			@Override
			public Bitmap getImage(String fileName) {
				throw new OutOfMemoryError();
			}
		};
		activity = start();
		for (int id : new int[] { R.id.cover_img_1, R.id.cover_img_2, R.id.cover_img_3 }) {
			assertEquals(View.GONE, top().findViewById(id).getVisibility());
		}
	}

	@Test
	public void helpShowsOnceOnTheFirstCatalogRequestAndFromTheToolbar() {
		activity = start();
		tap(top());
		assertTrue(waitFor(() -> tracked("virt_help") == 1));
		// The first tap leads to the help page, which has no gallery; the left swipe then leaves
		// it for the root page.
		assertNull(top().findViewById(R.id.gallery));
		swipe(300, 200, 20, 200);
		gallery();

		// Help from the toolbar logs a second help page view, and a tap leaves it for the root
		// page again.
		tap(top().findViewById(R.id.help_button));
		assertTrue(waitFor(() -> tracked("virt_help") == 2));
		tap(top());
		gallery();

		// Shown once: the cover now leads straight to the root page.
		tap(top().findViewById(R.id.logo));
		// Back on the cover via the logo, one tap is enough to reach the gallery, since the help
		// page is not shown again.
		tap(top());
		gallery();
	}

	@Test
	public void rootPageShowsTheStarterCatalogAndAsksBeforeExit() {
		activity = start();
		toRootPage();
		List<String> names = new ArrayList<String>();
		for (PageItemView tile : tiles()) {
			names.add(((RootItem) tile.getData()).getName());
		}
		// Four filled tiles are expected, in this order.
		assertEquals("[Acme Outfitters, Birch Home, Home & Garden, Lighting]", names.toString());
		assertTrue(waitFor(() -> tracked("virt_browse") == 1));

		// The first back returns to the cover. The second shows an exit AlertDialog without
		// finishing the activity; only its positive button finishes it.
		back();
		assertNotNull(top().findViewById(R.id.cover_bg_image));
		back();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertShowsText(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsAndTheRootPositionAreReadBackAfterARestart() throws Exception {
		// The Lighting row is copied twelve times at positions 100 to 111. Clearing the id makes
		// dao.create insert a new row each time, which gives the root page enough items to swipe
		// past its first page.
		Dao<RootItem, Integer> dao = MainApp.dbHelper.getDao(RootItem.class);
		RootItem section = dao.queryForEq("name", "Lighting").get(0);
		for (int i = 0; i < 12; i++) {
			section.setId(null);
			section.setPosition(100 + i);
			dao.create(section);
		}
		activity = start();
		// First start: the new device id is registered with the API (over https, through the proxy).
		String deviceId = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getString("DEVICE_ID", null);
		assertNotNull(deviceId);
		// On the first start the device id stored in the "settings" preferences must reach the
		// test server's settings under that key.
		assertTrue(waitFor(() -> deviceId.equals(server.settings().get("catalog.android.device-id"))));
		PageGallery gallery = toRootPage();
		swipe(300, 250, 20, 250);
		swipe(300, 250, 20, 250);
		// Two left swipes must move the gallery off position 0. The idle that follows gives the
		// app time to store the position of the first item in sight.
		assertTrue(gallery.getFirstVisiblePosition() > 0);
		idle(3000);
		int first = firstVisibleItems(gallery).get(0);
		assertEquals(first, Settings.INSTANCE.getLastRootPagePosition());
		// The activity is torn down and the settings replaced; the request list is taken before
		// the new start, so it records only that start's requests.
		controller.pause().stop().destroy();

		newSettings();
		List<String> requested = apiRequests();
		activity = start();
		// The second cover slot is set at this point in the new start.
		assertNotNull(Settings.INSTANCE.getCoverImage(2));
		// The user info request comes after the settings task would have started: the id is not sent again.
		assertTrue(waitFor(() -> requested.toString().contains("/user/info.js")));
		assertFalse(requested.toString().contains("/user/settings.js"));
		// No help page again: the cover leads straight to the root page, at the remembered item.
		tap(top());
		// The gallery must open with the remembered item on its first page in sight.
		assertTrue(firstVisibleItems(gallery()).contains(first));
	}

	@Test
	public void navigationCrossFadesBackHomeAndLogo() {
		activity = start();
		toRootPage();
		ViewGroup frame = activity.findViewById(R.id.mainFrame);
		// Three rounds leave the section page in different ways: the back button, the home button,
		// and 0, which stands for the back key.
		for (int button : new int[] { R.id.back_button, R.id.home_button, 0 }) {
			int[] at = new int[2];
			// The third tile is tapped with a raw down and up 5 px inside its top-left corner, as
			// a finger would.
			tiles().get(2).getLocationInWindow(at);
			long t = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
			// Task by task until both pages are in the frame: the cross-fade, when Back is swallowed.
			for (int i = 0; i < 10000 && frame.getChildCount() < 2; i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			assertEquals(2, frame.getChildCount());
			back();
			assertEquals(1, frame.getChildCount());
			TextView backButton = top().findViewById(R.id.back_button);
			// The section page's toolbar fills in once its node is loaded in the background.
			assertTrue(waitFor(backButton::isShown));
			assertEquals(activity.getString(R.string.catalogTitle), backButton.getText().toString());
			assertShowsText(backButton);
			// In each round, the root gallery must come back with its back button hidden.
			if (button == 0) {
				back();
			} else {
				tap(top().findViewById(button));
			}
			gallery();
			assertFalse(top().findViewById(R.id.back_button).isShown());
		}
		// The logo on the root page leads back to the cover.
		tap(top().findViewById(R.id.logo));
		assertNotNull(top().findViewById(R.id.cover_bg_image));
	}
}
