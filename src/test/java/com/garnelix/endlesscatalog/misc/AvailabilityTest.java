/*
 * Exercises the store-availability dialog opened from a product page and the location settings
 * dialog. The location comes from a saved zip, a typed zip or a simulated GPS fix. Each test sets
 * the zip in Settings.INSTANCE before the dialog opens, and the dialog then shows either the store
 * list or the no-location panel. Results arrive after background work, so the helpers wait with
 * waitFor or settle rather than asserting at once.
 */
package com.garnelix.endlesscatalog.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.dialog.SettingsDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J25 store availability from product details, J26 the location settings dialog. */
public class AvailabilityTest extends AppTestBase {

	/** Cover tap, the first-run help tap, the root page. */
	private MainActivity startToRoot() {
		MainActivity activity = start();
		for (int i = 0; i < 2; i++) {
			tap(page(activity));
		}
		return activity;
	}

	/** Finds product 1000001 by search, opens it and taps "check nearby stores". */
	private Dialog checkAvailability(MainActivity activity) {
		openProduct(activity, "Linen Summer Dress");
		// The button may appear only after the product page loads, so it is polled for before
		// being tapped.
		assertTrue(waitFor(() -> activity.findViewById(R.id.check_availability_btn) != null
				&& activity.findViewById(R.id.check_availability_btn).isShown()));
		assertShowsText(activity.findViewById(R.id.check_availability_btn));
		tap(activity.findViewById(R.id.check_availability_btn));
		return ShadowDialog.getLatestDialog();
	}

	private static ListView storesShown(Dialog dialog) {
		ListView list = dialog.findViewById(R.id.list);
		// The list becomes visible only when stores have been found; it is returned so callers can
		// check its rows.
		assertTrue(waitFor(() -> list.getVisibility() == View.VISIBLE));
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Lets a second of background work and looper time pass. */
	private static void settle() throws InterruptedException {
		// Ten rounds of 50 ms looper time plus 100 ms of real sleep give background threads wall
		// time, and let the results they post run.
		for (int i = 0; i < 10; i++) {
			idle(50);
			Thread.sleep(100);
		}
	}

	@Test
	public void savedZipListsNearbyStores() {
		MainActivity activity = startToRoot();
		Settings.INSTANCE.setLocationZip("94301");
		ListView list = storesShown(checkAvailability(activity));

		// The saved zip yields two stores; row 0's address ends with city, state, zip and country,
		// and its phone is prefixed "Tel: ".
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Acme Outfitters Palo Alto", text(row, R.id.store_name));
		assertTrue(text(row, R.id.store_address).endsWith("Palo Alto CA 94301 US"));
		assertEquals("Tel: 650-555-0101", text(row, R.id.store_phone));
	}

	@Test
	public void withoutLocationATypedZipIsSavedAndSearched() throws Exception {
		MainActivity activity = startToRoot();
		Settings.INSTANCE.setLocationZip(null);
		Dialog dialog = checkAvailability(activity);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.no_location_panel).getVisibility());
		View search = dialog.findViewById(R.id.search_btn);
		EditText zip = dialog.findViewById(R.id.location_edit);
		// A blank zip keeps search disabled; a padded one enables it and is stored trimmed, and a
		// zip with no stores shows the empty message with the list hidden.
		zip.setText("  ");
		assertFalse(search.isEnabled());
		zip.setText(" 99999 ");
		assertTrue(search.isEnabled());
		tap(search);

		assertEquals("99999", Settings.INSTANCE.getLocationZip());
		assertTrue(waitFor(() -> dialog.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, dialog.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void gpsFixAfterClosingIsUsedByTheNextCheck() throws Exception {
		MainActivity activity = startToRoot();
		Settings.INSTANCE.setLocationZip(null);
		Dialog dialog = checkAvailability(activity);
		for (int id : new int[] {R.id.search_btn, R.id.use_gps_btn, R.id.close_btn}) {
			assertShowsText(dialog.findViewById(id));
		}
		// GPS is requested and the dialog closed before any fix comes; the fix that arrives
		// afterwards must not fill the closed dialog's list.
		tap(dialog.findViewById(R.id.use_gps_btn));
		tap(dialog.findViewById(R.id.close_btn));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.7885);
		fix.setLongitude(-122.4052);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
		assertEquals(View.GONE, dialog.findViewById(R.id.list).getVisibility());

		// The next check opens with the remembered fix: no no-location panel, and the nearest
		// store listed first.
		tap(activity.findViewById(R.id.check_availability_btn));
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, again.findViewById(R.id.no_location_panel).getVisibility());
		assertEquals("Acme Outfitters Union Square", text(storesShown(again).getAdapter().getView(0, null, null), R.id.store_name));
	}

	/** The user moves: no store near the first fix, some near the next one, half a minute on. */
	@Test
	public void aLaterFixWithStoresHidesTheNoStoresMessage() throws Exception {
		MainActivity activity = startToRoot();
		Settings.INSTANCE.setLocationZip(null);
		Dialog dialog = checkAvailability(activity);
		tap(dialog.findViewById(R.id.use_gps_btn));
		View empty = dialog.findViewById(R.id.emptyMessage);
		// First comes a fix with no stores nearby, then one with stores: the empty message shows
		// after the first and hides after the second.
		double[][] fixes = {{0, 0}, {37.7885, -122.4052}};
		for (double[] at : fixes) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(at[0]);
			fix.setLongitude(at[1]);
			// Thirty seconds pass before each fix, and the fix is stamped with the clock after
			// that, so each one is current when it arrives.
			idle(30000);
			fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			settle();
			assertEquals(at[0] == 0 ? View.VISIBLE : View.GONE, empty.getVisibility());
		}
		assertEquals("Acme Outfitters Union Square", text(storesShown(dialog).getAdapter().getView(0, null, null), R.id.store_name));
	}

	@Test
	public void locationSettingsFromMyCatalogOptionsEditsTheZip() {
		MainActivity activity = startToRoot();
		Settings.INSTANCE.setLocationZip("94301");
		// Options row 3 of My Catalog's menu opens the settings dialog, prefilled with the saved
		// zip.
		tap(activity.findViewById(R.id.handle));
		assertTrue(waitFor(() -> activity.findViewById(R.id.settings_button).isShown()));
		tap(activity.findViewById(R.id.settings_button));
		View options = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = options.findViewById(R.id.list_options);
		tap(list.getChildAt(3));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SettingsDialog);
		EditText zip = dialog.findViewById(R.id.location_edit);
		assertEquals("94301", zip.getText().toString());
		for (int id : new int[] {R.id.location_edit, R.id.reset_location_btn, R.id.save_btn, R.id.cancel_btn}) {
			assertShowsText(dialog.findViewById(id));
		}
		// Save stores the trimmed zip. Reset followed by Cancel leaves both the zip and the field
		// unchanged. Reset followed by Save clears the zip to null.
		zip.setText(" 94612 ");
		tap(dialog.findViewById(R.id.save_btn));
		assertEquals("94612", Settings.INSTANCE.getLocationZip());

		dialog.show();
		idle(500);
		tap(dialog.findViewById(R.id.reset_location_btn));
		tap(dialog.findViewById(R.id.cancel_btn));
		assertEquals("94612", Settings.INSTANCE.getLocationZip());
		dialog.show();
		idle(500);
		assertEquals("94612", zip.getText().toString());
		tap(dialog.findViewById(R.id.reset_location_btn));
		tap(dialog.findViewById(R.id.save_btn));
		assertNull(Settings.INSTANCE.getLocationZip());
	}
}
