/*
 * Sends page views and events to a Google Analytics tracker from a background HandlerThread, so
 * tracker work stays off the callers' threads. Callers get the shared instance from getAnalitics
 * and call start(), which launches the thread. Once its looper is ready, the handler is built,
 * queues an init message that starts the tracker, and replays page views buffered before then.
 * Each trackPage or trackEvent call posts a message, and the handler runs them in posted order.
 * Page views sent while no handler exists are buffered, events are not, and stop() clears the
 * handler so later page views are buffered again.
 */
package com.garnelix.endlesscatalog.analitics;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.garnelix.endlesscatalog.R;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Analitics {

	private static final String LOG_TAG = Analitics.class.getSimpleName();

	public static final String PATH_SEPARATOR = "/";

	/**
	 * Set once from resources in the constructor and read later on the analytics thread by init().
	 */
	private final Context context;
	private final String ua;
	private final int dispatchInterval;
	private String gaApplication;
	/**
	 * Concurrent because callers' threads add to it in trackPage while the analytics thread drains
	 * it in setupAnalycticsHandler.
	 */
	private ConcurrentLinkedQueue<String> pagesWhileAnalyticsIsDown = new ConcurrentLinkedQueue<String>();

	/**
	 * Assigned on the analytics thread and read from callers' threads; null before the looper is
	 * ready and after stop().
	 */
	private AnalyticsHandler analytcsHandler;

	/**
	 * Plain holder carried as msg.obj from trackEvent to the handler.
	 */
	public static class Event {
		String category;
		String action;
		String label;
	}

	private Analitics(Context ctx) {
		context = ctx;

		Resources resources = ctx.getResources();
		ua = resources.getString(R.string.ga_ua);
		gaApplication = resources.getString(R.string.ga_app);
		dispatchInterval = resources.getInteger(R.integer.ga_dispatch_interval);
	}

	private static Analitics instance = null;

	public static Analitics getInstance() {
		return instance;
	}

	/**
	 * 
	 * @param ctx - context
	 * @return Singleton instace of Analitics
	 */
	public final static Analitics getAnalitics(Context ctx) {
		// The first context passed is kept, and later calls return that instance whatever context
		// they pass; getInstance returns null until this has run.
		if (instance == null) {
			instance = new Analitics(ctx);
		}
		return instance;
	}

	private class AnalyticsThread extends HandlerThread {

		public AnalyticsThread() {
			super("Analytics", 1);
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// Runs on the new thread before its loop starts, so the handler is bound to this
			// thread's looper.
			setupAnalycticsHandler(getLooper());
		};
	}

	private void setupAnalycticsHandler(Looper looper) {

		// Assigned before draining, so the trackPage calls below post messages instead of adding
		// back to the buffer they are emptying.
		analytcsHandler = new AnalyticsHandler(looper);

		if (pagesWhileAnalyticsIsDown != null) {
			while (!pagesWhileAnalyticsIsDown.isEmpty()) {
				String page = pagesWhileAnalyticsIsDown.poll();
				trackPage(page);
			}
		}
	}

	protected static final int CMD_INIT = 0, CMD_EXIT = 1, CMD_PAGEVIEW = 2, CMD_DISPATCH = 3, CMD_EVENT = 4;

	private class AnalyticsHandler extends Handler {

		private GoogleAnalyticsTracker tracker;

		/**
		 * Initialise Analytics handler and postion initialization message on new Looper
		 * 
		 * @param l
		 */
		public AnalyticsHandler(Looper l) {
			super(l);
			// Queued before any message the drain in setupAnalycticsHandler posts, so the tracker
			// exists before those page views run.
			sendEmptyMessage(Analitics.CMD_INIT);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Analitics.CMD_INIT:
				init();
				break;
			case Analitics.CMD_PAGEVIEW:
				// A page view that arrives while the tracker is null is discarded.
				if (tracker != null) {
					String page = (String) msg.obj;
					if (page != null) {
						tracker.trackPageView(page);
					}
				}
				break;
			case Analitics.CMD_EVENT:
				if (tracker != null) {
					Event event = (Event) msg.obj;
					if (event != null) {
						// Null fields are sent as empty strings, always with value 0.
						tracker.trackEvent(event.category == null ? "" : event.category, event.action == null ? "" : event.action, event.label == null ? ""
								: event.label, 0);
					}
				}
				break;
			default:
				break;
			}
		}

		/*
		 * Initialise tracker and schedule a dispatch.
		 */
		private void init() {
			// setup tracker
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start(ua, dispatchInterval, context);
			rescheduleDispatch();
		}

		private void rescheduleDispatch() {
			// Posts CMD_DISPATCH to this handler 20000 ms (20 s) later.
			sendEmptyMessageDelayed(Analitics.CMD_DISPATCH, 20000);
		}
	}

	public final void trackPage(String pageLocation) {
		if (analytcsHandler != null) {
			// The location string goes in msg.obj and is read back as a String in handleMessage.
			analytcsHandler.obtainMessage(Analitics.CMD_PAGEVIEW, pageLocation).sendToTarget();
		} else {
			pagesWhileAnalyticsIsDown.offer(pageLocation);
		}
	}

	public final void trackEvent(String category, String action, String label) {
		if (analytcsHandler != null) {
			// Built only when a handler exists; otherwise the call does nothing.
			Event event = new Event();
			event.category = category;
			event.action = action;
			event.label = label;

			analytcsHandler.obtainMessage(Analitics.CMD_EVENT, event).sendToTarget();
		}
	}

	/**
	 * With page "virt_home", application "app", section "my shop" and article "red hat", this
	 * gives "/virt_home/app/my_shop/?red_hat"; a null section gives "/virt_home/app/?red_hat".
	 */
	private String createPageLocation(String page, String section, String article) {
		String pageLocation = PATH_SEPARATOR + page + PATH_SEPARATOR + gaApplication + PATH_SEPARATOR;
		if (section != null) {
			pageLocation += section.replaceAll(" ", "_") + PATH_SEPARATOR;
		}

		if (article != null) {
			pageLocation += "?" + article.replaceAll(" ", "_");
		}

		return pageLocation;
	}

	public void trackPage(String page, String section) {
		trackPage(page, section, null);

	}

	public void trackPage(String page, String section, String article) {
		String pageLocation = createPageLocation(page, section, article);
		trackPage(pageLocation);
	}

	public void start() {
		// Each call starts a new thread, whose handler then replaces the field.
		AnalyticsThread thrd = new AnalyticsThread();
		thrd.start();
	}

	public void stop() {
		if (analytcsHandler != null) {
			analytcsHandler.sendEmptyMessage(CMD_EXIT);
			// Cleared right after posting, so later trackPage calls go to the buffer and
			// trackEvent calls do nothing.
			analytcsHandler = null;
		}
	}
}
