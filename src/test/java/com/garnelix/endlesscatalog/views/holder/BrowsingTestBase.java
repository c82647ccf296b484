package com.garnelix.endlesscatalog.views.holder;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MultiViewHolder;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.Category;
import com.garnelix.endlesscatalog.model.SortType;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.adapter.AbstractDataAdapter;
import com.garnelix.endlesscatalog.widgets.AgileListView;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

/** Browsing from the app's start: cover, help page, root page; taps as a user gives them. */
public abstract class BrowsingTestBase extends AppTestBase {

	protected MainActivity activity;

	/** Starts the app, taps the cover and then the help page; waits for the root page's items. */
	protected void openRoot() {
		activity = start();
		tapTopPage();
		// The help page shows only on the first root request of an install (Settings outlive a test).
		if (current(R.id.gallery) == null) {
			tapTopPage();
		}
		assertTrue(waitFor(() -> !items(current(R.id.gallery)).isEmpty()));
	}

	/** Settings is one object for the whole JVM: the next test starts with the usual choices. */
	@After
	public void resetChoices() {
		Settings.INSTANCE.getSelectedCategories().clear();
		Settings.INSTANCE.getSelectedCategories().addAll(Category.ALL_CATEGORIES);
		Settings.INSTANCE.setRootSortType(SortType.CATEGORY);
		Settings.INSTANCE.setLastRootPagePosition(0);
	}

	protected void tapTopPage() {
		tap(page(activity));
	}

	/** The view with this id on the page shown now (pages on their way out may still hold one). */
	@SuppressWarnings("unchecked")
	protected <T extends View> T current(int id) {
		return (T) page(activity).findViewById(id);
	}

	/** The page holder shown now. */
	protected IViewHolder holder() {
		try {
			java.lang.reflect.Field field = MainActivity.class.getDeclaredField("multiViewHolder");
			field.setAccessible(true);
			return ((MultiViewHolder) field.get(activity)).getViewHolder();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The views of this type in the window, in drawing order. */
	@SuppressWarnings("unchecked")
	protected static <T> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add((T) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** True when a shown text view in the window says this. */
	protected boolean says(String text) {
		for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
			if (view.isShown() && text.equals(view.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	/** Waits twice as long as waitFor, for pages that look products up at the catalog API. */
	protected static boolean waitLonger(java.util.function.BooleanSupplier condition) {
		return waitFor(condition) || waitFor(condition);
	}

	/** Opens the catalog at this place of the root page and waits for all its products. */
	protected void openCatalog(int rootIndex, int products) {
		// The app's clock then goes as fast as the loading threads, so the catalog's timed restore
		// of the last visit (500 ms) comes after its loading as on a device.
		tap(itemViews(current(R.id.gallery)).get(rootIndex), 0);
		assertTrue(waitLonger(() -> {
			int found = 0;
			for (Object item : items(current(R.id.gallery))) {
				found += item instanceof StoreCatalogPageProduct && ((StoreCatalogPageProduct) item).getProduct() != null ? 1 : 0;
			}
			return found == products;
		}));
	}

	/** All items of a paged gallery or list, page by page. */
	protected static List<Object> items(View list) {
		List<Object> all = new ArrayList<Object>();
		Object adapter = list instanceof AgileListView ? ((AgileListView) list).getAdapter() : ((AdapterView<?>) list).getAdapter();
		if (adapter instanceof AbstractDataAdapter) {
			for (int i = 0; ((AbstractDataAdapter<?, ?>) adapter).getPositionData(i) != null; i++) {
				all.addAll(((AbstractDataAdapter<?, ?>) adapter).getPositionData(i));
			}
		}
		return all;
	}

	/** The item views under a view whose data satisfies the test. */
	protected static List<TemplateItemView<?>> itemViews(View root) {
		List<TemplateItemView<?>> found = new ArrayList<TemplateItemView<?>>();
		if (root instanceof TemplateItemView && ((TemplateItemView<?>) root).getData() != null) {
			found.add((TemplateItemView<?>) root);
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(itemViews(((ViewGroup) root).getChildAt(i)));
			}
		}
		return found;
	}

	/** A finger drawn from right to left across the view. */
	protected void swipeLeft(View v) {
		draw(v, 0.9f, -0.75f, 0);
	}

	/** A finger drawn from left to right across the view. */
	protected void swipeRight(View v) {
		draw(v, 0.1f, 0.75f, 0);
	}

	/**
	 * A finger put down at this fraction of the view's width, drawn by this fraction of it, held
	 * still for this time (so the view is moved, not flung) and lifted.
	 */
	protected void draw(View v, float from, float by, long hold) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		float y = xy[1] + v.getHeight() / 2f;
		float x = xy[0] + v.getWidth() * from;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + v.getWidth() * by * i / 5, y, 0));
		}
		if (hold > 0) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + hold, MotionEvent.ACTION_MOVE, x + v.getWidth() * by, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 + hold, MotionEvent.ACTION_UP, x + v.getWidth() * by, y, 0));
		idle(2000);
	}

	protected void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1000);
	}

	protected String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
