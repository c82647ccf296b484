/*
 * Walks the section tree under the third root tile and checks which sections each level lists and
 * where a leaf section leads. sectionNames reads the gallery's items as OntologyNodes. tapSection
 * taps the shown item view whose data is a node of that name, and fails the test if no such view
 * is shown. One test edits a database row before opening the sections, so the page reads the
 * changed value.
 */
package com.garnelix.endlesscatalog.views.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Home & Garden (root place 2) holds Lighting (Table Lamps, Pendant Lamps) and Bedding. */
public class SectionsBrowsingTest extends BrowsingTestBase {

	private List<String> sectionNames() {
		List<String> names = new ArrayList<String>();
		for (Object node : items(current(R.id.gallery))) {
			names.add(((OntologyNode) node).getName());
		}
		return names;
	}

	private void tapSection(String name) {
		for (TemplateItemView<?> view : itemViews(current(R.id.gallery))) {
			// The instanceof check skips views with null data or data that is not an OntologyNode,
			// so only sections can match.
			if (view.getData() instanceof OntologyNode && name.equals(((OntologyNode) view.getData()).getName())) {
				tap(view);
				return;
			}
		}
		// Reaching here means no shown view matched, so the test fails and names the section it
		// looked for.
		throw new AssertionError(name + " not shown");
	}

	@Test
	public void sectionsOpenTheirSubSectionsAndAnEmptyLeafSearchesItsQuery() throws Exception {
		openRoot();
		// Index 2 is the third root tile, the section named in the class comment.
		tap(itemViews(current(R.id.gallery)).get(2));
		assertTrue(waitFor(() -> sectionNames().equals(Arrays.asList("Lighting", "Bedding"))));
		assertEquals("Home & Garden", text(current(R.id.page_tollbar), R.id.pageTitle));
		tapSection("Lighting");
		assertTrue(waitFor(() -> sectionNames().equals(Arrays.asList("Table Lamps", "Pendant Lamps"))));
		tapSection("Table Lamps");
		// A leaf opens no further section page: the holder becomes a SearchResultViewHolder titled
		// with the leaf's name, and the leaf node's query is then checked.
		assertTrue(waitFor(() -> holder() instanceof SearchResultViewHolder && "Table Lamps".equals(text(current(R.id.page_tollbar), R.id.pageTitle))));
		assertEquals("table lamp", ((OntologyNode) holder().getData()).getQuery());
	}

	@Test
	public void aSectionWithNoChildrenSaysThePageIsNotAvailable() throws Exception {
		openRoot();
		// The row is changed before the root tile is tapped, so the section page reads Bedding
		// with empty set to 0.
		MainApp.dbHelper.getWritableDatabase().execSQL("UPDATE ontology_node SET empty = 0 WHERE node_key = 'home-bedding'");
		tap(itemViews(current(R.id.gallery)).get(2));
		assertTrue(waitFor(() -> sectionNames().size() == 2));
		tapSection("Bedding");
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Every TextView in the dialog's decor view is searched for the message string, so the
		// check does not depend on which view inside the dialog shows it.
		assertTrue(views(dialog.getWindow().getDecorView(), android.widget.TextView.class).stream()
				.anyMatch(t -> t.getText().toString().equals(activity.getString(R.string.page_not_available_dialog_message))));
	}
}
