/*
 * Base page holder. Every lifecycle callback is empty, onBack and dispatchTouchEvent return false,
 * and the data object and previous holder are simply stored. The constructor stores the handler
 * and activity, then calls initializeView and keeps the returned view for getView.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public abstract class DefaultViewHolder implements IViewHolder {
    public static final String TAG = DefaultViewHolder.class.getSimpleName();
    private View view;
    protected Object data;
    protected Activity ctx;
    private IViewHolder previousViewHolder;
    protected Handler handler;

    public DefaultViewHolder(Handler handler, Activity ctx) {
        this.handler = handler;
        this.ctx = ctx;
        // This runs before any subclass field initializer. Subclass fields that have initializers
        // are still null or zero inside initializeView, and any value assigned there is
        // overwritten afterwards. Fields without initializers keep what initializeView set.
        view = initializeView();
    }

    public Context getContext() {
        return ctx;
    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public void setPreviousViewHolder(IViewHolder previousViewHolder) {
        this.previousViewHolder = previousViewHolder;
    }

    protected IViewHolder getPreviousViewHolder() {
        return previousViewHolder;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onRefresh(Map<Integer, Object> args) {
    }

    @Override
    public void onOrientationChanged(int rotation) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void loginComplete() {
    }

    @Override
    public void logoutComplete() {
    }

    public abstract int getViewId();

    public abstract View initializeView();

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onBeforeShow() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

}
