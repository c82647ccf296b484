/*
 * Shows either bundled HTML help or a remote privacy page in a WebView inside a titleless dialog,
 * chosen by the mode set before the dialog starts. The page stays hidden behind a progress view
 * until the inner WebViewClient reports a finished load. That callback also enables the back and
 * forward buttons from the WebView history. The hardware Back key walks that history before
 * falling back to normal dialog handling.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.utils.Utils;

import java.io.InputStream;

public class TheFindHelpDialog extends Dialog implements View.OnClickListener {
	public static final int MODE_HELP = 0;
	public static final int MODE_POLICY = 1;
	private static final String TAG = TheFindHelpDialog.class.getSimpleName();

	private Button doneBtn;
	private WebView helpView;
	private ImageButton backBtn;
	private ImageButton forwartdBtn;
	private View progress;

	/**
	 * Read only in onStart, so setContentMode must be called before show to take effect. Any value
	 * other than MODE_HELP loads the remote page.
	 */
	private int mode = MODE_HELP;
	private String privacyURL = "http://mobileapps.partners.example/main/PrivacyPolicy.fhtml";

	public TheFindHelpDialog(Context context) {
		super(context, R.style.NoTitleDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysettings_help_dialog);

		doneBtn = (Button) findViewById(R.id.done_btn);
		Utils.expandTouchArea(doneBtn);
		doneBtn.setOnClickListener(this);
		helpView = (WebView) findViewById(R.id.webview);
		helpView.getSettings().setJavaScriptEnabled(true);
		helpView.setVisibility(View.INVISIBLE);
		helpView.setWebViewClient(new HelpWebViewClient());

		progress = findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		Utils.expandTouchArea(backBtn);
		forwartdBtn = (ImageButton) findViewById(R.id.forward_btn);
		Utils.expandTouchArea(forwartdBtn);
		backBtn.setOnClickListener(this);
		forwartdBtn.setOnClickListener(this);

		setCancelable(true);
		// The Back key may cancel the dialog, but a touch outside it does not.
		setCanceledOnTouchOutside(false);
		// Both start disabled, and onPageFinished sets them from the WebView history.
		backBtn.setEnabled(false);
		forwartdBtn.setEnabled(false);
	}

	public void setContentMode(int mode) {
		this.mode = mode;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mode == MODE_HELP) {
			String helpText;
			try (InputStream resourceHelp = getContext().getResources().openRawResource(R.raw.in_app_help)) {
				// The buffer is sized from available(), and the bytes become a String through the
				// platform default charset.
				byte[] b = new byte[resourceHelp.available()];
				resourceHelp.read(b);
				helpText = new String(b);
				helpView.loadData(helpText, "text/html", "utf-8");
			} catch (Exception e) {
				// On any read failure an inline error page is loaded instead, so the WebView still
				// finishes a load and reveals itself.
				helpText = "<html><body><h align='center'>Error: can't show help.</h></body></html>";
			}
			helpView.loadData(helpText, "text/html", "utf-8");
		} else {
			helpView.loadUrl(privacyURL);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (helpView.canGoBack()) {
				helpView.goBack();
				helpView.invalidate();
				ret = true;
				// The break sits inside the if. With no history, control falls through to default
				// and the normal Dialog key handling applies.
				break;
			}
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_btn:
			dismiss();
			break;
		case R.id.back_btn:
			if (helpView.canGoBack()) {
				helpView.goBack();
				helpView.invalidate();
			}
			break;
		case R.id.forward_btn:
			if (helpView.canGoForward()) {
				helpView.goForward();
				helpView.invalidate();
			}
			break;

		}

	}

	private class HelpWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every load, including links followed inside the WebView, so the button
			// states track each new page.
			if (progress.getVisibility() == View.VISIBLE) {
				progress.setVisibility(View.INVISIBLE);
			}
			helpView.setVisibility(View.VISIBLE);
			backBtn.setEnabled(helpView.canGoBack());
			forwartdBtn.setEnabled(helpView.canGoForward());

		}

	}

}
