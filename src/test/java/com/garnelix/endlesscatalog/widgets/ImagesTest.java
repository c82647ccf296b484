/*
 * Checks where pictures come from on the root, catalog and cover pages: the image host behind the
 * test server, the disk cache after a restart, or the placeholder when the host refuses. Pictures
 * are found by walking the main frame's view tree, keeping ImageViews inside views of a given
 * class that hold a ProgressDrawable or BitmapDrawable. bitmap unwraps either kind for sameAs
 * comparisons with the decoded placeholder resource. restart drops the activity, the database
 * helper, the image cache and PutCoverImagesTask's static cover list, reruns the application's
 * onCreate and starts a new activity, so only files carry state into the next start.
 */
package com.garnelix.endlesscatalog.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.tasks.ImageLoaderTask;
import com.garnelix.endlesscatalog.tasks.PutCoverImagesTask;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.views.PageItemView;
import com.garnelix.endlesscatalog.views.StoreCatalogPageImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** J29: pictures from the image host, the disk cache, the placeholder, the covers of the next start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends AppTestBase {

	/**
	 * Assigned by each test from start(); rootTiles, pictures and the other helpers read it.
	 */
	private MainActivity activity;

	/** Leaves the cover (and the first-run help page) for the root page and waits for its tiles. */
	private List<ImageView> rootTiles() {
		tap(page(activity));
		// No tile pictures after the first tap means the help page is showing, and a second tap
		// leaves it.
		if (pictures(PageItemView.class).isEmpty()) {
			tap(page(activity));
		}
		List<ImageView> tiles = new ArrayList<ImageView>();
		// The list is refilled on each poll, so it reflects the views present at that moment. Four
		// tiles are expected, each with a bitmap.
		assertTrue(waitFor(() -> {
			tiles.clear();
			tiles.addAll(pictures(PageItemView.class));
			return tiles.size() == 4 && tiles.stream().allMatch(tile -> bitmap(tile) != null);
		}));
		return tiles;
	}

	/** The picture views inside views of the given class on the current page. */
	private List<ImageView> pictures(Class<?> holder) {
		List<ImageView> found = new ArrayList<ImageView>();
		collect(activity.findViewById(R.id.mainFrame), holder, false, found);
		return found;
	}

	private static void collect(View view, Class<?> holder, boolean inside, List<ImageView> found) {
		// Once a view of the given class is met, inside stays true for its whole subtree, so
		// pictures at any depth below it count.
		inside |= holder.isInstance(view);
		if (inside && view instanceof ImageView && (((ImageView) view).getDrawable() instanceof ProgressDrawable
				|| ((ImageView) view).getDrawable() instanceof BitmapDrawable)) {
			found.add((ImageView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), holder, inside, found);
			}
		}
	}

	private static Bitmap bitmap(ImageView view) {
		// Any view that is not a ProgressDrawable holder is cast to BitmapDrawable; collect adds
		// only these two kinds.
		return view.getDrawable() instanceof ProgressDrawable ? ((ProgressDrawable) view.getDrawable()).getImage()
				: ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private Bitmap placeholder() {
		return BitmapFactory.decodeResource(activity.getResources(), R.drawable.image_placeholder);
	}

	/** The user leaves the app; the next start is a new process with the same files. */
	private void restart() throws Exception {
		controller.pause().stop().destroy();
		// Releasing OpenHelperManager and nulling the helper and cache makes onCreate build new
		// ones. The static cover list is emptied by reflection because a static survives in this
		// test process.
		OpenHelperManager.release();
		MainApp.dbHelper = null;
		MainApp.imageCache = null;
		Field covers = PutCoverImagesTask.class.getDeclaredField("coversImageList");
		covers.setAccessible(true);
		covers.set(null, new ArrayList<Object>());
		MainApp.app.onCreate();
		activity = start();
	}

	/** Draws the window, as the screen shows it once the page change has faded out. */
	private void save(String file) throws Exception {
		((ViewGroup) activity.findViewById(R.id.mainFrame)).clearDisappearingChildren();
		View root = activity.getWindow().getDecorView();
		// The bitmap has the decor view's size, so the whole window is drawn. PNG is lossless, so
		// the quality of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void rootTilesComeFromTheImageHostAndNextStartFromTheDiskCache() throws Exception {
		activity = start();
		// The served count is read before the tiles load, so the four tile pictures must add at
		// least four.
		int served = server.imagesServed();
		for (ImageView tile : rootTiles()) {
			assertFalse(bitmap(tile).sameAs(placeholder()));
		}
		assertTrue(server.imagesServed() >= served + 4);
		save("/tmp/images-root.png");

		// Next start without the image host: the tiles still show their pictures.
		System.setProperty("http.proxyPort", "1");
		try {
			restart();
			for (ImageView tile : rootTiles()) {
				assertFalse(bitmap(tile).sameAs(placeholder()));
			}
		} finally {
			server.useAsProxy();
		}
	}

	@Test
	public void catalogPagePicturesComeFromTheImageHost() throws Exception {
		activity = start();
		List<ImageView> tiles = rootTiles();
		int served = server.imagesServed();
		tap(tiles.get(1));
		assertTrue(waitFor(() -> {
			List<ImageView> pages = pictures(StoreCatalogPageImageView.class);
			return pages.stream().anyMatch(page -> bitmap(page) != null && !bitmap(page).sameAs(placeholder()));
		}));
		assertTrue(server.imagesServed() > served);
		save("/tmp/images-catalog.png");
	}

	@Test
	public void aPictureTheHostRefusesLeavesThePlaceholder() throws Exception {
		activity = start();
		// The image row for ont_lighting.png is pointed at a file the host does not have. The
		// fourth tile keeps the placeholder while the third still gets its picture.
		MainApp.dbHelper.getWritableDatabase().execSQL("UPDATE image_data SET file_url = ?, file_name = ? WHERE file_name = ?",
				new Object[] { "http://images.example/browseimages/missing.png", "missing.png", "ont_lighting.png" });
		List<ImageView> tiles = rootTiles();
		assertTrue(bitmap(tiles.get(3)).sameAs(placeholder()));
		assertFalse(bitmap(tiles.get(2)).sameAs(placeholder()));
	}

	@Test
	public void coversPickedAfterLeavingTheCoverShowOnTheNextStart() throws Exception {
		activity = start();
		rootTiles();
		idle(2500);
		// Polls until PutCoverImagesTask has picked three covers and each of them is in the image
		// cache, so the restart finds them.
		assertTrue(waitFor(() -> PutCoverImagesTask.getCoversImageList().size() == 3
				&& PutCoverImagesTask.getCoversImageList().stream().allMatch(image -> MainApp.imageCache.getImage(image) != null)));

		restart();
		int[] ids = { R.id.cover_img_1, R.id.cover_img_2, R.id.cover_img_3 };
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			// Each of the three slots needs a stored name, and its view must show that cached
			// image. The set of size 3 proves the names are distinct.
			String name = Settings.INSTANCE.getCoverImage(i);
			assertNotNull(name);
			names.add(name);
			Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(ids[i])).getDrawable()).getBitmap();
			assertTrue(shown.sameAs(MainApp.imageCache.getImage(name)));
		}
		assertEquals(3, names.size());
		save("/tmp/images-cover.png");
	}

	/** Two views showing one image share its download; a new image in one leaves the other's shown. */
	@Test
	public void viewsLoadingOneImageEachKeepTheirOwnBitmap() throws Exception {
		activity = start();
		ImageData thumb = MainApp.dbHelper.getDao(ImageData.class).queryForEq("file_name", "birch1_p1_thumb.png").get(0);
		ImageData cover = MainApp.dbHelper.getDao(ImageData.class).queryForEq("file_name", "birch1_cover.png").get(0);
		// Two loaders with separate ImageViews; both load the same thumbnail image row.
		ImageLoader first = new ImageLoader(activity, new ImageView(activity), true);
		ImageLoader second = new ImageLoader(activity, new ImageView(activity), true);
		first.loadImage(thumb, ImageLoader.SizeType.DATA);
		// The second asks while the first's download runs, and is handed that task.
		for (long until = System.currentTimeMillis() + 30000; ImageLoaderTask.create(thumb).getStatus() == UserTask.Status.PENDING
				&& System.currentTimeMillis() < until;) {
			Thread.sleep(1);
		}
		second.loadImage(thumb, ImageLoader.SizeType.DATA);
		assertTrue(waitFor(() -> first.getBitmap() != null && second.getBitmap() != null));

		// Switching the first loader to the cover must not recycle the bitmap the second one still
		// shows.
		first.loadImage(cover, ImageLoader.SizeType.DATA);
		assertTrue(waitFor(() -> !first.isLoading()));
		assertFalse(second.getBitmap().isRecycled());
	}

	@Test
	public void lowStorageDeletesTheOlderHalfOfTheCache() throws Exception {
		activity = start();
		File dir = MainApp.imageCache.getImageCacheDir();
		for (int i = 0; i < 4; i++) {
			File file = new File(dir, "file" + i);
			file.createNewFile();
			// Modified times grow with i, so file0 at 1,000,000 ms is the oldest and file3 at
			// 4,000,000 ms the newest.
			file.setLastModified(1000000L * (i + 1));
		}
		activity.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		idle(100);
		Set<String> left = new HashSet<String>(List.of(dir.list()));
		// The low-storage broadcast must delete the two oldest files, file0 and file1, and keep
		// file2 and file3.
		assertEquals(Set.of("file2", "file3"), left);
	}
}
