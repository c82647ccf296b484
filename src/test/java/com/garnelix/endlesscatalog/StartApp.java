package com.garnelix.endlesscatalog;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/**
 * Not a test: the start. Starts the stub server (AppTestBase's), launches MainApp and MainActivity as
 * Android would, lets the start-up work finish and saves the window to target/screen.png; then taps
 * the cover (and the help page shown the first time) and saves the root page to target/screen-root.png.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void launch() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// Frames are drawn as on a device, so finished fades leave no faded-out page behind.
		ShadowView.setUseRealDrawTraversals(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(() -> false);
		save(activity, "target/screen.png");
		View cover = page(activity);
		tap(cover);
		// The first time, the help page comes first: tap it too.
		settle(() -> page(activity) != cover);
		if (activity.findViewById(R.id.gallery) == null) {
			tap(page(activity));
		}
		settle(() -> activity.findViewById(R.id.gallery) != null
				&& activity.findViewById(R.id.gallery).isShown());
		save(activity, "target/screen-root.png");
	}

	/** Runs the main looper and lets background work go on until the page holds, for 2 s at least. */
	private static void settle(BooleanSupplier shown) throws InterruptedException {
		for (int i = 0; i < 20 || (i < 100 && !shown.getAsBoolean()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	private static void save(MainActivity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
