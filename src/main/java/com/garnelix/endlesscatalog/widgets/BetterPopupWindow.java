package com.garnelix.endlesscatalog.widgets;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the anchored popups. onCreate runs inside the constructor, so subclasses can use what it
 * builds right after super(anchor). A touch outside the popup dismisses it.
 */
public class BetterPopupWindow {

	protected final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		onCreate();
	}

	/**
	 * Builds the content; runs once, from the constructor.
	 */
	protected void onCreate() {
	}

	/**
	 * Runs before every showing.
	 */
	protected void preShow() {
	}

	/**
	 * Runs after every showing.
	 */
	protected void onShow() {
	}

	public void setContentView(View root) {
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		window.setContentView(root);
	}

	public PopupWindow getWindow() {
		return window;
	}

	public void showLikeQuickAction() {
		showLikeQuickAction(0, 0);
	}

	/**
	 * Shows the popup under the anchor, left edges aligned and moved by the offsets; above the
	 * anchor when there is more room there than below it. It is kept inside the screen width.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		preShow();
		View root = window.getContentView();
		DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorTop = location[1];
		int anchorBottom = location[1] + anchor.getHeight();

		root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();

		int x = Math.max(0, Math.min(location[0] + xOffset, screenWidth - width));
		int y = anchorBottom + yOffset;
		if (y + height > screenHeight && anchorTop > screenHeight - anchorBottom) {
			y = Math.max(0, anchorTop - height - yOffset);
		}

		if (window.isShowing()) {
			window.update(x, y, -1, -1);
		} else {
			window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
		}
		onShow();
	}

	public void dismiss() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}
}
