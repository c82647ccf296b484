/*
 * Refills a shared static list with cover images, holding the list's lock, and starts an
 * ImageLoaderTask for each image added. Catalogs are visited from a random start index, moving
 * forward and wrapping around, and each catalog gives its first image until
 * Constants.COVER_PAGE_IMAGES_COUNT covers are collected. getCoversImageList returns a shallow
 * copy taken under the same lock.
 */
package com.garnelix.endlesscatalog.tasks;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;

import java.util.ArrayList;
import java.util.Random;

/**
 * Picks cover images from random store catalogs and starts loading them.
 *
 */
public class PutCoverImagesTask extends UserTask<Void, Void, Void> {

	@SuppressWarnings("unused")
	private static final String TAG = PutCoverImagesTask.class.getName();

	// cover images taken from random catalogs
	private static ArrayList<ImageData> coversImageList = new ArrayList<ImageData>();
	
	public static ArrayList<ImageData> getCoversImageList() {
		synchronized (coversImageList) {
			return (ArrayList<ImageData>) coversImageList.clone();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			synchronized (coversImageList) {
				// Cleared before selection, so readers see an empty or partial list until the loop
				// finishes. Any exception leaves only the covers added so far.
				coversImageList.clear();

				Object[] catalogues = MainApp.dbHelper.getRootNode().getStoreCatalogs().toArray();
				// if we have at least one Catalog
				if (catalogues != null && catalogues.length > 0) {
					Random generator = new Random(System.currentTimeMillis());
					int index = generator.nextInt(catalogues.length);
					// Up to 10 catalogs without images may be skipped. Each skip undoes the i
					// step, and after 10 the loop stops with fewer covers.
					int j = 10;
					//we need only 3 cover images, so we will get them.
					for (int i = 0; i < Constants.COVER_PAGE_IMAGES_COUNT; i++) {
						StoreCatalog catalog = (StoreCatalog) catalogues[index];

						if (catalog.getImages() == null || catalog.getImages().isEmpty()) {
							i--;
							j--;
							if (j < 1)
								break;
						} else {
							StoreCatalogImage slideImage = catalog.getImages().iterator().next();

							if (slideImage != null) {
								ImageData imageData = slideImage.getImageData();
								coversImageList.add(imageData);
								ImageLoaderTask fetchTask = ImageLoaderTask.create(coversImageList.get(i));
								fetchTask.execute();
							}
						}
						index++;
						// Wrapping lets a catalog give a cover again. For example, with 3 covers
						// needed and only 2 catalogs having images, one catalog is used twice.
						if (index >= catalogues.length)
							index = 0;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
}
