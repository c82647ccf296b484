package com.garnelix.endlesscatalog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.service.IServiceListener;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.service.UpdateService;
import com.garnelix.endlesscatalog.utils.CacheManager;
import com.garnelix.endlesscatalog.views.SearchResultItemView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import stubserver.StubServer;

/**
 * Runs the app as Android would (MainApp from the manifest, then MainActivity) against the stub
 * server, which every http host reaches through the JVM proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestBase.AndroidTabHost.class, AppTestBase.AndroidTabSpec.class })
public abstract class AppTestBase {

	/** Android's own tabs, which switch on a tap (Robolectric's stand-in neither shows one tab nor takes taps). */
	@Implements(TabHost.class)
	public static class AndroidTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class AndroidTabSpec {
	}

	protected static StubServer server;

	static {
		try {
			server = StubServer.start(new File("stubs/data"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.useAsProxy();
	}

	protected ActivityController<MainActivity> controller;

	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(1000);
		return controller.get();
	}

	/** Views given together are tapped in quick succession, before the app runs on. */
	protected void tap(View... views) {
		for (View view : views) {
			touch(view);
		}
		idle(1000);
	}

	protected void tap(View view, long after) {
		touch(view);
		idle(after);
	}

	/**
	 * A finger down and up at the middle of the view, or of its part on the screen, given to the
	 * window that shows it (the activity's window passes it through the activity, a dialog's through
	 * the dialog).
	 */
	private static void touch(View view) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		View window = view.getRootView();
		float x = Math.min(xy[0] + view.getWidth() / 2f, (xy[0] + window.getWidth()) / 2f), y = xy[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The page shown now: the main frame's top child. */
	protected static View page(MainActivity activity) {
		ViewGroup frame = activity.findViewById(R.id.mainFrame);
		return frame.getChildAt(frame.getChildCount() - 1);
	}

	/** The first view under root, itself included, that passes the test. */
	protected static View find(View root, Predicate<View> test) {
		if (test.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** From a page with the toolbar: its search button, the Products tab, the typed query, Search. */
	protected void search(MainActivity activity, String query) {
		tap(page(activity).findViewById(R.id.search_button));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView tab = (TextView) ((TabHost) dialog.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1);
		assertShowsText(tab);
		tap(tab);
		((EditText) dialog.findViewById(R.id.searchText)).setText(query);
		idle(300);
		TextView go = dialog.findViewById(R.id.search_btn);
		assertShowsText(go);
		tap(go);
	}

	/** Searches for the product's title and taps the product among the results: its details. */
	protected void openProduct(MainActivity activity, String title) {
		search(activity, title);
		Predicate<View> product = v -> v instanceof SearchResultItemView && v.isShown()
				&& ((SearchResultItemView) v).getData() != null && title.equals(((SearchResultItemView) v).getData().getTitle());
		assertTrue(waitFor(() -> find(page(activity), product) != null));
		tap(find(page(activity), product));
	}

	/** The text view shows its whole text: each line fits, none is cut short, no word is broken. */
	protected static void assertShowsText(TextView view) {
		Layout layout = view.getLayout();
		float room = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
		for (int i = 0; i < layout.getLineCount(); i++) {
			int end = layout.getLineEnd(i);
			assertTrue(view.getText() + ": line " + i, layout.getLineWidth(i) <= room && layout.getEllipsisCount(i) == 0
					&& (end == view.length() || Character.isWhitespace(view.getText().charAt(end - 1))));
		}
	}

	/** Runs the main looper for the given time of the app's clock. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background work and the main looper run until the condition holds (30 s at most). */
	protected static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			idle(50);
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	private IServiceListener apiListener;

	/** The API addresses the app asks for from now on, up to the next call or the test's end. */
	protected List<String> apiRequests() {
		TheFindService.INSTANCE.removeServiceListener(apiListener);
		List<String> requested = new CopyOnWriteArrayList<String>();
		apiListener = new IServiceListener() {
			public void requested(String url) {
				requested.add(url);
			}

			public void responsed(String response) {
			}

			public void failed(String message) {
			}
		};
		TheFindService.INSTANCE.addServiceListener(apiListener);
		return requested;
	}

	/** The app's static state outlives one test's application: the next test starts afresh. */
	@After
	public void releaseApp() throws Exception {
		waitFor(() -> UpdateService.getUpdateTask() == null);
		TheFindService.INSTANCE.removeServiceListener(apiListener);
		if (MainApp.dbHelper != null) {
			OpenHelperManager.release();
			MainApp.dbHelper = null;
		}
		MainApp.imageCache = null;
		newSettings();
		// So is the storage receiver's registration, which belonged to the last application.
		java.lang.reflect.Field cacheManager = CacheManager.class.getDeclaredField("instance");
		cacheManager.setAccessible(true);
		cacheManager.set(null, null);
		// And so is the analytics singleton with its thread.
		java.lang.reflect.Field analytics = Analitics.class.getDeclaredField("instance");
		analytics.setAccessible(true);
		analytics.set(null, null);
	}

	/** Settings as a new process reads them: a fresh instance that loads the prefs file again. */
	protected static void newSettings() {
		try {
			java.lang.reflect.Constructor<Settings> constructor = Settings.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			Settings.INSTANCE = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
