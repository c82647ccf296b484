/*
 * Drives the account flows through the running app and the stub server: social sign-in, e-mail
 * login and logout, registration, sharing a product, and reading the session cookie. Each UI test
 * begins with startedUser, which waits for the app's session and reaches the root page. No web
 * page really loads in a WebView here, so http() plays the browser against the stub. The test then
 * hands the results back to the app's WebViewClient by hand: cookies into CookieManager, a
 * finished URL, or a redirect. Results are checked on both sides, in Settings.INSTANCE and through
 * server.userOf for the same session id.
 */
package com.garnelix.endlesscatalog.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.AppTestBase;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.dialog.TheFindRegisterDialog;
import com.garnelix.endlesscatalog.utils.StringUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class AccountTest extends AppTestBase {

	/**
	 * Used both for the addresses the app loads and for the requests the test sends in a page's
	 * place; cookies for the app's session are set on this host.
	 */
	private static final String API = Constants.DEFAULT_API_SERVER_URL;

	/** Plays the browser: requests the URL from the stub (POST when body is given). */
	private static HttpURLConnection http(String url, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Redirects stay unfollowed so a redirect's Location header can be read, as shareAProduct
		// needs.
		con.setInstanceFollowRedirects(false);
		if (body != null) {
			// Sending a body turns the request into a POST.
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Asking for the status sends the request, so callers receive a finished exchange whose
		// headers and body are ready.
		con.getResponseCode();
		return con;
	}

	/**
	 * Waits up to 30 s for the session id the app gets at start, then taps past the first two
	 * pages; the assertion proves the taps ended on the root page.
	 */
	private MainActivity startedUser() {
		MainActivity activity = start();
		assertTrue(waitFor(() -> Settings.INSTANCE.getSessionId() != null));
		tap(page(activity));
		tap(page(activity));
		assertEquals(MainActivity.ROOT_PAGE_VIEW, viewId(activity));
		return activity;
	}

	/**
	 * Reads the private multiViewHolder field by reflection; any reflective failure is rethrown
	 * unchecked so callers need no throws clause.
	 */
	static int viewId(MainActivity a) {
		try {
			java.lang.reflect.Field f = MainActivity.class.getDeclaredField("multiViewHolder");
			f.setAccessible(true);
			return ((com.garnelix.endlesscatalog.MultiViewHolder) f.get(a)).getViewHolder().getViewId();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** My Catalog's handle and settings button, then the login entry of its options popup. */
	private void tapLoginEntry(MainActivity activity) {
		// The settings button appears only once the panel is open, hence the wait before tapping
		// it.
		tap(activity.findViewById(R.id.handle));
		assertTrue(waitFor(() -> activity.findViewById(R.id.settings_button).isShown()));
		tap(activity.findViewById(R.id.settings_button));
		// The options popup is the application's latest popup window; the first row of its login
		// list is the entry.
		View menu = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		tap(((ListView) menu.findViewById(R.id.list_login)).getChildAt(0));
	}

	/** The social sign-in dialog's WebView, as FacebookUtil shows it. */
	private static WebView socialWebView() {
		// getLatestDialog keeps returning the last dialog after it is dismissed, so the test
		// checks that it is still showing before using it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.webview);
	}

	/** The consent page's part: the user allows, the stub sets the API host's cookies, the page ends. */
	private static void allowOnConsentPage(WebView web) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		// The consent page must be served before the user's "allow" is posted.
		assertTrue(http(url, null).getResponseCode() == 200);
		HttpURLConnection con = http(API + "/user/login", "step=confirm&flsid=");
		// Index 0 of the header fields is the status line, whose key is null, so the loop starts
		// at 1 and stops at the first missing key. Each Set-Cookie is copied into CookieManager
		// for the API host, as a browser would.
		for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
			if (con.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				CookieManager.getInstance().setCookie(API, con.getHeaderField(i));
			}
		}
		// Tells the app's client the login page finished, which it would otherwise never learn.
		shadowOf(web).getWebViewClient().onPageFinished(web, API + "/user/login");
	}

	@Test
	public void userInfoAtStartAndSocialSignIn() throws Exception {
		MainActivity activity = startedUser();
		// A fresh start is a guest: uid "0" and no user bound to the session on the server.
		assertFalse(Settings.INSTANCE.isLoggedIn());
		assertEquals("0", Settings.INSTANCE.getUid());
		assertEquals(null, server.userOf(Settings.INSTANCE.getSessionId()));
		tapLoginEntry(activity);
		assertEquals(MainActivity.LOGIN_PAGE_VIEW, viewId(activity));
		for (int id : new int[] {R.id.login_fb_btn, R.id.login_thefind_btn, R.id.register_thefind_btn, R.id.contigue_guest_btn}) {
			assertShowsText(activity.findViewById(id));
		}
		tap(activity.findViewById(R.id.login_fb_btn));
		WebView web = socialWebView();
		assertEquals(API + Constants.LOGIN_URL_PATH, shadowOf(web).getLastLoadedUrl());
		// The consent page's cancel link ends the dialog and signs nobody in.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constants.FB.CONNECT_CANCEL));
		idle(500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(activity.findViewById(R.id.login_fb_btn));
		web = socialWebView();
		allowOnConsentPage(web);
		// Sign-in completes in the background, so the test waits for it.
		assertTrue(waitFor(() -> Settings.INSTANCE.isLoggedIn()));
		assertTrue(Settings.INSTANCE.isFB());
		// The server binds the session to the social e-mail, and the app keeps that e-mail as its
		// uid.
		assertEquals("sam.social@example.org", server.userOf(Settings.INSTANCE.getSessionId()));
		assertEquals("sam.social@example.org", Settings.INSTANCE.getUid());
		assertFalse(web.isShown());

		// The next start finds the social user without the social session: sign-in again (cmd 601).
		CookieManager.getInstance().removeAllCookies(null);
		activity = start();
		// No tap here: the app shows the sign-in dialog by itself once it finds the social session
		// missing.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		allowOnConsentPage(socialWebView());
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("sam.social@example.org", Settings.INSTANCE.getUid());
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void emailLoginOnTheLoginPageThenLogoutFromTheLoginPrompt() throws Exception {
		MainActivity activity = startedUser();
		// Kept so the server-side binding can be checked for this same session after login and
		// logout.
		String session = Settings.INSTANCE.getSessionId();
		tapLoginEntry(activity);
		tap(activity.findViewById(R.id.login_thefind_btn));
		Dialog form = ShadowDialog.getLatestDialog();
		// The form's Register closes it for the registration dialog.
		tap(form.findViewById(R.id.register_btn));
		assertFalse(form.isShowing());
		Dialog register = ShadowDialog.getLatestDialog();
		assertTrue(register instanceof TheFindRegisterDialog && register.isShowing());
		assertShowsText(register.findViewById(R.id.cancel_btn));
		tap(register.findViewById(R.id.cancel_btn));
		assertFalse(register.isShowing());

		tap(activity.findViewById(R.id.login_thefind_btn));
		// The same form object shows again, so earlier references to its views stay valid.
		assertTrue(form.isShowing());
		View loginBtn = form.findViewById(R.id.login_btn);
		type(form, R.id.email_field, "ann@example.org");
		for (int id : new int[] {R.id.email_field, R.id.login_btn, R.id.register_btn, R.id.cancel_btn}) {
			assertShowsText(form.findViewById(id));
		}
		tap(loginBtn);
		// With no password, the tap leaves the button enabled, unlike a sent login below, which
		// disables it until the answer comes.
		assertTrue(loginBtn.isEnabled());

		// The keyboard's Enter in the password field signs in too; the button waits for the answer.
		type(form, R.id.password_field, "wrong");
		// Only the key-down event is sent, and it alone starts the login.
		form.findViewById(R.id.password_field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(loginBtn.isEnabled());
		assertTrue(waitFor(() -> loginBtn.isEnabled()));
		// The failed login's answer comes back as an alert while the user stays signed out.
		assertEquals("Wrong e-mail or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(Settings.INSTANCE.isLoggedIn());

		// The password goes over https, though the API address is http.
		List<String> requested = apiRequests();
		type(form, R.id.password_field, "secret");
		tap(loginBtn);
		assertTrue(waitFor(() -> !form.isShowing()));
		// The whole list is the failure message, to show what was requested instead.
		assertTrue(requested.toString(), requested.get(0).startsWith("https://") && requested.get(0).contains("password=secret"));
		assertTrue(Settings.INSTANCE.isLoggedIn());
		assertEquals("U42", Settings.INSTANCE.getUid());
		// Login binds the user to the session the app already had, not to a new one.
		assertEquals("ann@example.org", server.userOf(session));

		// Signed in, the options popup's login entry opens the login prompt; its sign-out ends both sessions.
		tap(activity.findViewById(R.id.contigue_guest_btn));
		tapLoginEntry(activity);
		Dialog prompt = ShadowDialog.getLatestDialog();
		// While signed in, the prompt's login button stays disabled; after sign-out it is enabled
		// again.
		assertFalse(prompt.findViewById(R.id.login_thefind_btn).isEnabled());
		assertShowsText(prompt.findViewById(R.id.logout_thefind_btn));
		tap(prompt.findViewById(R.id.logout_thefind_btn));
		// The uid returning to "0" marks the app's side of sign-out; the server then holds no user
		// for the session.
		assertTrue(waitFor(() -> "0".equals(Settings.INSTANCE.getUid())));
		assertFalse(Settings.INSTANCE.isLoggedIn());
		assertEquals(null, server.userOf(session));
		assertTrue(prompt.findViewById(R.id.login_thefind_btn).isEnabled());
	}

	@Test
	public void registrationOnTheLoginPage() throws Exception {
		MainActivity activity = startedUser();
		tapLoginEntry(activity);
		tap(activity.findViewById(R.id.register_thefind_btn));
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The register page gets the session as flsid, followed by further query parameters after
		// "&".
		assertTrue(url, url.startsWith(API + "/user/register.popup?flsid=" + Settings.INSTANCE.getSessionId() + "&"));
		// The page's part: the form is posted, its answer sets the success fragment.
		String page = new String(http(API + "/user/register.popup", "flsid=" + Settings.INSTANCE.getSessionId()
				+ "&email=new%40example.org&password=pw&nickname=neo").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("location.hash = \"success&flsid=\" + \"" + Settings.INSTANCE.getSessionId() + "\""));
		// Hands the client the finished URL with that fragment, which it takes as a completed
		// registration.
		shadowOf(web).getWebViewClient().onPageFinished(web, API + "/user/register.popup#success&flsid=" + Settings.INSTANCE.getSessionId());
		assertTrue(waitFor(() -> Settings.INSTANCE.isLoggedIn()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("new@example.org", server.userOf(Settings.INSTANCE.getSessionId()));
		// The kept name is "new", the e-mail's part before the @, not the posted nickname "neo".
		assertEquals("new", Settings.INSTANCE.getUserName());
	}

	@Test
	public void shareAProduct() throws Exception {
		MainActivity activity = startedUser();
		openProduct(activity, "Linen Summer Dress");
		assertTrue(waitFor(() -> activity.findViewById(R.id.share_btn) != null));
		View share = activity.findViewById(R.id.share_btn);
		assertShowsText((android.widget.TextView) share);
		// Two quick taps; the next assertion shows they still lead to a single progress dialog.
		tap(share, share);
		pick("Facebook");
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The feed dialog holds its WebView as the first child of its content view.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://social.catalog-service.example/dialog/feed?"));
		// The share page's part: it shows the fields, its Share button posts them and goes on to redirect_uri.
		assertEquals(200, http(url, null).getResponseCode());
		// Splits the dialog's address at '?' and posts the query string as the body to the same
		// path. The stub's answer redirects, and the Location header holds the next address.
		String next = http(url.substring(0, url.indexOf('?')), url.substring(url.indexOf('?') + 1)).getHeaderField("Location");
		// The client takes the redirect itself and closes the dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		assertFalse(dialog.isShowing());
		// The stub records each posted share; the first one holds the fields the app sent.
		Map<String, String> post = server.sharePosts().get(0);
		assertEquals("Have a look at this", post.get("name"));
		assertTrue(post.get("description"), post.get("description").startsWith("I found Linen Summer Dress at Acme Outfitters: "));
	}

	/** The app the user picks in the share chooser, once the product's lookup is back. */
	private void pick(String app) {
		// A row matches only when its text equals the app's label exactly.
		Predicate<View> row = v -> v instanceof TextView && app.equals(((TextView) v).getText().toString());
		// The chooser appears only after the product's lookup answers, so the test waits for the
		// row.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && find(ShadowAlertDialog.getLatestAlertDialog().getListView(), row) != null));
		tap(find(ShadowAlertDialog.getLatestAlertDialog().getListView(), row));
	}

	/** Another app on the device takes the share as text; a title with a dollar sign, the link encoded. */
	@Test
	public void shareAProductThroughAnotherApp() throws Exception {
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.ShareActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers an activity accepting plain-text ACTION_SEND under the label "Notes", so the
		// chooser offers it.
		pm.addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
		pm.addIntentFilterForActivity(notes, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
		File products = File.createTempFile("products", ".json");
		Files.writeString(products.toPath(), Files.readString(Path.of("stubs/data/products.json")).replace("Linen Summer Dress", "Linen Summer Dress $49"));
		// The stub serves the edited copy until the finally block resets it with null, so later
		// tests see the stock data.
		server.serveProducts(products);
		try {
			MainActivity activity = startedUser();
			openProduct(activity, "Linen Summer Dress $49");
			assertTrue(waitFor(() -> activity.findViewById(R.id.share_btn) != null));
			tap(activity.findViewById(R.id.share_btn));
			pick("Notes");
			// The intent the app started for the chosen app.
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(notes, sent.getComponent());
			// The text keeps "$49" as typed, while the link encodes the query. "Linen Summer Dress
			// $49" becomes Linen%20Summer%20Dress%20%2449: spaces as %20 and the dollar sign as
			// %24.
			assertEquals("I found Linen Summer Dress $49 at Acme Outfitters. See it here: http://www.garnelix.com/search?query=Linen%20Summer%20Dress%20%2449"
					+ " Get the app: http://bit.ly/tfmob", sent.getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			server.serveProducts(null);
			products.delete();
		}
	}

	/** The session cookie is the one named so, not one whose name ends so. */
	@Test
	public void sessionCookieIsReadByItsWholeName() {
		// "old_flsid" also ends in the searched name, so a suffix match would return s1; only an
		// exact name match returns s2.
		assertEquals("s2", StringUtils.readCookieValue("old_flsid=s1; flsid=s2", Constants.FB.FLSID));
	}
}
