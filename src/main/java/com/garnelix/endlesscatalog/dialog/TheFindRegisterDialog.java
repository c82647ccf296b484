/*
 * Shows a registration web page inside a dialog and turns a successful sign-up into a login
 * message for the host. onStart wipes cookies, cache and history, makes sure a session id exists
 * in Settings, builds the register URL and loads it. onCreate must have run first, because it
 * creates the WebView, the progress panel and the random source. The inner client keeps only the
 * register page inside the WebView, opens terms and privacy pages in an outside app, dismisses on
 * a cancel step and retries failed loads. When a finished page on the expected host carries a
 * success fragment with a session id, onLogin records the event, fetches user info on a background
 * task, posts it to the handler and dismisses.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.LoginInfo;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.tasks.DefaultTask;

import java.security.SecureRandom;
import java.util.Random;

public class TheFindRegisterDialog extends Dialog implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = TheFindRegisterDialog.class.getSimpleName();

	/**
	 * Set in onStart; until then it is null, and shouldOverrideUrlLoading skips the register-path
	 * check.
	 */
	private Uri registerUri;
	/**
	 * Optional; when null, a successful registration is tracked and the dialog closes, but no
	 * login message is sent.
	 */
	private Handler handler;
	private View progressPanel;
	private WebView webview;
	/**
	 * Failure counts keyed by the failing URL's hash. They are kept for the life of this dialog
	 * object, so they are not reset between showings.
	 */
	private SparseIntArray failedCounts = new SparseIntArray();
	private Random random;

	public TheFindRegisterDialog(final Context context) {
		super(context, R.style.NoTitleDialog);
	}

	public TheFindRegisterDialog(final Context context, final int theme) {
		super(context, R.style.NoTitleDialog);
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final boolean result;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (webview.canGoBack()) {
				webview.goBack();
				webview.invalidate();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.thefind_register_dialog);

		// get WebView
		webview = (WebView) findViewById(R.id.webview);

		// set WebView client
		webview.setWebViewClient(new TheFindRegisterWebViewClient());

		// enable JavaScript
		webview.getSettings().setJavaScriptEnabled(true);

		// hide WebView before page loaded
		webview.setVisibility(View.INVISIBLE);

		// get progress panel
		progressPanel = findViewById(R.id.progress);

		// show progress panel
		progressPanel.setVisibility(View.VISIBLE);

		// setup cancel button
		findViewById(R.id.cancel_btn).setOnClickListener(this);

		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		// Created here because onStart, which runs after onCreate, needs it to make a session id.
		random = new SecureRandom();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// create cookies manager
		// flush cookies
		CookieSyncManager.createInstance(getContext());
		CookieManager.getInstance().removeAllCookie();

		// hide WebView
		webview.setVisibility(View.INVISIBLE);

		// show progress panel
		progressPanel.setVisibility(View.VISIBLE);
		// History and cache are cleared so Back cannot return to a page from an earlier showing.
		webview.clearHistory();
		// flush cache
		webview.clearCache(true);

		// A stored session id is reused. Otherwise a random int becomes the id and is saved; since
		// nextInt can be negative, the id may start with a minus sign.
		String sessionId = Settings.INSTANCE.getSessionId();
		if (sessionId == null) {
			sessionId = String.valueOf(random.nextInt());
			Settings.INSTANCE.setSessionId(sessionId);
		}

		// next carries an encoded '#success', the fragment that onPageFinished looks for.
		registerUri = Uri.parse(Settings.INSTANCE.getApiServerUrl("/user/register.popup")
				+ "?flsid=" + sessionId + "&next=%23success&facebook=0&showlogin=0");

		webview.loadUrl(registerUri.toString());
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			onCancelLogin();
			break;

		default:
			break;
		}
	}

	private void onCancelLogin() {
		dismiss();
	}

	/**
	 * Analytics is recorded before the handler check. dismiss runs at once without waiting for the
	 * background fetch, which posts ON_PROCESS_LOGIN_INFO with the LoginInfo to the handler when
	 * it is done.
	 */
	private void onLogin(final String sessionId, final String userId, final String cookies) {

		// track register with account
		Analitics.getInstance().trackEvent("register", "thefind", "finish");

		if (handler != null) {
			// fetch user info off the UI thread and hand it on
			new DefaultTask() {
				@Override
				protected void performTask() throws Exception {
					LoginInfo loginInfo = TheFindService.INSTANCE.getUserInfo(sessionId, userId, cookies);
					handler.obtainMessage(MainActivity.ON_PROCESS_LOGIN_INFO, loginInfo).sendToTarget();
				}
			}.execute();
		}

		dismiss();
	}

	private class TheFindRegisterWebViewClient extends WebViewClient {

		/**
		 * Returning true stops the WebView from loading the URL. Only the register path without a
		 * fragment returns false and loads in place. The same path with a fragment and every other
		 * URL are kept out, and terms and privacy pages are handed to an ACTION_VIEW activity
		 * instead.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			boolean result = true;
			final Uri uri = Uri.parse(url);

			if (registerUri != null && uri.getPath().equalsIgnoreCase(registerUri.getPath())) {
				if (uri.getFragment() != null) {
					result = true;
				} else {
					result = false;
				}
			} else if (uri.getPath().equalsIgnoreCase("/main/TermsOfUse.fhtml")) {
				// open Terms of use in a browser
				try {
					// If starting the outside app throws, the error is ignored and the WebView
					// stays on its current page.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				} catch (final Exception e) {
					// pass
				}
			} else if (uri.getPath().equalsIgnoreCase("/main/PrivacyPolicy.fhtml")) {
				// open Privacy Policy in a browser
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				} catch (final Exception e) {
					// pass
				}
			}

			return result;
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Any URL containing step=cancel closes the dialog as the page starts, before it
			// renders.
			try {
				if (url.indexOf("step=cancel") >= 0) {
					// handle cancel
					onCancelLogin();
				}
			} catch (final Exception e) {
				// pass
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);

			// The first finished page swaps the spinner for the WebView; after that the panel
			// stays hidden.
			if (progressPanel.getVisibility() == View.VISIBLE) {
				progressPanel.setVisibility(View.GONE);
			}
			webview.setVisibility(View.VISIBLE);

			String sessionId = null;
			String userId = null;
			String cookies = null;
			final Uri page = Uri.parse(url);

			final CookieManager cookieManager = CookieManager.getInstance();

			// Example: a fragment of "success&flsid=abc" gives "abc", since the substring starts
			// one character past the "flsid" key to skip its separator.
			if (page.getFragment() != null && page.getFragment().indexOf("success") >= 0) {
				// get cookies
				cookies = cookieManager.getCookie(url);

				sessionId = page.getFragment().substring(
						page.getFragment().indexOf("flsid") + "flsid".length() + 1);
			}

			// Login only proceeds on the expected API host and when a session id was found; userId
			// is passed on as null.
			if ("api.catalog-service.example".equals(page.getAuthority()) && sessionId != null) {
				onLogin(sessionId, userId, cookies);
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {
			// Each URL is reloaded up to three times, 100 ms apart; the fourth failure loads a
			// static offline message instead.
			final int count = failedCounts.get(failingUrl.hashCode(), 0);
			if (count < 3) {
				failedCounts.put(failingUrl.hashCode(), count + 1);
				view.postDelayed(new Runnable() {

					@Override
					public void run() {
						view.loadUrl(failingUrl);
					}
				}, 100);
			} else {
				final String html = "<html><body><h align='center'>The internet connection appears to be offline</h></body></html>";
				view.loadData(html, "text/html", "utf-8");
			}
		}
	}

}
