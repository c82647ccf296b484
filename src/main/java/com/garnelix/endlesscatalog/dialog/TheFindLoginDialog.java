/*
 * Collects an email and password in a titleless dialog and starts a LoginTask, which is given the
 * handler supplied through setHandler. onStart refills the email from Settings. It focuses the
 * password field when an email is present and otherwise the email field, and it builds the alert
 * used for failures. closeDialog and onLoginFailed are public so a result can close the dialog or
 * show that alert. onLoginFailed picks a bad-credentials or an offline message from the current
 * network state.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.tasks.LoginTask;
import com.garnelix.endlesscatalog.utils.Utils;

public class TheFindLoginDialog extends Dialog implements View.OnClickListener {

	private Button loginBtn;
	private Button cancelBtn;
	private Button registerBtn;
	private EditText emailField;
	private EditText passwordField;
	/**
	 * The most recent task started by performLogin, kept so a cancel can stop it.
	 */
	private LoginTask loginTask;
	private InputMethodManager imm;
	private Handler handler;
	private View progressPanel;
	private AlertDialog loginFailedAlert;

	public TheFindLoginDialog(Context context) {
		super(context, R.style.NoTitleDialog);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thefind_login_dialog);
		imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		progressPanel = findViewById(R.id.progress);
		progressPanel.setVisibility(View.GONE);
		findViewById(R.id.close_btn).setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		Utils.expandTouchArea(cancelBtn);
		loginBtn = (Button) findViewById(R.id.login_btn);
		Utils.expandTouchArea(loginBtn);
		registerBtn = (Button) findViewById(R.id.register_btn);
		Utils.expandTouchArea(registerBtn);
		passwordField = (EditText) findViewById(R.id.password_field);
		emailField = (EditText) findViewById(R.id.email_field);

		cancelBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;
				// IME_NULL is what an Enter key press reports, so both Enter and the soft
				// keyboard's Done action submit the login.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
					performLogin();
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		emailField.setText(Settings.INSTANCE.getEmail());
		// Hides a spinner left visible from an earlier showing that was dismissed without
		// closeDialog or onLoginFailed.
		if (progressPanel.getVisibility() == View.VISIBLE) {
			progressPanel.setVisibility(View.GONE);
		}
		if( emailField.getText() != null && emailField.getText().length() > 0 ) {
			// Focus and keyboard are requested 200 ms later, giving the dialog window time to
			// appear first.
			passwordField.postDelayed(new Runnable() {
				@Override
				public void run() {
					passwordField.requestFocus();
					imm.showSoftInput(passwordField, 0);
				}
			}, 200);
		} else {
			emailField.postDelayed(new Runnable() {
				@Override
				public void run() {
					emailField.requestFocus();
					imm.showSoftInput(emailField, 0);
				}
			}, 200);
		}
		// A fresh alert is built on each start, so loginFailedAlert stays null until the first
		// onStart. onLoginFailed therefore requires the dialog to have started.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.login_failed).
                setCancelable(false).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loginFailedAlert.dismiss();
                    }
                });

        loginFailedAlert  = builder.create();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.close_btn:
		case R.id.cancel_btn:
			onCancelLogin();
			break;
		case R.id.login_btn:
			performLogin();
			break;
		case R.id.register_btn:
			// The login dialog is closed first, which also cancels any running task. The
			// registration dialog is then taken from the owner, which must be a MainActivity.
			onCancelLogin();
			((MainActivity) getOwnerActivity()).dialogProvider.getTheFindRegisterDlg(getOwnerActivity()).show();
			break;
		default:
			break;
		}
	}

	private void onCancelLogin() {
		loginBtn.setEnabled(true);
		if (loginTask != null) {
			loginTask.cancel();
		}
		closeDialog();
	}

	private void performLogin() {
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		Settings.INSTANCE.setEmail(email);
		// The email is saved to Settings even when a field is empty. With an empty field no task
		// starts and no message appears.
		if (!email.equals("") && !password.equals("")) {
			progressPanel.setVisibility(View.VISIBLE);
			// Disabling Login prevents a second task while one runs. closeDialog, onLoginFailed
			// and onCancelLogin re-enable it.
			loginBtn.setEnabled(false);
			loginTask = new LoginTask(email, password, handler);
			loginTask.execute();
		}
	}

	public void closeDialog() {
		progressPanel.setVisibility(View.GONE);
		// The password is wiped on every close, while onStart refills only the email.
		passwordField.setText("");
		loginBtn.setEnabled(true);
		dismiss();
	}

	public void onLoginFailed() {
		progressPanel.setVisibility(View.GONE);
		passwordField.setText("");
		loginBtn.setEnabled(true);
        int messageRes;
        // Network state picks the message: a connected network means the credentials were
        // rejected, while no active or connected network means offline.
        if (isNetworkAvailable()) {
            messageRes = R.string.login_failed_bad_username_password;
        } else {
            messageRes = R.string.login_failed_internet_offline;
        }
        loginFailedAlert.setMessage(getContext().getString(messageRes));
        loginFailedAlert.show();
	}

    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if( connMgr == null ) {
            return false;
        }
        NetworkInfo activeNet = connMgr.getActiveNetworkInfo();
        return activeNet == null ? false : activeNet.isConnected();
    }

}
