/*
 * Checks that ImageUrl.encode and DatabaseHelper.processImageUrl agree. A URL built from one
 * ImageData reads back into a fresh ImageData with every field image() sets, and a URL with one
 * character changed is refused.
 */
package com.galtalix.imageurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnelix.endlesscatalog.data.DatabaseHelper;
import com.garnelix.endlesscatalog.model.ImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUrlTest {

	/**
	 * Every field gets a non-default value, so a field lost on the way fails its own assertion.
	 */
	private static ImageData image() {
		ImageData image = new ImageData();
		image.setFileUrl("http://images.example/browseimages/red-shoe.jpg");
		image.setCat("shoes");
		image.setWidth(300);
		image.setHeight(200);
		image.setSiteId(1001);
		image.setGrow(1.5f);
		image.setMatting(true);
		return image;
	}

	@Test
	public void encodedUrlIsReadBackIntoTheSameValues() {
		ImageData read = new ImageData();
		DatabaseHelper.processImageUrl(read, ImageUrl.encode(image()));

		assertEquals("http://images.example/browseimages/red-shoe.jpg", read.getFileUrl());
		assertEquals("shoes", read.getCat());
		assertEquals(300, (int) read.getWidth());
		assertEquals(200, (int) read.getHeight());
		assertEquals(1001, read.getSiteId());
		assertEquals(1.5f, read.getGrow(), 0f);
		assertEquals(true, read.getMatting());
	}

	@Test
	public void changedUrlIsRefused() {
		String url = ImageUrl.encode(image());
		// Takes the character 12 past the start of "/images/" and turns an 'A' into 'B' and
		// anything else into 'A'. The URL then always differs in exactly one character.
		int i = url.indexOf("/images/") + 12;
		String changed = url.substring(0, i) + (url.charAt(i) == 'A' ? 'B' : 'A') + url.substring(i + 1);

		ImageData read = new ImageData();
		DatabaseHelper.processImageUrl(read, changed);
		// Refusal shows as the file URL staying unset.
		assertNull(read.getFileUrl());
	}
}
