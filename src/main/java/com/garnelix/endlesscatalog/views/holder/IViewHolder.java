/*
 * Contract between the host and each page: lifecycle callbacks, data handoff, back and touch
 * handling, and the id and view used to select and display the page.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public interface IViewHolder {

    void setPreviousViewHolder(IViewHolder previousViewHolder);

    void setData(Object data);

    Object getData();

    void onShow();

    void onHide();

    void onRefresh(Map<Integer, Object> date);

    void onResume();

    void onStop();

    void onOrientationChanged(int rotation);

    void loginComplete();

    void logoutComplete();

    int getViewId();

    boolean onBack();

    View getView();

    public void onBeforeShow();

    boolean dispatchTouchEvent(MotionEvent ev);

}
