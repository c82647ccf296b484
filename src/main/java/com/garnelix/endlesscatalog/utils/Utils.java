/*
 * Static helpers for formatting prices and dates, finding the screen orientation, collecting views
 * of one class from a view tree, building translucent background drawables, enlarging touch areas,
 * hit-testing screen coordinates and hashing strings with MD5. Both MD5 methods share one
 * MessageDigest that is created on first use. They are synchronized on the class, so one caller's
 * update and digest calls can't mix with another's.
 */
package com.garnelix.endlesscatalog.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Utils {
  public static final String CURRENCY_STRING = "$";
  /**
   * e.g. 3.5 is formatted as "$3.50" and 0 as "$0.00".
   */
  public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat(CURRENCY_STRING + "#0.00");
  /**
   * Input is epoch milliseconds; the output has a two-digit month, day and year, a 12-hour clock
   * and an AM/PM marker.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy hh:mm a");
  public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy");
  /**
   * Null until the first MD5 call, and stays null if the MD5 algorithm can't be created.
   */
  private static MessageDigest digest;
  /**
   * Set before the lookup is tried, so a failed lookup is never retried.
   */
  private static boolean isDigestInited = false;

  public static String formatPrice(double price) {
    return CURRENCY_FORMAT.format(price);
  }

  public static String formatDatetime(long datetime) {
    return DATE_FORMAT.format(datetime);
  }

  public static String formatSimpleDatetime(long datetime) {
    return SIMPLE_DATE_FORMAT.format(datetime);
  }

  /**
   * Takes the orientation from the resource configuration. Only when that is undefined does it
   * compare the display's width and height: equal sizes give square, a narrower width gives
   * portrait, anything else gives landscape. For example, 480x800 gives portrait.
   */
  public static int getOrientation(Activity ctx) {
    Display display = ctx.getWindowManager().getDefaultDisplay();
    int orientation = ctx.getResources().getConfiguration().orientation;

    if (orientation == Configuration.ORIENTATION_UNDEFINED) {
      Configuration config = ctx.getResources().getConfiguration();
      orientation = config.orientation;
      if (orientation == Configuration.ORIENTATION_UNDEFINED) {
        if (display.getWidth() == display.getHeight()) {
          orientation = Configuration.ORIENTATION_SQUARE;
        } else {
          if (display.getWidth() < display.getHeight()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
          } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
          }
        }
      }
    }

    return orientation;
  }

  /**
   * Searches depth first and returns matches at any depth. A ViewGroup that matches is added and
   * also searched. The base view itself is not tested.
   */
  public static List<View> findViewByType(ViewGroup base, Class<?> type) {
    List<View> result = new ArrayList<View>();

    int childCount = base.getChildCount();

    for (int i = 0; i < childCount; i++) {
      View v = base.getChildAt(i);
      if (type.isInstance(v)) {
        result.add(v);
      }
      if (v instanceof ViewGroup) {
        result.addAll(findViewByType((ViewGroup) v, type));
      }
    }

    return result;
  }

  /**
   * A six-character string without "#" gets one added, e.g. "FF0000" becomes "#FF0000". Alpha 204
   * of 255 is about 80% opacity. On a bad colour string or a null input the exception is caught
   * and null is returned.
   */
  public static ColorDrawable createAlphaBG(final String color) {
    ColorDrawable result = null;
    try {
      String colorStr = color;
      if (colorStr.length() == 6 && !colorStr.startsWith("#")) {
        colorStr = "#" + colorStr;
      }

      int bgColor = Color.parseColor(colorStr);
      result = new ColorDrawable(bgColor);

      result.setAlpha(204);
    } catch (Exception e) {
      
    }

    return result;
  }

  public static void createAlphaBG(View view, final String color) {
    // When the colour can't be parsed, the null drawable clears the view's background.
    view.setBackgroundDrawable(createAlphaBG(color));
  }

  public static void expandTouchAreaById(final View parent, final int id) {
    final View view = parent.findViewById(id);
    if (view != null) {
      expandTouchArea(view);
    }
  }

  /**
   * Adds 10 pixels on each side of the hit rectangle, so a 40x40 view gets a 60x60 touch area. A
   * parent holds only one TouchDelegate, so calling this for a second child of the same parent
   * replaces the first.
   */
  public static void expandTouchArea(final View delegate) {
    if (delegate != null) {
      final View parent = (View) delegate.getParent();
      parent.post(new Runnable() {
        // Post in the parent's message queue to make sure the parent
        // lays out its children before we call getHitRect()
        public void run() {
          final Rect r = new Rect();
          delegate.getHitRect(r);
          r.top -= 10;
          r.left -= 10;
          r.bottom += 10;
          r.right += 10;
          parent.setTouchDelegate(new TouchDelegate(r, delegate));
        }
      });
    }
  }

  /**
   * Tests a screen point against the view's on-screen bounds. extx and exty move only the left and
   * top edges outward: a view at x 100 with width 50 and extx 10 accepts x from 90 to 150. A null
   * or non-visible view always gives false.
   */
  public static boolean isViewContains(View view, int rx, int ry, int extx, int exty) {
    boolean result = false;

    if (view != null && view.getVisibility() == View.VISIBLE) {
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      int x = location[0] - extx;
      int y = location[1] - exty;
      int w = view.getWidth() + extx;
      int h = view.getHeight() + exty;

      result = (rx >= x && rx <= x + w && ry >= y && ry <= y + h);
    }

    return result;
  }

  /**
   * Returns null when MD5 is unavailable. BigInteger.toString(16) drops leading zeros, so the
   * result can be shorter than 32 hex digits.
   */
  public synchronized static String getMD5_Hex(String input) {
    String result = null;
    if (!isDigestInited) {
      isDigestInited = true;
      try {
        digest = MessageDigest.getInstance("MD5");
      } catch (Exception e) {}
    }
    
    if (digest != null) {
      try {
        digest.update(input.getBytes("UTF-8"));
        byte[] md5sum = digest.digest();
        BigInteger bigInt = new BigInteger(1, md5sum);
        result = bigInt.toString(16);
      } catch (UnsupportedEncodingException e) {}
    }
    
    return result;
  }

  /**
   * Returns the input unchanged when MD5 is unavailable. Without Base64.NO_WRAP the URL-safe
   * output ends with a line break.
   */
  public synchronized static String getMD5_Base64_old(String input) {
    if (!isDigestInited) {
      isDigestInited = true;
      try {
        digest = MessageDigest.getInstance("MD5");
      } catch (Exception e) {}
    }
    
    String retValue = null;
    
    if (digest == null) {
      retValue = input;
    } else {
      try {
        digest.update(input.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {}
      byte[] md5sum = Base64.encode(digest.digest(), Base64.URL_SAFE);
      retValue = new String(md5sum);
    }
    
    return retValue;
  }
}
