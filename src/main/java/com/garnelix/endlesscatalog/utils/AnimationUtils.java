package com.garnelix.endlesscatalog.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.garnelix.endlesscatalog.views.holder.IViewHolder;

/**
 * The class has useful functions for animation.
 */
public class AnimationUtils {

  /**
   * Shorthand that removes outFrame from the container once it has faded out.
   */
  public static void fadeOutFadeIn(final ViewGroup container, final IViewHolder outFrameHolder,
      final IViewHolder inFrameHolder, final long duration) {
    fadeOutFadeIn(container, outFrameHolder, inFrameHolder, duration, false);
  }

  /**
   * Milliseconds. Each duration applies to the fade-out and the fade-in separately, so a cross
   * fade with 350 takes about 700 ms.
   */
  public static final long FIRST_FADE_ANIMATION_DURATION = 800L;
  public static final long FADE_ANIMATION_DURATION = 350L;

  /**
   * The method allows to do cross fade animation for two views
   *
   * @param container - view group that hold any of the view
   * @param outFrameHolder - any object (holder) that implemented {@link IViewHolder}
   * @param inFrameHolder - any object (holder) that implemented {@link IViewHolder}
   * @param duration - the duration of the two animation. You can use suggested constants
   * @param doNotRemoveOutFrame - if true, the out frame is kept in the container after the animation
   */
  public static void fadeOutFadeIn(final ViewGroup container, final IViewHolder outFrameHolder,
      final IViewHolder inFrameHolder, final long duration, final boolean doNotRemoveOutFrame) {

    fadeOutFadeIn(container, outFrameHolder, inFrameHolder, duration, doNotRemoveOutFrame, null);
  }

  /**
   * The method allows to do cross fade animation for two views
   *
   * @param container - view group that hold any of the view
   * @param outFrameHolder - any object (holder) that implemented {@link IViewHolder}
   * @param inFrameHolder - any object (holder) that implemented {@link IViewHolder}
   * @param duration - the duration of the two animation. You can use suggested constants
   * @param doNotRemoveOutFrame - if true, the out frame is kept in the container after the animation
   * @param finishRunnable - Runnable that shall be executed in the end of the animation
   */
  public static void fadeOutFadeIn(final ViewGroup container, final IViewHolder outFrameHolder,
      final IViewHolder inFrameHolder, final long duration, final boolean doNotRemoveOutFrame,
      final Runnable finishRunnable) {

    final View outFrame = outFrameHolder.getView();
    final View inFrame = inFrameHolder.getView();

    outFrame.setVisibility(View.VISIBLE);
    inFrame.setVisibility(View.INVISIBLE);

    if (!doNotRemoveOutFrame) {
      // inFrame gets outFrame's size at the container origin only when outFrame is to be removed.
      inFrame.layout(0, 0, outFrame.getWidth(), outFrame.getHeight());
    }
    // Raw pixel sizes passed as measure specs carry no mode bits, so they are read as UNSPECIFIED.
    inFrame.measure(outFrame.getWidth(), outFrame.getHeight());

    final Animation fadeOutAnimation = new AlphaAnimation(1, 0);
    final Animation fadeInAnimation = new AlphaAnimation(0, 1);

    fadeOutAnimation.setDuration(duration);
    fadeInAnimation.setDuration(duration);

    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The swap is posted so it runs after this animation callback returns. Any exception is
        // swallowed, and then the fade-in, onShow and finishRunnable never run.
        container.post(new Runnable() {

          @Override
          public void run() {
            try {
              inFrame.setVisibility(View.VISIBLE);
              outFrame.setVisibility(View.INVISIBLE);
              outFrameHolder.onHide();
              if (!doNotRemoveOutFrame) {
                container.removeView(outFrame);
              }
              inFrame.startAnimation(fadeInAnimation);
            } catch (Throwable e) {

            }
          }
        });
      }
    });

    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // onShow and finishRunnable run only after the fade-in ends.
        inFrameHolder.onShow();
        if (finishRunnable != null) {
          finishRunnable.run();
        }
      }
    });

    // Posted through inFrame so the fade-out starts on the UI thread after the current pass.
    inFrame.post(new Runnable() {

      @Override
      public void run() {
        outFrame.startAnimation(fadeOutAnimation);
      }
    });
  }
}
