/*
 * Drives the root page through its gallery, the tag filter popup, the sort popup and the issue
 * dialog, and checks what the gallery lists afterwards. rootNames reads the gallery's items as
 * RootItems and turns each into one string, so an expected list can name a catalog together with
 * its issue. popup returns the content of the latest popup window and fails the test if that
 * window is not showing. Each test opens the root page first, then taps through a popup or dialog
 * and polls with waitFor until the gallery has reloaded before comparing.
 */
package com.garnelix.endlesscatalog.views.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.dialog.SelectCatalogIssueDialog;
import com.garnelix.endlesscatalog.model.SortType;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RootPageBrowsingTest extends BrowsingTestBase {

	private List<String> rootNames() {
		List<String> names = new ArrayList<String>();
		for (Object item : items(current(R.id.gallery))) {
			// An item with no issue name gives its bare name, e.g. "Lighting". One with an issue
			// gives the name, a space and the issue, e.g. "Acme Outfitters" with "Summer 2024"
			// gives "Acme Outfitters Summer 2024".
			names.add(((RootItem) item).getName() + (((RootItem) item).getCatalogIssueName() == null ? "" : " " + ((RootItem) item).getCatalogIssueName()));
		}
		return names;
	}

	private View popup() {
		// Robolectric's shadow application records the popups shown, so the latest one is the
		// popup opened by the preceding tap. The isShowing assertion makes a tap that opened
		// nothing fail here, not later.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	@Test
	public void tagsFilterLimitsTheRootPageAndIsSaved() throws Exception {
		openRoot();
		tap(current(R.id.arrow_down));
		View popup = popup();
		Button done = popup.findViewById(R.id.doneBtn);
		assertShowsText(done);
		assertShowsText(popup.findViewById(R.id.deselectAllBtn));
		// With every tag deselected, the test expects Done to be disabled until at least one tag
		// is picked again.
		tap(popup.findViewById(R.id.deselectAllBtn));
		assertFalse(done.isEnabled());
		// Rows are picked by their position in the popup list, child 0 and child 3; the trailing
		// comments name them.
		tap(((ListView) popup.findViewById(R.id.list)).getChildAt(0)); // Men's Stuff: no catalog tagged "womens"
		tap(((ListView) popup.findViewById(R.id.list)).getChildAt(3)); // Home & Garden
		assertTrue(done.isEnabled());
		tap(done);

		// The gallery reloads in the background after Done, so the names are polled until they
		// match exactly and in this order.
		assertTrue(waitFor(() -> rootNames().equals(Arrays.asList("Birch Home Spring 2024", "Home & Garden", "Lighting"))));
		// Reflection reaches the SharedPreferences object held by Settings.INSTANCE, which is
		// where the app wrote the selection. The expected value "mens,home" holds the two picked
		// tags, comma-joined.
		java.lang.reflect.Field prefs = Settings.class.getDeclaredField("settings"); // Settings keeps the first process's file
		prefs.setAccessible(true);
		assertEquals("mens,home", ((android.content.SharedPreferences) prefs.get(Settings.INSTANCE)).getString("SELECTED_CATEGORIES", null));
	}

	@Test
	public void sortReordersTheRootPageAndTheCurrentOrderOnlyCloses() throws Exception {
		openRoot();
		// A stored position of 3 lets the test tell whether picking a sort order resets it.
		Settings.INSTANCE.setLastRootPagePosition(3);
		tap(current(R.id.sort_button));
		tap(((ListView) popup().findViewById(R.id.list)).getChildAt(0)); // Category, the current one
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// Picking the order that is already current only closes the popup, so the stored position
		// is still 3.
		assertEquals(3, Settings.INSTANCE.getLastRootPagePosition());

		tap(current(R.id.sort_button));
		assertShowsText(current(R.id.sort_button));
		tap(((ListView) popup().findViewById(R.id.list)).getChildAt(1)); // Latest
		// After Latest, the gallery reloads with five entries; only the first three are compared
		// by name.
		assertTrue(waitFor(() -> rootNames().size() == 5));
		assertEquals(Arrays.asList("Acme Outfitters Summer 2024", "Birch Home Spring 2024", "Acme Outfitters Spring 2024"), rootNames().subList(0, 3));
		// After the re-sort, the first item view's position is 0 and the stored root position is
		// reset to 0; the button label becomes SortType.LATEST's string.
		assertEquals(0, (int) itemViews(current(R.id.gallery)).get(0).getItemPosition()); // items count from 0 again
		assertEquals(SortType.LATEST.toString(), ((Button) current(R.id.sort_button)).getText().toString());
		assertEquals(0, Settings.INSTANCE.getLastRootPagePosition());
	}

	@Test
	public void aCatalogWithSeveralIssuesOffersThemNewestFirst() throws Exception {
		openRoot();
		// A catalog with more than one issue opens a SelectCatalogIssueDialog instead of the
		// catalog itself.
		tap(itemViews(current(R.id.gallery)).get(0)); // Acme Outfitters, 2 issues
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SelectCatalogIssueDialog && dialog.isShowing());
		View issues = dialog.findViewById(R.id.issue_gallery);
		// The issue gallery fills asynchronously, so its size is polled before the issue names are
		// read.
		assertTrue(waitFor(() -> items(issues).size() == 2));
		assertEquals(Arrays.asList("Summer 2024", "Spring 2024"), Arrays.asList(
				((RootItem) items(issues).get(0)).getCatalogIssueName(), ((RootItem) items(issues).get(1)).getCatalogIssueName()));

		tap(itemViews(issues).get(0));
		// The dialog closes at once; the catalog page's subtitle is then polled with waitLonger
		// until it shows the chosen issue.
		assertFalse(dialog.isShowing());
		assertTrue(waitLonger(() -> "Summer 2024".equals(((TextView) current(R.id.pageSubTitle)).getText().toString())));
		assertEquals("Acme Outfitters", ((TextView) current(R.id.pageTitle)).getText().toString());
	}
}
