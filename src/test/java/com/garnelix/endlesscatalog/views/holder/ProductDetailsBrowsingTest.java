/*
 * Tests product details pages opened from the Birch Home catalog on a tablet-size screen.
 * openProduct leads from the root page into the catalog, leaves its PDF view mode with back
 * presses, then taps the first fully visible visual product and returns that product. The tests
 * then compare the details page with the product's data and check the large-image toggle, swiping
 * to the next product, similar products and the visit button's intent.
 */
package com.garnelix.endlesscatalog.views.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.views.ProductDetailsView;
import com.garnelix.endlesscatalog.views.SearchResultItemView;
import com.garnelix.endlesscatalog.views.StoreCatalogPageProductView;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Products of the Birch Home catalog (root place 1), opened from its product pages. A tablet
 * screen: the catalog's pillar panel (600 px wide) leaves room for the product columns.
 */
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class ProductDetailsBrowsingTest extends BrowsingTestBase {

	private boolean showing(String title) {
		// True only when the details holder is shown and the toolbar title equals this title
		// exactly.
		return holder() instanceof ProductDetailsViewHolder && title.equals(text(current(R.id.page_tollbar), R.id.pageTitle));
	}

	/**
	 * Opens the catalog, leaves its printed pages, moves past the cover and taps a visual product;
	 * the stored data is first changed by the given statements.
	 */
	private Product openProduct(String... sql) throws Exception {
		openRoot();
		for (String statement : sql) {
			// The statements run once the root page is open and before the catalog is, so the
			// catalog loads the changed data.
			MainApp.dbHelper.getWritableDatabase().execSQL(statement);
		}
		// Root place 1, expected to hold 6 products.
		openCatalog(1, 6);
		assertTrue(waitFor(() -> ((StoreCatalogViewHolder) holder()).isPdfViewMode()));
		// waitFor calls this lambda again and again, so back is pressed repeatedly until the
		// catalog leaves PDF view mode.
		assertTrue(waitFor(() -> {
			back();
			return !((StoreCatalogViewHolder) holder()).isPdfViewMode();
		}));
		StoreCatalogPageProductView column = null;
		for (StoreCatalogPageProductView v : views(current(R.id.gallery), StoreCatalogPageProductView.class)) {
			int[] xy = new int[2];
			v.getLocationOnScreen(xy);
			// Only the first match is kept: shown, with a visual product, its left edge at or past
			// 0 and at least 10 px inside the gallery's right edge.
			if (column == null && v.isShown() && v.getData() != null && v.getData().getProduct().getIsVisual() && xy[0] >= 0
					&& xy[0] + 10 < current(R.id.gallery).getWidth()) {
				column = v;
			}
		}
		Product product = column.getData().getProduct();
		tap(column);
		assertTrue(waitFor(() -> showing(product.getTitle())));
		return product;
	}

	private ProductDetailsView shown() {
		// The gallery's selected view is the details view of the product shown now.
		return (ProductDetailsView) ((AdapterView<?>) current(R.id.gallery)).getSelectedView();
	}

	@Test
	public void productDetailsShowTheProductFlipAndToggleTheLargeView() throws Exception {
		Product product = openProduct();
		ProductDetailsView details = shown();
		String place = text(current(R.id.page_tollbar), R.id.pageSubTitle);
		// One digit for the place, e.g. "(3 of 6)".
		assertTrue(place, place.matches("\\(\\d of 6\\)"));
		// The price is truncated to an int, so a price of 49.99 must show "49".
		assertTrue(text(details, R.id.price).contains(String.valueOf((int) product.getPrice())));
		assertTrue(text(details, R.id.store).contains("Birch Home"));
		assertTrue(text(details, R.id.shipping).length() > 0);
		assertEquals(product.getDescription(), text(details, R.id.description));

		// Tapping the image hides the description and shows the save button; the details button
		// brings the description back.
		tap(details.findViewById(R.id.image));
		assertEquals(View.GONE, details.findViewById(R.id.description).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.save_btn).getVisibility());
		tap(details.findViewById(R.id.details_btn));
		assertEquals(View.VISIBLE, details.findViewById(R.id.description).getVisibility());

		swipeLeft(current(R.id.gallery));
		assertTrue(waitFor(() -> !showing(product.getTitle()) && holder() instanceof ProductDetailsViewHolder));
		// charAt(1) - '0' gives the place digit; from "(3 of 6)" the swipe must show "(4 of 6)".
		assertEquals("(" + (place.charAt(1) - '0' + 1) + " of 6)", text(current(R.id.page_tollbar), R.id.pageSubTitle));
		// Back again, from the picture's side: the product keeps its details and catalog panel.
		swipeRight(current(R.id.gallery));
		// Waits until the catalog panel is shown as well, not just the title.
		assertTrue(waitFor(() -> showing(product.getTitle()) && shown().findViewById(R.id.catalogPanel).isShown()));
		assertTrue(shown().findViewById(R.id.description).isShown());
		assertEquals(product.getDescription(), text(shown(), R.id.description));
		assertEquals("Birch Home", text(shown(), R.id.catalogName));
	}

	@Test
	public void aCatalogStoredWithoutItsImageShowsItsProducts() throws Exception {
		// The catalog's image rows are deleted before the catalog opens; its panel and name must
		// still appear.
		openProduct("DELETE FROM store_catalog_image WHERE catalog_id = 3");
		assertTrue(waitFor(() -> shown().findViewById(R.id.catalogPanel).isShown()));
		assertEquals("Birch Home", text(shown(), R.id.catalogName));
	}

	@Test
	public void aVisualProductShowsSimilarProductsAndATapOpensOne() throws Exception {
		openProduct();
		View strip = shown().findViewById(R.id.similarPanelContent);
		// Similar products load into the strip after the page is shown, so the test waits for at
		// least one.
		assertTrue(waitFor(() -> strip.isShown() && views(strip, SearchResultItemView.class).size() > 0));
		SearchResultItemView similar = views(strip, SearchResultItemView.class).get(0);
		String title = similar.getData().getTitle();
		tap(similar);
		assertTrue(waitFor(() -> showing(title)));
	}

	@Test
	public void visitStoreOpensTheProductPage() throws Exception {
		Product product = openProduct();
		tap(shown().findViewById(R.id.visit_btn));
		// Reads the intent the visit button started: a view action on the product's URL.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(product.getUrl(), intent.getDataString());
		assertTrue(product.getUrl().startsWith("http://shop.birch.example/item/"));
	}
}
