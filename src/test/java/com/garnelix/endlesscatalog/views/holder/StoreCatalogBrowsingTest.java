package com.garnelix.endlesscatalog.views.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.views.PdfProductItemView;
import com.garnelix.endlesscatalog.views.StoreCatalogCoverPageView;
import com.garnelix.endlesscatalog.views.StoreCatalogPageImageView;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** Birch Home (root place 1): page 1 holds 1000101-1000102, page 2 holds 1000103-1000106. */
public class StoreCatalogBrowsingTest extends BrowsingTestBase {

	private StoreCatalogViewHolder catalog() {
		return (StoreCatalogViewHolder) holder();
	}

	/** The printed page selected in the middle of the screen. */
	private StoreCatalogPageImageView page() {
		List<StoreCatalogPageImageView> pages = views(activity.getWindow().getDecorView(), StoreCatalogPageImageView.class);
		return pages.isEmpty() ? null : (StoreCatalogPageImageView) ((AdapterView<?>) pages.get(0).getParent()).getSelectedView();
	}

	@Test
	public void aCatalogShowsItsProductsLookedUpAtTheApiStoredAndTheLastVisitRestored() throws Exception {
		openRoot();
		openCatalog(1, 6);
		assertEquals(6, MainApp.dbHelper.getDao(Product.class).countOf());
		assertEquals("Birch Home", ((android.widget.TextView) current(R.id.pageTitle)).getText().toString());
		assertTrue(current(R.id.pageTitle).getBackground() instanceof android.graphics.drawable.ColorDrawable); // the catalog colour
		assertTrue(((AdapterView<?>) current(R.id.gallery)).getAdapter().getView(0, null, null) instanceof StoreCatalogCoverPageView);
		// Back on the root page, the catalog is opened again on its last visit, now with its
		// products stored (on the first visit the restore can come before their lookup ends).
		// Columns take two to four products at random; one in the first column is restored to the
		// cover (a visit left on the cover stores it), so the last visit set is 1000106, never there.
		for (int i = 0; i < 3 && !(holder() instanceof RootPageViewHolder); i++) {
			back();
		}
		idle(1000);
		MainApp.dbHelper.getWritableDatabase().execSQL("UPDATE store_catalog SET last_visit_product_ddkey = 1000106 WHERE _id = 3");
		// The first entry's product is looked up again; the stored ones are each shown once.
		MainApp.dbHelper.getWritableDatabase().execSQL("UPDATE store_catalog_page_product SET product = NULL WHERE ddkey = 1000101");
		openCatalog(1, 6);
		AdapterView<?> gallery = current(R.id.gallery);
		List<Long> ddkeys = new ArrayList<Long>();
		for (Object item : items(gallery)) {
			ddkeys.add(((StoreCatalogPageProduct) item).getDdkey());
		}
		Collections.sort(ddkeys);
		assertEquals(Arrays.asList(1000101L, 1000102L, 1000103L, 1000104L, 1000105L, 1000106L), ddkeys);
		assertTrue(waitFor(() -> gallery.getSelectedItemPosition() > 0));
		boolean found = false;
		for (Object item : ((com.garnelix.endlesscatalog.adapter.AbstractDataAdapter<?, ?>) gallery.getAdapter()).getPositionData(gallery.getSelectedItemPosition())) {
			found |= ((StoreCatalogPageProduct) item).getDdkey() == 1000106;
		}
		assertTrue(found);
	}

	/** The API answers no product for it; drawn as the start draws, so the page's spinners turn meanwhile. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCatalogWithNoProductsSaysSo() throws Exception {
		File none = File.createTempFile("products", ".json");
		Files.writeString(none.toPath(), "{\"products\": []}");
		server.serveProducts(none);
		ShadowView.setUseRealDrawTraversals(true);
		try {
			openRoot();
			tap(itemViews(current(R.id.gallery)).get(1));
			assertTrue(waitFor(() -> says(activity.getString(R.string.no_products_avail))));
		} finally {
			ShadowView.setUseRealDrawTraversals(false);
			server.serveProducts(null);
			none.delete();
		}
	}

	@Test
	public void printedPagesZoomAndATapJumpsToThePageProducts() throws Exception {
		openRoot();
		openCatalog(1, 6);
		assertTrue(waitFor(() -> catalog().isPdfViewMode() && page() != null)); // the first thumb opens them
		back();
		assertFalse(catalog().isPdfViewMode());
		assertTrue(holder() instanceof StoreCatalogViewHolder);

		// The cover is wider than the screen: the finger moves it to bring its thumb in, and taps it.
		draw(current(R.id.gallery), 0.9f, -0.75f, 400);
		draw(current(R.id.gallery), 0.9f, -0.75f, 400);
		tap(views(activity.getWindow().getDecorView(), StoreCatalogCoverPageView.class).get(0).getThumb());
		assertTrue(waitFor(() -> catalog().isPdfViewMode() && page() != null));
		StoreCatalogPageImageView page = page();
		assertTrue(waitFor(() -> page.getImage().getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
		tap(page, 100);
		tap(page, 1000);
		assertNotEquals(1f, page.getImage().getCurrentZoom(), 0.01f);
		tap(page, 100);
		tap(page, 1000); // zoomed back
		tap(page);
		assertTrue(waitFor(() -> !catalog().isPdfViewMode()));
		AdapterView<?> gallery = current(R.id.gallery);
		Object column = ((com.garnelix.endlesscatalog.adapter.AbstractDataAdapter<?, ?>) gallery.getAdapter()).getPositionData(gallery.getSelectedItemPosition() - 1);
		assertEquals(1000101, ((StoreCatalogPageProduct) ((List<?>) column).get(0)).getDdkey());
	}

	@Test
	public void thePageGridShowsThePageProductsAndATapOpensOne() throws Exception {
		openRoot();
		openCatalog(1, 6);
		assertTrue(waitFor(() -> catalog().isPdfViewMode() && page() != null));
		StoreCatalogPageImageView page = page();
		View bar = page.findViewById(R.id.no_products_msg);
		assertTrue(waitFor(() -> bar.isShown() && "See 2 items".equals(((android.widget.TextView) bar).getText().toString())));
		tap(bar);
		GridView grid = page.findViewById(R.id.list);
		assertTrue(waitFor(() -> grid.isShown() && views(grid, PdfProductItemView.class).size() == 2));
		tap(views(grid, PdfProductItemView.class).get(1));
		assertTrue(waitFor(() -> holder() instanceof ProductDetailsViewHolder && "Paper Pendant Lamp".equals(((android.widget.TextView) current(R.id.pageTitle)).getText().toString())));
	}

	@Test
	public void aPrintedPageWithNoProductsSaysSo() throws Exception {
		openRoot();
		MainApp.dbHelper.getWritableDatabase().execSQL("UPDATE store_catalog_page_product SET ddkey = 999 WHERE page_id = 5");
		openCatalog(1, 4);
		assertTrue(waitFor(() -> catalog().isPdfViewMode() && page() != null));
		View bar = page().findViewById(R.id.no_products_msg);
		assertTrue(waitFor(() -> bar.isShown() && activity.getString(R.string.no_products).equals(((android.widget.TextView) bar).getText().toString())));
	}

	/** The same placement of a product on a page, read twice, is one and the same. */
	@Test
	public void aPageProductReadTwiceIsEqual() throws Exception {
		Dao<StoreCatalogPageProduct, Integer> dao = MainApp.dbHelper.getDao(StoreCatalogPageProduct.class);
		assertEquals(dao.queryForId(1), dao.queryForId(1));
		assertEquals(dao.queryForId(1).hashCode(), dao.queryForId(1).hashCode());
	}
}
