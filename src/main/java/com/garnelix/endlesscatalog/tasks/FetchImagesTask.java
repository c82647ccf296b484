/*
 * Preloads images for a list of providers into the image cache, keeping at most JOB_COUNT loader
 * chains active at once. The providers sit on a shared stack, so they are taken in reverse list
 * order. doInBackground starts up to JOB_COUNT chains, and each successful load starts the next
 * one from its listener. For example, 25 providers start 10 loads, and each finished load pops one
 * more until the stack is empty.
 */
package com.garnelix.endlesscatalog.tasks;

import android.graphics.Bitmap;
import android.util.Log;

import com.garnelix.endlesscatalog.model.IImageDataProvider;
import com.garnelix.endlesscatalog.model.ImageData;

import java.util.List;
import java.util.Stack;

/**
 * Preloads images of the given providers, keeping a limited number of
 * loader tasks running at a time.
 *
 */
public class FetchImagesTask extends UserTask<Void, Void, Void> {
	private static int JOB_COUNT = 10;
	private final Stack<IImageDataProvider> data = new Stack<IImageDataProvider>();

	public FetchImagesTask(List<IImageDataProvider> data) {
		super(TaskType.IMGLOADER);
		this.data.addAll(data);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The count is capped by the stack size, so with 3 providers only 3 chains start, and
			// an empty list starts none.
			int count = data.size() >= JOB_COUNT ? JOB_COUNT : data.size();
			for (int idx = 0; idx < count; idx++) {
				launchNextImageTask();
			}
		} catch (Exception ex) {
			Log.e("FetchImagesTask", "FetchImagesTask failed!", ex);
		}
		return null;
	}

	/**
	 * Hook called as soon as the last provider leaves the stack, which is before that provider's
	 * image has loaded.
	 */
	protected void onLoadFinished() {}

	/**
	 * Synchronized because the first loop and the listener callbacks both pop from the same stack.
	 */
	private synchronized void launchNextImageTask() {
		if (!data.isEmpty()) {
			IImageDataProvider imageDataProvider = data.pop();
			if (data.isEmpty()) {
				onLoadFinished();
			}

			ImageData imageData = imageDataProvider.getImageData();
			// A provider with no image data, or a task that is not PENDING, starts no load and no
			// follow-up, so that chain ends here.
			if (imageData != null) {
				ImageLoaderTask task = ImageLoaderTask.createPreloadTask(imageData);
				if(task.getStatus() == Status.PENDING) {
					task.addListener(new UserTaskListener<Void, Bitmap>() {
						@Override
						public void onPreExecute() {}

						@Override
						public void onProgressUpdate(Void... values) {}

						@Override
						public void onCancelled() {}

						@Override
						public void onPostExecute(Bitmap result) {
							launchNextImageTask();
						}
					});
					task.execute();
				}
			}
		}
	}
}
