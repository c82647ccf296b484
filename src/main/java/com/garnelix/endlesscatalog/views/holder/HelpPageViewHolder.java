/*
 * Dismisses the help page through the main handler. Every dismiss path ends in onClick, which logs
 * a clickout event and sends its command at once. Unlike openCatalog on the cover page, it adds no
 * delay and does not remove pending copies. onShow logs a page view under the help/info section.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.utils.SwipeGestureListener;

/**
 * Help page. A tap or a swipe in either direction sends HIDE_HELP_PAGE_CMD.
 */
public class HelpPageViewHolder extends DefaultViewHolder implements SwipeGestureListener.ISwipeListener,
        android.view.View.OnClickListener {
    private static final String TAG = HelpPageViewHolder.class.getSimpleName();

    /**
     * Assigned from the base constructor; it has no initializer, so it keeps that value.
     */
    private View helpPageView;

    public HelpPageViewHolder(Handler handler, Activity ctx) {
        super(handler, ctx);
    }

    @Override
    public int getViewId() {
        return MainActivity.HELP_PAGE_VIEW;
    }

    @Override
    public void onOrientationChanged(int rotation) {
    }

    @Override
    public View initializeView() {
        helpPageView = LayoutInflater.from(ctx).inflate(R.layout.help, null);
        helpPageView.setOnClickListener(this);
        return helpPageView;
    }

    @Override
    public void onShow() {
        super.onShow();
        String section = "help/info";
        Analitics.getInstance().trackPage("virt_help", section, null);
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onSwipe(int swipeDirection, int swipeSpeed) {
        // Swipes are ignored while the view exists and is not visible. Up and left swipes both act
        // like a tap.
        if ((helpPageView == null) || (helpPageView.getVisibility() == View.VISIBLE)) {
            if ((swipeDirection & SwipeGestureListener.up) > 0) {
                // helpPageView can be null here; onClick does not use its argument.
                onClick(helpPageView);
            } else if ((swipeDirection & SwipeGestureListener.left) > 0) {
                onClick(helpPageView);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Without a handler, neither the event nor the command is sent.
        if (handler != null) {
            Analitics.getInstance().trackEvent("clickout", "", "");
            handler.obtainMessage(MainActivity.HIDE_HELP_PAGE_CMD).sendToTarget();
        }
    }

}
