package com.garnelix.endlesscatalog.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

	/**
	 * Deletes everything inside dir and keeps dir itself. A missing dir is left as it is.
	 */
	public static void clearDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				clearDir(file);
			}
			file.delete();
		}
	}

	/**
	 * Copies from into to, replacing it, and creates the folder of to first.
	 */
	public static void copyFile(File from, File to) throws IOException {
		File folder = to.getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		try (FileChannel src = new FileInputStream(from).getChannel(); FileChannel dst = new FileOutputStream(to).getChannel()) {
			dst.transferFrom(src, 0, src.size());
		}
	}
}
