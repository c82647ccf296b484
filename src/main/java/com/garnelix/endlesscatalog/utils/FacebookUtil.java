package com.garnelix.endlesscatalog.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.LoginInfo;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.tasks.DefaultTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Social sign-in and sharing through web pages in a dialog. Sign-in opens the catalog API's social
 * login page; the API sets the session cookies (Constants.FB.FLSID, FLUID) on its host when the
 * sign-in succeeds. Sharing opens the social service's share page. Either page ends by going to
 * an "fbconnect:" URL, Constants.FB.CONNECT_CANCEL when the user cancels.
 */
public class FacebookUtil {

	private static final String SHARE_URL = "http://social.catalog-service.example/dialog/feed";
	private static final String CONNECT_SCHEME = "fbconnect:";
	private static final String SHARE_DONE_URL = "fbconnect://success";

	/**
	 * Shows the social login dialog unless the user is already signed in through it. On success
	 * handler gets ON_PROCESS_LOGIN_INFO with the LoginInfo, on cancel CANCEL_FACEBOOK_LOGIN_CMD.
	 */
	public static void performFBAction(Activity activity, Handler handler, Object action) {
		String cookies = getApiCookies();
		if (Settings.INSTANCE.isLoggedIn() && Boolean.TRUE.equals(Settings.INSTANCE.isFB())
				&& StringUtils.isNotEmpty(StringUtils.readCookieValue(cookies, Constants.FB.FLSID))) {
			return;
		}
		new WebDialog(activity, handler, Settings.INSTANCE.getApiServerUrl(Constants.LOGIN_URL_PATH), true).show();
	}

	public static void postFBMessage(Activity activity, Handler handler, SharingMessages.Message message) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app_id", Constants.FACEBOOK_ID);
		params.put("display", "touch");
		params.put("redirect_uri", SHARE_DONE_URL);
		params.put("name", message.subject);
		params.put("description", message.text);
		params.put("link", message.link);
		params.put("picture", message.picture);
		new WebDialog(activity, handler, SHARE_URL + "?" + ConnectionUtils.buildQueryFromMap(params), false).show();
	}

	/**
	 * Drops the web session cookies, the social sign-in's among them.
	 */
	public static void logout(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
	}

	private static String getApiCookies() {
		return CookieManager.getInstance().getCookie(Settings.INSTANCE.getApiServerUrl());
	}

	private static class WebDialog extends Dialog {

		private final Handler handler;
		private final String url;
		private final boolean login;
		private View progress;

		WebDialog(Activity activity, Handler handler, String url, boolean login) {
			super(activity, R.style.NoTitleDialog);
			this.handler = handler;
			this.url = url;
			this.login = login;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Resources res = getContext().getResources();
			WebView webview;
			if (login) {
				setContentView(R.layout.facebook_login_dialog);
				webview = (WebView) findViewById(R.id.webview);
				progress = findViewById(R.id.progress);
				findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel();
					}
				});
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimensionPixelSize(R.dimen.fb_login_dialog_height));
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (handler != null) {
							handler.sendEmptyMessage(MainActivity.CANCEL_FACEBOOK_LOGIN_CMD);
						}
					}
				});
				// A new sign-in starts without the cookies of an earlier one.
				CookieManager.getInstance().removeAllCookie();
			} else {
				webview = new WebView(getContext());
				setContentView(webview);
				getWindow().setLayout(res.getDimensionPixelSize(R.dimen.fbshare_dialog_width), res.getDimensionPixelSize(R.dimen.fbshare_dialog_height));
			}
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith(Constants.FB.CONNECT_CANCEL)) {
						cancel();
						return true;
					}
					if (url.startsWith(CONNECT_SCHEME)) {
						dismiss();
						return true;
					}
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
					if (login) {
						checkLogin();
					}
				}
			});
			webview.loadUrl(url);
		}

		/**
		 * Signed in once the API host holds both session cookies. The user info of the new session
		 * (in the background) names the user as the info at start does, so My Catalog keeps the
		 * same uid; without it the cookies alone sign in.
		 */
		private void checkLogin() {
			final String cookies = getApiCookies();
			final String sessionId = StringUtils.readCookieValue(cookies, Constants.FB.FLSID);
			final String uid = StringUtils.readCookieValue(cookies, Constants.FB.FLUID);
			if (isShowing() && StringUtils.isNotEmpty(sessionId) && StringUtils.isNotEmpty(uid)) {
				dismiss();
				if (handler != null) {
					new DefaultTask() {
						@Override
						protected void performTask() throws Exception {
							LoginInfo info = null;
							try {
								info = TheFindService.INSTANCE.getUserInfo(sessionId, null, cookies);
							} catch (Exception e) {
								// signed in by the cookies alone
							}
							if (info == null || !info.isLoggedIn) {
								info = new LoginInfo(sessionId, cookies, uid, null, null, true, true, null);
							}
							info.cookies = cookies;
							handler.obtainMessage(MainActivity.ON_PROCESS_LOGIN_INFO, info).sendToTarget();
						}
					}.execute();
				}
			}
		}
	}
}
