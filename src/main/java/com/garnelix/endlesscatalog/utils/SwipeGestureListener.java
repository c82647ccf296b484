/*
 * Turns fling gestures reported by an Android GestureDetector into swipe callbacks with a
 * direction. Listeners register with a bitmask of the directions they want. onFling sorts a fling
 * into left, right, up or down when it travels more than 120 pixels and moves faster than 200 on
 * that axis. onShootSwipe then calls every listener whose mask holds that direction and passes the
 * distance. onDown returns true so the detector goes on to report the rest of the gesture.
 */
package com.garnelix.endlesscatalog.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public class SwipeGestureListener implements GestureDetector.OnGestureListener {
  @SuppressWarnings("unused")
  private static final String TAG = SwipeGestureListener.class.getSimpleName();
  /**
   * Single-bit flags that can be ORed into a mask, e.g. left|up is 0x05.
   */
  public static final int      left = 0x01;
  public static final int      right = 0x02;
  public static final int      up    = 0x04;
  public static final int      down  = 0x08;
  private static final int     SWIPE_MIN_DISTANCE = 120;
  private static final int     SWIPE_THRESHOLD_VELOCITY = 200;
  /**
   * Keyed by listener, so each listener holds one mask and adding it again replaces the old one.
   */
  private HashMap<ISwipeListener, Integer> mListeners = new HashMap<ISwipeListener, Integer>();

  public static interface ISwipeListener {
    public void onSwipe(int direction, int distance);
  }
  
  public void addSwipeListener(int direction, ISwipeListener listener) {
    // Drops bits that name no direction, e.g. 0x13 becomes 0x03; a mask left at 0 or a null
    // listener is not registered.
    direction = direction & (up|down|left|right);
    if (listener != null && direction != 0) {
      mListeners.put(listener, direction);
    }
  }
  
  /**
   * Removing a listener that was never added changes nothing.
   */
  public void removeSwipeListener(ISwipeListener listener) {
    if (mListeners.containsKey(listener)) {
      mListeners.remove(listener);
    }
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean result = false;
    int distance = 0;
    int direction = 0;

    // Horizontal checks run first, so a diagonal fling that passes both tests is reported as left
    // or right. The distance is cut to an int.
    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
      direction = left;
      distance = (int)(e1.getX() - e2.getX());
      result = true;
    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
      direction = right;
      distance = (int)(e2.getX() - e1.getX());
      result = true;
    } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
      direction = up;
      distance = (int)(e1.getY() - e2.getY());
      result = true;
    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
      direction = down;
      distance = (int)(e2.getY() - e1.getY());
      result = true;
    }
    
    // Also runs when nothing matched; direction 0 then makes onShootSwipe return without calling
    // anyone.
    onShootSwipe(direction, distance);

    return result;
  }

  private void onShootSwipe(int direction, int distance) {
    if (direction > 0) {
      for (Map.Entry<ISwipeListener, Integer> entry : mListeners.entrySet()) {
        int d = entry.getValue();
        // A listener is called when its mask shares a bit with the direction, e.g. mask 0x05 & up
        // 0x04 gives 4.
        if ((d & direction) > 0) {
          entry.getKey().onSwipe(direction, distance);
        }
      }
    }
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }
}
