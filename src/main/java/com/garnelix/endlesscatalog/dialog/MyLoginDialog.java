/*
 * Login prompt for the saved-items area, offering Facebook login, e-mail login, registration and
 * logout, with buttons enabled according to Settings.isLoggedIn. Requests reach MainActivity
 * either as handler messages or by opening the e-mail login and register dialogs from its
 * dialogProvider, so the context must be a MainActivity. While one of those flows runs, the prompt
 * is hidden instead of dismissed and hiddenTemporary is set; DialogFactory.onLoginResult checks
 * this flag before closing the prompt. closeDialog and the next onStart clear the flag.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.analitics.GAHelper;
import com.garnelix.endlesscatalog.utils.Utils;

public class MyLoginDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = MyLoginDialog.class.getSimpleName();

    private ImageButton closeBtn;
	private TextView signStatus;
    private Button fbSighInBtn;
	private Button theFindSignInBtn;
	private Button theFindSignOutBtn;
	private Button theFindRegBtn;
	private Handler handler;

	public MyLoginDialog(Context context) {

		super(context, R.style.NoTitleDialog);
		mainActivityCtx = context;
	}

	private boolean hiddenTemporary = false;
	private Context mainActivityCtx;

	public boolean isHiddenTemporary() {
		return hiddenTemporary;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mycatalog_login);

		setCanceledOnTouchOutside(false);

        closeBtn = (ImageButton) findViewById(R.id.cancel_btn);
		Utils.expandTouchArea(closeBtn);
		closeBtn.setOnClickListener(this);

        fbSighInBtn =  (Button) findViewById(R.id.login_fb_btn);
        Utils.expandTouchArea(fbSighInBtn);
        theFindSignInBtn =  (Button) findViewById(R.id.login_thefind_btn);
        Utils.expandTouchArea(theFindSignInBtn);
        theFindSignOutBtn =  (Button) findViewById(R.id.logout_thefind_btn);
        Utils.expandTouchArea(theFindSignOutBtn);
        theFindRegBtn =  (Button) findViewById(R.id.register_thefind_btn);
        Utils.expandTouchArea(theFindRegBtn);

        fbSighInBtn.setOnClickListener(this);
        theFindSignInBtn.setOnClickListener(this);
        theFindSignOutBtn.setOnClickListener(this);
        theFindRegBtn.setOnClickListener(this);

        // The handler is fetched at creation; while it is null, every button except close does
        // nothing.
        handler = ((MainActivity) mainActivityCtx).getUiHandler();

		signStatus = (TextView) findViewById(R.id.sign_status);
	}

	@Override
	protected void onStart() {

        super.onStart();

		Analitics.getInstance().trackPage("virt_mycatalog", "login_prompt");

        refreshStatus();
		// The flag is cleared on every start, so showing the prompt again after a hide ends the
		// temporary state.
		hiddenTemporary = false;
	}

	/**
	 * When signed in, only Sign out is enabled; when signed out, the Facebook and e-mail sign-in
	 * buttons are enabled and Sign out is not. The register button is never changed here.
	 */
	private void refreshStatus(){
		boolean logged = Settings.INSTANCE.isLoggedIn();
        theFindSignOutBtn.setEnabled(logged);
        fbSighInBtn.setEnabled(!logged);
        theFindSignInBtn.setEnabled(!logged);
		signStatus.setText(logged ? getContext().getString(R.string.login_page_status_signed_in) : getContext().getString(R.string.login_page_status_signed_out));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.cancel_btn: {

            // Closing without logging in records a guest event and the selected categories before
            // dismissing.
            Analitics.getInstance().trackEvent("guest", "",
                    "mycatalog");
			GAHelper.trackSelectedCategories();
			dismiss();
			break;
		}

		case R.id.login_fb_btn: {
			if (handler != null) {

				// request Facebook login
				handler.obtainMessage(MainActivity.SHOW_FACEBOOK_LOGIN_CMD).sendToTarget();
				// This runs before the Facebook login finishes, so the status still shows the
				// state from before the request.
				this.refreshStatus();
				hiddenTemporary = true;
				hide();
			}
            break;
        }

		case R.id.login_thefind_btn: {
			// Hidden while the e-mail login form is up; a login closes it.
			if (handler != null) {

				this.refreshStatus();
				hiddenTemporary = true;
				hide();
				((MainActivity) mainActivityCtx).dialogProvider.getTheFindLoginDlg(mainActivityCtx).show();
			}
            break;
        }

		case R.id.register_thefind_btn:
			if (handler != null) {

				hiddenTemporary = true;
				hide();
				((MainActivity) mainActivityCtx).dialogProvider.getTheFindRegisterDlg(mainActivityCtx).show();
			}
            break;

		case R.id.logout_thefind_btn:
			if (handler != null) {

				// request logout
				handler.obtainMessage(MainActivity.LOGOUT_CMD).sendToTarget();
				// The local flag is cleared right after LOGOUT_CMD is posted, without waiting for
				// the handler, so the buttons switch to signed-out at once.
				Settings.INSTANCE.setLoggedIn(false);
                refreshStatus();
			}
            break;
		}
	}

    /**
     * Dismisses the prompt and clears hiddenTemporary, so onLoginResult will not close it again
     * until a flow hides it anew.
     */
    public void closeDialog() {

		this.dismiss();
		hiddenTemporary = false;
	}

}
