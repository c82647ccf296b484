/*
 * Stores each Data's bytes in the app-wide image cache under its ImageData, with one putImage call
 * per Data, and returns nothing.
 */
package com.garnelix.endlesscatalog.tasks;

import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.ImageData;

public class SaveImageTask extends UserTask<SaveImageTask.Data, Void, Void> {

	public static class Data {
		public Data(ImageData imageData, byte[] bitmap) {
			this.bitmap = bitmap;
			this.imageData = imageData;
		}

		private byte[] bitmap;
		private ImageData imageData;
		
	}
	
	@Override
	protected Void doInBackground(Data... params) {
		for (Data data : params) {
			MainApp.imageCache.putImage(data.imageData, data.bitmap);
		}
		return null;
	}

}
