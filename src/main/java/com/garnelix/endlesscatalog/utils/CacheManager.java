/*
 * Frees image cache space when the device reports low storage. One lazily created instance
 * registers a broadcast receiver in start and removes it in stop. Only the low-storage action does
 * anything: it deletes the older half of the files in the app's image cache directory.
 */
package com.garnelix.endlesscatalog.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garnelix.endlesscatalog.MainApp;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class CacheManager {
  private static CacheManager instance = null;
  private boolean receiverInitialized = false;

  private CacheManager() {

  }

  public static CacheManager get() {
    if (instance == null) {
      instance = new CacheManager();
    }
    return instance;
  }

  public void start(Context context) {
    // The flag makes repeated start calls register the receiver once, and makes stop a no-op
    // unless start ran first.
    if (!receiverInitialized) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
      filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
      context.registerReceiver(mResultReceiver, filter);
      receiverInitialized = true;
    }
  }

  public void stop(Context context) {
    if (receiverInitialized) {
      context.unregisterReceiver(mResultReceiver);
      receiverInitialized = false;
    }
  }

  private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
        clearCache();
      }
      else if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK)) {

      }
    }
  };

  // Deletes the older half of the cached image files
  private void clearCache() {
    File dir = MainApp.imageCache.getImageCacheDir();
    File[] files = dir.listFiles();
    HashMap<Long, File> fileCollection = new HashMap<Long, File>();
    for (File file : files) {
      // Files are keyed by modification time, so of several files with the same timestamp only the
      // last one listed is kept, and the halving counts distinct timestamps.
      fileCollection.put(file.lastModified(), file);
    }
    // 10 files give filesToDelete 5 and the 5 oldest go; a single file stays.
    int filesToDelete = fileCollection.size() / 2;
    int count = 0;
    // The TreeSet orders timestamps ascending, so the oldest files are reached first.
    SortedSet<Long> sortedKeys = new TreeSet<Long>(fileCollection.keySet());
    Iterator<Long> it = sortedKeys.iterator();
    while (it.hasNext() && count < filesToDelete) {
      Long key = it.next();
      File file = fileCollection.get(key);
      file.delete();
      count++;
      if (count >= filesToDelete) {
        break;
      }
    }
  }
}
