/*
 * Keeps a back stack of view holders shown one at a time inside a single frame, with cross-fades
 * between them. currentView is the holder on screen. It can differ from the stack top, because
 * setView and setInitialView without history do not push. isAnimated is set under syncObj when a
 * fade starts and cleared by onStopAnimation when the fade finishes; handleBack ignores presses
 * while it is set. Login and logout notifications reach the current holder and every stacked
 * holder.
 */
package com.garnelix.endlesscatalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.garnelix.endlesscatalog.utils.AnimationUtils;
import com.garnelix.endlesscatalog.views.holder.IViewHolder;

import java.util.Stack;

public class MultiViewHolder {
    public static final String LOG_TAG = MultiViewHolder.class.getSimpleName();

    private IViewHolder currentView = null;
    private Context context;
    private Stack<IViewHolder> viewsStack;
    private ViewGroup externalFrame;
    private boolean isAnimated = false;
    private Object syncObj = new Object();

    /**
     * Passed to each fadeOutFadeIn call as its completion callback, so the animation flag is
     * cleared when the fade finishes.
     */
    private Runnable onStopAnimation = new Runnable() {
	@Override
	public void run() {
	    synchronized (syncObj) {
		isAnimated = false;
	    }
	}
    };

    public MultiViewHolder(Context ctx, ViewGroup frame) {
	context = ctx;
	viewsStack = new Stack<IViewHolder>();
	externalFrame = frame;
    }

    public boolean isAnimated() {
	boolean retval;
	synchronized (syncObj) {
	    retval = this.isAnimated;
	}
	return retval;
    }

    protected void setInitialView(IViewHolder initialView) {
	currentView = initialView;
	viewsStack.push(initialView);
    }

    /**
     * With saveToHistory false the view is shown but not stacked, so back navigation never returns
     * to it.
     */
    protected void setInitialView(IViewHolder initialView, boolean saveToHistory) {
	currentView = initialView;
	if (saveToHistory) {
	    viewsStack.push(initialView);
	}
    }

    protected Context getContext() {
	return context;
    }

    public IViewHolder getViewHolder() {
	return currentView;
    }

    /**
     * Pops holders from the top until one has the given id. Each popped holder still in the frame
     * is hidden, removed and sent onHide, and the match is re-attached and shown. Example: with
     * stack A(1), B(2), C(3), clear(1) removes C, then B, then shows A. If no id matches, the
     * stack ends empty.
     */
    public void clear(int topViewHolderId) {
	synchronized (syncObj) {
	    boolean found = false;
	    while (!found && viewsStack.size() > 0) {
		IViewHolder viewHolder = viewsStack.peek();
		if (viewHolder.getViewId() != topViewHolderId) {
		    if (currentView != null && currentView == viewHolder) {
			currentView = null;
		    }
		    if (externalFrame.indexOfChild(viewHolder.getView()) != -1) {
			viewHolder.onHide();
			viewHolder.getView().setVisibility(View.INVISIBLE);
			externalFrame.removeView(viewHolder.getView());
		    }
		    viewsStack.pop();
		} else {
		    found = true;
		    currentView = viewHolder;
		    if (externalFrame.indexOfChild(viewHolder.getView()) == -1) {
			externalFrame.addView(viewHolder.getView());
		    }
		    viewHolder.getView().setVisibility(View.VISIBLE);
		    currentView.onBeforeShow();
		    currentView.onShow();
		}
	    }
	}
    }

    /**
     * The current holder handles back first; a true result from onBack ends handling. Otherwise
     * the method returns false only when the stack is empty or its single entry is the current
     * view, leaving the caller to handle back.
     */
    public boolean handleBack() {
	boolean retval = false;
	if (isAnimated() == false) {
	    if (currentView != null) {
		retval = currentView.onBack();
	    }
	    if (!retval) {
	        if (!viewsStack.empty() && (viewsStack.size() != 1 || viewsStack.peek() != currentView)) {
	    	retval = true; 
        			IViewHolder onAlpha = viewsStack.peek();
        			IViewHolder offAlpha = currentView;
        			// The stack is popped only when the current view is its top. A view shown with
        			// setView but never stacked fades back to the top entry without a pop.
        			if (onAlpha == currentView) {
        			    viewsStack.pop();
        			}

        			onAlpha = viewsStack.peek();

        			if (externalFrame.indexOfChild(onAlpha.getView()) == -1) {
        			    externalFrame.addView(onAlpha.getView());
        			}

        			onAlpha.getView().setVisibility(View.INVISIBLE);

        			synchronized (syncObj) {
        			    isAnimated = true;
        			}
        			
        			AnimationUtils.fadeOutFadeIn(externalFrame, offAlpha, onAlpha, 350, false, onStopAnimation);

        			// currentView switches right away, before the fade ends, and only onBeforeShow
        			// is called here.
        			currentView = onAlpha;
        			if (currentView != null) {
        			    currentView.onBeforeShow();
        			}
	    }
	}
    }

	return retval;
    }

    /**
     * Shows the holder with setView, then stacks it, linked to the previous top. A null holder is
     * neither shown nor stacked.
     */
    public boolean pushView(final IViewHolder v) {
	boolean retval = setView(v);
	if (retval) {
	    IViewHolder parent = null;
	    if (!viewsStack.isEmpty()) {
		parent = viewsStack.peek();
	    }
	    v.setPreviousViewHolder(parent);
	    viewsStack.push(v);
	}
	return retval;
    }

    /**
     * Stacks a holder without showing it; currentView is unchanged.
     */
    public boolean addView(final IViewHolder v) {
	boolean retval = false;

	if (v != null) {
	    IViewHolder parent = null;
	    if (!viewsStack.isEmpty()) {
		parent = viewsStack.peek();
	    }
	    v.setPreviousViewHolder(parent);
	    viewsStack.push(v);

	    retval = true;
	}

	return retval;
    }

    /**
     * If a view is already on screen, cross-fades to v over 350 ms and sets the animation flag.
     * Otherwise v is attached, sized to the frame and faded in over 800 ms.
     */
    public boolean setView(final IViewHolder v) {
	boolean retval = false;

	if (v != null) {
	    if (currentView != null) {

		if (v.getView() != null) {
		    v.getView().setVisibility(View.INVISIBLE);
		}
		if (externalFrame.indexOfChild(v.getView()) == -1) {
		    externalFrame.addView(v.getView());
		}

		synchronized (syncObj) {
		    isAnimated = true;
		}

		AnimationUtils.fadeOutFadeIn(externalFrame, currentView, v, 350, false, onStopAnimation);
	    } else {
		externalFrame.addView(v.getView());
		v.getView().layout(0, 0, externalFrame.getWidth(), externalFrame.getHeight());
		v.getView().measure(externalFrame.getWidth(), externalFrame.getHeight());

		Animation anim = android.view.animation.AnimationUtils.loadAnimation(externalFrame.getContext(), android.R.anim.fade_in);
		anim.setDuration(800);
		v.getView().startAnimation(anim);

		// Posting delays onBeforeShow and onShow until the frame's message queue runs, after the
		// view has been added.
		externalFrame.post(new Runnable() {
		    @Override
		    public void run() {
			v.onBeforeShow();
			v.onShow();
		    }
		});
	    }

	    currentView = v;

	    retval = true;
	}

	return retval;
    }

    public int getTopStackViewHolderViewId() {
	// Returns -1 when the stack is empty.
	int result = -1;
	if (!viewsStack.isEmpty()) {
	    IViewHolder viewHolder = viewsStack.peek();
	    if (viewHolder != null) {
		result = viewHolder.getViewId();
	    }
	}
	return result;
    }

    public void logoutComplete() {
	if (currentView != null) {
	    Boolean flag = false;
	    // The current holder is notified separately only when its id differs from the stack top's
	    // id, because the loop below already notifies the top.
	    if (viewsStack.size() > 0 && currentView.getViewId() == viewsStack.peek().getViewId()) {
		flag = true;
	    }
	    if (!flag)
		currentView.logoutComplete();
	}
	for (IViewHolder view : viewsStack) {
	    view.logoutComplete();
	}
    }

    public void loginComplete() {
	if (currentView != null) {
	    Boolean flag = false;
	    // Same id comparison as in logoutComplete.
	    if (viewsStack.size() > 0 && currentView.getViewId() == viewsStack.peek().getViewId()) {
		flag = true;
	    }
	    if (!flag)
		currentView.loginComplete();
	}
	for (IViewHolder view : viewsStack) {
	    view.loginComplete();
	}
    }

}
