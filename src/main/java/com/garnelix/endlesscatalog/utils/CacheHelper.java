package com.garnelix.endlesscatalog.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garnelix.endlesscatalog.model.ImageData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class has useful functions for cache load and management.
 */
public class CacheHelper {

  private static String LOG_TAG = CacheHelper.class.getSimpleName();

  /**
   * Soft references let the collector reclaim the bytes under memory pressure. A lookup that finds
   * a cleared reference removes the entry.
   */
  private ConcurrentHashMap<String, SoftReference<byte[]>> cache = new ConcurrentHashMap<String, SoftReference<byte[]>>();

  public static final String XML_DIR_NAME = "xml";
  public static final String IMG_DIR_NAME = "img";

  private File xmlCacheDir;
  private File imageCacheDir;
  private final Context context;
  private static final int BUFFER_SIZE = 4096;// 4k

  /**
   * A count of entries, not bytes.
   */
  private static final int MAX_MEMORY_CACHE_SIZE = 50;

  public CacheHelper(Context context) {
    this.context = context;
  }

  /**
   * the method clear the cache in memory
   */
  public void clearInMemoryImageCahe() {
    cache.clear();
  }

  /**
   * the method clear the cache of local device storage
   */
  public void clearImageCahe() {
    FileUtils.clearDir(getImageCacheDir());
    cache.clear();
  }

  /**
   * the method return directory for image cache
   *
   * @return dir where images has been store
   */
  public File getImageCacheDir() {
    if (imageCacheDir == null) {
      imageCacheDir = new File(context.getCacheDir(), IMG_DIR_NAME);
      imageCacheDir.mkdirs();
    }
    else {
      // Re-created if the directory was removed after the first call.
      if (!imageCacheDir.exists()) {
        imageCacheDir.mkdirs();
      }
    }
    return imageCacheDir;
  }

  /**
   * the method return directory for xml cache
   *
   * @param context - calling context
   * @return dir where xml has been store
   */
  public File getXmlCacheDir(Context context) {
    // Uses the passed context rather than the constructor's. Unlike getImageCacheDir, it does not
    // re-create the directory once cached.
    if (xmlCacheDir == null) {
      xmlCacheDir = new File(context.getCacheDir(), XML_DIR_NAME);
      xmlCacheDir.mkdirs();
    }
    return xmlCacheDir;
  }

  /**
   * The method returns file that hold image's data in device storage
   *
   * @param imageName - image's file name
   * @return File that previously download and save to device storage
   */
  protected File getImageFile(String imageName) {
    File imageFile = null;

    if (imageName != null) {
      imageFile = new File(getImageCacheDir(), imageName);
    }
    return imageFile;
  }

  /**
   * The method allows to load image that previously downloaded and store into
   * device storage using the file name built by {@link #getImageFileName(ImageData)}
   *
   * @param imageData - any object that implemented {@link ImageData} and may generate image's file
   *        name
   * @return instance of {@link Bitmap} that has been loaded and may be null
   */
  public Bitmap getImage(ImageData imageData) {
    String fileName = getImageFileName(imageData);
    return getImage(fileName);

  }

  /**
   * The method allows to load image that previously downloaded and store into device storage using
   * image name
   *
   * @param fileName - the name of the file to load
   * @return instance of {@link Bitmap} that has been loaded and may be null
   */
  public Bitmap getImage(String fileName) {
    Bitmap image = null;
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // A fresh 64 KB decode buffer is allocated on every call.
    opts.inTempStorage = new byte[64 * 1024];
    // RGB_565 stores 2 bytes per pixel without alpha, so a 100x100 image takes 20,000 bytes
    // instead of 40,000 with ARGB_8888.
    opts.inPreferredConfig = Bitmap.Config.RGB_565;
    opts.inJustDecodeBounds = false;
    opts.inPurgeable = true;

    SoftReference<byte[]> data = cache.get(fileName);

    if (data != null && data.get() != null) {
      image = BitmapFactory.decodeByteArray(data.get(), 0, data.get().length, opts);
    }
    else {
      cache.remove(fileName);
    }
    // optimize memory
    if (cache.size() > MAX_MEMORY_CACHE_SIZE) {
      // The whole map is dropped rather than the oldest entries. At 51 entries the next getImage
      // empties it.
      cache.clear();
    }
    // Falls back to the stored file: reads it fully into memory, decodes it, and caches the bytes
    // even if decoding returned null. Any failure is swallowed and null is returned.
    if (image == null) {
      File imageFile = getImageFile(fileName);
      if (imageFile.exists()) {
        FileInputStream stream = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;
        ByteArrayOutputStream out = null;
        try {
          stream = new FileInputStream(imageFile);
          bis = new BufferedInputStream(stream);
          dis = new DataInputStream(bis);
          out = new ByteArrayOutputStream();
          copy(dis, out);
          byte[] fileContent = out.toByteArray();
          image = BitmapFactory.decodeByteArray(fileContent, 0, fileContent.length, opts);
          cache.put(fileName, new SoftReference<byte[]>(fileContent));
        } catch (Exception e) {
        } finally {
          // Closing dis also closes the streams beneath it, so the later closes do nothing
          // further.
          if (dis != null) {
            try {
              dis.close();
            } catch (IOException e) {
            }
          }
          if (bis != null) {
            try {
              bis.close();
            } catch (IOException e) {
            }
          }
          if (stream != null) {
            try {
              stream.close();
            } catch (IOException e) {
            }
          }
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
            }
          }
        }
      }
    }
    return image;
  }

  private long copy(InputStream from, OutputStream to) throws IOException {
    byte[] buf = new byte[BUFFER_SIZE];
    long total = 0;
    while (true) {
      int r = from.read(buf);
      // Stops only at end of stream. The returned byte count is unused by getImage.
      if (r == -1) {
        break;
      }
      to.write(buf, 0, r);
      total += r;
    }
    return total;
  }

  /**
   * Stores the image under the file name built by {@link #getImageFileName(ImageData)}
   *
   * @param imageData - any object that implemented {@link ImageData} and may generate image's file
   *        name
   * @param image - encoded image data
   */
  public void putImage(ImageData imageData, byte[] image) {
    String fileName = getImageFileName(imageData);
    putImage(fileName, image);
  }

  /**
   * Stores the image in the memory cache and, if not there yet, in the device storage
   *
   * @param fileName - file name to put the image
   * @param image - encoded image data
   */
  public void putImage(String fileName, byte[] image) {
    // Null data is ignored, and write failures are swallowed.
    if (image != null) {
      cache.put(fileName, new SoftReference<byte[]>(image));
      FileOutputStream stream = null;
      BufferedOutputStream bos = null;
      try {
        File imageFile = getImageFile(fileName);
        // An existing file is never overwritten, so new bytes for a name already on disk live only
        // in the memory cache.
        if (!imageFile.exists()) {
          stream = new FileOutputStream(imageFile);
          bos = new BufferedOutputStream(stream);
          try {
            bos.write(image);
            bos.flush();
          } catch (IOException e) {
            // A part-written file would never be rewritten, so it goes.
            imageFile.delete();
            throw e;
          } finally {
            try {
              bos.close();
            } catch (Exception e) {

            }
            try {
              stream.close();
            } catch (Exception e) {

            }
          }
        }
      } catch (Exception e) {

      }
    }
  }

  /**
   * The method returns image's file name using own algorithm that based on {@link ImageData}
   *
   * @param imageData - any object that implemented {@link ImageData} and may bring necessary data
   * @return file name
   */
  public static String getImageFileName(ImageData imageData) {

    String imageUrl = null;
    // An explicit file name wins over the URL.
    if (imageData.getFileName() != null) {
      imageUrl = imageData.getFileName();
    }
    else {
      imageUrl = imageData.getFileUrl();
    }

    // The name is hash_height_width_length of that string. For "ab" (hash 3105), height 100 and
    // width 200 it is "3105_100_200_2". A null string puts a space in the first and last
    // positions.
    return (new StringBuilder())
        .append(imageUrl != null ? imageUrl.hashCode() : " ")
        .append("_")
        .append(imageData.getHeight())
        .append("_")
        .append(imageData.getWidth())
        .append("_")
        .append(imageUrl != null ? imageUrl.length() : " ").toString();
  }
}
