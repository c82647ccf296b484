/*
 * Checks analytics, install-referrer handling and the ad SDK connection. It reads the messages the
 * tracker classes log under their tags through ShadowLog, and the referrer stored in preferences.
 * logs() turns a tag's entries into plain message strings, so tests can match prefixes or whole
 * lines.
 */
package com.garnelix.endlesscatalog.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.analitics.Analitics;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** J30 analytics, J31 install referrer, J33 the ad SDK connection. */
public class TrackingTest extends AppTestBase {

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void pageViewsAndEventsReachTheTracker() {
		MainActivity activity = start();
		tap(page(activity));
		// Leaving the cover logs an open_app event and a page view of the home page.
		assertTrue(waitFor(() -> logs("GoogleAnalyticsTracker").stream().anyMatch(msg -> msg.startsWith("event open_app/"))));
		assertTrue(logs("GoogleAnalyticsTracker").contains("page /virt_home/endlesscatalog-android/?art=1"));
	}

	@Test
	public void pageViewsWaitForTheTrackerButEventsAreDropped() {
		start();
		Analitics analitics = Analitics.getInstance();
		// While the tracker is stopped, a page view is held and sent once it starts again, whereas
		// an event is lost.
		analitics.stop();
		analitics.trackPage("virt_test", "queued");
		analitics.trackEvent("test", "dropped", "");
		analitics.start();
		assertTrue(waitFor(() -> logs("GoogleAnalyticsTracker").contains("page /virt_test/endlesscatalog-android/queued/")));
		assertFalse(logs("GoogleAnalyticsTracker").stream().anyMatch(msg -> msg.startsWith("event test/")));
	}

	@Test
	public void installReferrerIsDecodedRecordedAndForwarded() {
		MainActivity activity = start();
		// The referrer extra arrives URL-encoded; it is stored decoded in the asotracking
		// preferences, logged by the receiver and passed once to the ad SDK's referral tracker.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail"));
		idle(100);
		assertEquals("utm_source=news&utm_medium=mail",
				activity.getSharedPreferences("asotracking", Context.MODE_PRIVATE).getString("referrer", null));
		assertTrue(logs("AnalyticsReceiver").contains("referrer utm_source=news&utm_medium=mail"));
		assertEquals(1, logs("TapjoyReferralTracker").size());
	}

	@Test
	public void installBroadcastWithoutReferrerIsDropped() {
		MainActivity activity = start();
		// A broadcast without the referrer extra stores, logs and forwards nothing.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		idle(100);
		assertNull(activity.getSharedPreferences("asotracking", Context.MODE_PRIVATE).getString("referrer", null));
		assertTrue(logs("AnalyticsReceiver").isEmpty());
		assertTrue(logs("TapjoyReferralTracker").isEmpty());
	}

	@Test
	public void adSdkConnectsAtStartAndIsReleasedAtDestroy() {
		start();
		// Destroying the activity releases the ad SDK connection; a new start connects again under
		// the app's package name.
		controller.destroy();
		List<String> logs = logs("TapjoyConnect");
		assertEquals("release", logs.get(logs.size() - 1));
		start();
		logs = logs("TapjoyConnect");
		assertEquals("connect com.garnelix.endlesscatalog", logs.get(logs.size() - 1));
	}
}
