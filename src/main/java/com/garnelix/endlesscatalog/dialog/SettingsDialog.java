/*
 * Edits the saved location zip. Each onStart copies the stored value into the field, so edits made
 * without Save are lost. Save trims the text, stores null for blank input and saves the settings.
 * Reset only clears the field, and Cancel closes without storing anything.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.utils.Utils;

public class SettingsDialog extends Dialog implements View.OnClickListener {
	private EditText locationZipEdit;
	
	public SettingsDialog(MainActivity context) {
		super(context, R.style.FullHeightDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_settings);

		Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
		Utils.expandTouchArea(cancelBtn);
		cancelBtn.setOnClickListener(this);
		Button saveBtn = (Button) findViewById(R.id.save_btn);
		Utils.expandTouchArea(saveBtn);
		saveBtn.setOnClickListener(this);
		Button resetLocationBtn = (Button) findViewById(R.id.reset_location_btn);
		Utils.expandTouchArea(resetLocationBtn);
		resetLocationBtn.setOnClickListener(this);

		locationZipEdit = (EditText) findViewById(R.id.location_edit);
	}
	
	private void loadSettings() {
		// Runs on every start and overwrites whatever was typed during an earlier showing.
		locationZipEdit.setText(Settings.INSTANCE.getLocationZip());
	}

	private void saveSettings() {
		String locationString = locationZipEdit.getText().toString().trim();
		// Blank or all-space input becomes null, so " " clears the stored zip instead of saving
		// spaces.
		if(!StringUtils.isNotEmpty(locationString)) {
			locationString = null;
		}
		Settings settings = Settings.INSTANCE;
		settings.setLocationZip(locationString);
		settings.saveSettings();
	}

	@Override
	protected void onStart() {
		loadSettings();
		super.onStart();
	}

	@Override
	protected void onStop() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard opened for the zip field before the dialog stops.
		imm.hideSoftInputFromWindow(locationZipEdit.getWindowToken(), 0);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			dismiss();
			break;

		case R.id.save_btn:
			saveSettings();
			dismiss();
			break;
			
		case R.id.reset_location_btn:
			// Clears only the field; the stored zip changes only if Save is pressed afterwards.
			locationZipEdit.getText().clear();
			break;
		default:
			break;
		}
	}

}
