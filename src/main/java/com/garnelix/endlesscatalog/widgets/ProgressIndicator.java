/*
 * A FrameLayout that shows paging position, as a thin bar slid along its width or as "N of M"
 * text; setImageSrc creates the child that decides which. setPagesCount and reset work out the bar
 * width from the view width, and setCurPage moves the bar or rewrites the text. setCurPage also
 * restarts a 5 second timer whose message fades the whole view out and then sets it GONE, unless
 * alwaysShow is on. The view consumes every touch that reaches it.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ProgressIndicator extends FrameLayout {
    private static final int HIDE_ME = 12;

    /**
     * Pages visible at once; the bar width is based on the page count divided by this.
     */
    private int pagesPreView = 1;
    private int pagesCount = 0;
    private int curPage = 0;
    private int size = 10;

    /**
     * alwaysShow blocks show, hide and the auto-hide timer; alwaysHide is only stored and
     * returned.
     */
    private boolean alwaysShow = false, alwaysHide = false;

    private ImageView indicator;
    private TextView textIndicator;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private UIHandler handler;
    private int iconSrcId = 0;

    /**
     * Created in init, so its messages are handled on the thread that built the view.
     */
    class UIHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HIDE_ME:
                startAnimation(fadeOutAnimation);
                break;
            default:
                break;
            }
        }
    };

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public void setAlwaysHide(boolean alwaysHide) {
        this.alwaysHide = alwaysHide;
    }

    public boolean isAlwaysHide() {
        return alwaysHide;
    }

    /**
     * Returning true consumes touches that land on the indicator.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    };

    private void init(AttributeSet attrs) {
        handler = new UIHandler();
        if (indicator != null) {
            indicator.setVisibility(View.VISIBLE);
        } else if (textIndicator != null) {
            textIndicator.setVisibility(View.VISIBLE);
        }
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }
        });
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.VISIBLE);
            }
        });
        requestLayout();
        if (alwaysShow)
            setVisibility(View.VISIBLE);
    }

    /**
     * Resizing runs only when the count changes.
     */
    public void setPagesCount(int pages) {
        if (pagesCount != pages) {
            pagesCount = pages;
            reset();
        }
    }

    public void setOrientation(int o) {
        reset();
        setPos();
    }

    /**
     * Calculates the indicator size from the view width and the page count.
     */
    private void reset() {

        // With one page or none, the previous size is kept.
        if (pagesCount > 1) {
            if (indicator == null) {
                return;
            }
            // Example: width 450 and 10 pages with 1 per view give 400 * 2 / 10 = 80; 100 pages
            // give 8, raised to the 30 minimum. The page division is integer, so 10 pages at 3 per
            // view count as 3.
            int max = getWidth() - 50;
            size = max * 2 / (pagesCount / pagesPreView);
            if (size < 30) {
                size = 30;
            }
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(size, 4);
            nlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            indicator.setLayoutParams(nlp);
            requestLayout();
        }
    }

    public void setCurPage(int curPage) {
        // Out-of-range pages are ignored entirely, including the hide timer.
        if (curPage >= 0 && curPage <= pagesCount) {
            this.curPage = curPage;
            setPos();
            // Each page change pushes the auto-hide back to 5 seconds after the latest one.
            if (getVisibility() == View.VISIBLE && !alwaysShow) {
                handler.removeMessages(HIDE_ME);
                Message msg = handler.obtainMessage(HIDE_ME);
                handler.sendMessageDelayed(msg, 5000);
            }
        }
    }

    private void setPos() {
        if (indicator != null && pagesCount > 0) {
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(size, 4);
            int width = getWidth();
            nlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // Example: width 450, 10 pages, size 80, page 3 give 3 * 450 / 10 - 80 = 55; page 0
            // gives -80, so the bar starts left of the view.
            int nLeft = curPage * width / pagesCount - size;
            nlp.leftMargin = nLeft;
            indicator.setLayoutParams(nlp);
            requestLayout();
        } else if (textIndicator != null) {
            textIndicator.setText((curPage + 1) + " of " + pagesCount);
        }
    }

    /**
     * Hides at once without a fade, keeping the layout space, and stops any running animation.
     */
    public void hide() {
        if (alwaysShow || getVisibility() != View.VISIBLE) {
            return;
        }
        setVisibility(INVISIBLE);
        clearAnimation();
    }

    public void show() {
        if (alwaysShow || getVisibility() == View.VISIBLE) {
            return;
        }
        setVisibility(View.VISIBLE);
        startAnimation(fadeInAnimation);
    }

    public void setAlwaysShow(boolean a) {
        alwaysShow = a;
    }

    public void setPagesPerView(int pagesPerView) {
        pagesPreView = pagesPerView;
    }

    /**
     * Each call adds a new child. A positive id makes a 4 px high ImageView with the id as its
     * background; otherwise a centred grey TextView is added. setPos checks the bar first.
     */
    public void setImageSrc(int id) {
        iconSrcId = id;
        if (iconSrcId > 0) {
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 4);
            nlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            nlp.leftMargin = 0;
            indicator = new ImageView(getContext());
            addView(indicator, nlp);
            indicator.setBackgroundResource(iconSrcId);
        } else {

            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            nlp.gravity = Gravity.CENTER;
            textIndicator = new TextView(getContext());
            textIndicator.setTextColor(0xff999999);
            addView(textIndicator, nlp);
        }
    }
}
