/*
 * Downloads one image over HTTP, making up to three attempts, and stores the raw bytes in the
 * shared image cache. A normal task checks the cache first and returns a decoded RGB_565 Bitmap. A
 * preload task skips the cache check and decoding, so it only warms the cache and returns null.
 * Running normal tasks are registered in a static map by ImageData, so create hands out the
 * existing task for an image that is still loading. Cancelling aborts the current request.
 */
package com.garnelix.endlesscatalog.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galtalix.imageurl.ImageUrl;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.utils.CacheHelper;
import com.garnelix.endlesscatalog.utils.ConnectionUtils;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads image from network and caller can decide when to start running and
 * when to cancel this task.
 *
 */
public class ImageLoaderTask extends UserTask<Void, Void, Bitmap> {

	private static final String LOG_TAG = ImageLoaderTask.class.getSimpleName();
	
    /**
     * Lookups depend on how ImageData defines equality. Entries are added in doInBackground and
     * removed in its finally block on every exit path.
     */
    private static Map<ImageData, ImageLoaderTask> tasks = Collections.synchronizedMap(new HashMap<ImageData, ImageLoaderTask>());

	public static int defaultImageSize;

    static {
		// Read once when the class loads, so MainApp.app must already be set by then.
		defaultImageSize = MainApp.app.getResources().getDimensionPixelSize(R.dimen.item_min_size);
    }

	private HttpGet httpGet;
	private boolean preloadOnly = false;
	private boolean checkDefaultSize = true;
	private final ImageData imageData;

	private ImageLoaderTask(ImageData imageData, boolean preloadOnly) {
		super(TaskType.IMGLOADER);
		this.preloadOnly = preloadOnly;
		this.imageData = imageData;
	}
	
	public static ImageLoaderTask create(ImageData imageData) {
		// Returns the registered task, possibly already running, instead of a new one. Preload
		// tasks are never registered, so they are never returned here.
		ImageLoaderTask task = tasks.get(imageData);
		if(task == null) {
			task = new ImageLoaderTask(imageData, false);
		}
		return task;
	}

	public static ImageLoaderTask createPreloadTask(ImageData imageData) {
		return new ImageLoaderTask(imageData, true);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(httpGet != null) {
			// The abort makes a blocking execute or read throw. The loop then starts the next
			// attempt, builds a new HttpGet and returns null at the isCancelled check.
			httpGet.abort();
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			int dataH = imageData.getHeight();
			int dataW = imageData.getWidth();
			if(checkDefaultSize) {
				// Example: defaultImageSize 120 and data 200x80 gives 120x120. Both sides are
				// raised, and the shared ImageData is changed, so the URL and cache key use the
				// new size.
				if(dataH < defaultImageSize || dataW < defaultImageSize) {
					imageData.setWidth(defaultImageSize);
					imageData.setHeight(defaultImageSize);
				}
			}
			if(!preloadOnly) {
				tasks.put(imageData, this);
			}
			String urlToLoad = ImageUrl.encode(imageData);
			CacheHelper imageCache = MainApp.imageCache;

			// try to get bitmap from cache
			// preload tasks skip the cache check
			Bitmap bitmap = null;
			if(!preloadOnly) {
				bitmap = imageCache.getImage(imageData);
				if (bitmap != null) {
					return bitmap;
				}
			}
			// A non-200 status or an exception moves on to the next attempt. After three failures
			// control falls through to return null.
			for (int i = 0; i < 3; i++) {
				HttpEntity entity = null;
				try {
					if (httpGet != null) httpGet.abort();
					httpGet = new HttpGet(urlToLoad);
					// The check comes after httpGet is replaced, so a cancel arriving from here on
					// aborts the request that is about to run.
					if (isCancelled()) {
						return null;
					}			
					
					HttpResponse response = ConnectionUtils.httpClient.execute(httpGet);
					int code = response.getStatusLine().getStatusCode();
					
					if (code == HttpURLConnection.HTTP_OK) {
						if (isCancelled()) {
							return null;
						}
						entity = response.getEntity();
						byte[] data = EntityUtils.toByteArray(entity);	
						if (!preloadOnly) {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// The decode uses a 64 KB scratch buffer and 2 bytes per pixel with
							// RGB_565.
							opts.inTempStorage = new byte[65536];
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							opts.inJustDecodeBounds = false;
							opts.inPurgeable = true;
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
						}	
					
						if (isCancelled()) {
							return null;
						}

						// Raw bytes are cached for preload tasks as well. For them, bitmap is
						// still null here.
						MainApp.imageCache.putImage(imageData, data);
						
						// if we here - image loaded successfully
						return bitmap;
					}
					// other status codes are retried
				} catch (Exception ex) {
					// retry on failure
				}
				finally {
					try {
						// Consuming the entity releases the connection back to the shared
						// ConnectionUtils.httpClient.
						if (entity != null) entity.consumeContent();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "ImageLoaderTask failed!", ex);
		} finally {
			tasks.remove(imageData);
		}
		return null;
	}

	public void setCheckDefaultSize(boolean checkDefaultSize) {
		this.checkDefaultSize = checkDefaultSize;
	}

	public boolean isCheckDefaultSize() {
		return checkDefaultSize;
	}

}
