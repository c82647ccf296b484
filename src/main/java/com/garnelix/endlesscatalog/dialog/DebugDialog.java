/*
 * Lets a tester edit the API server URL and the XML data source URL kept in Settings, with a
 * button to restore each default. onStart reloads both fields from Settings every time the dialog
 * is shown, so edits left unsaved in an earlier showing are dropped. Save writes any value that
 * differs and persists Settings. When something changed, it also creates the force-update file and
 * posts a restart command to the UI handler given at construction.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.tasks.UpdateServiceXMLTask;
import com.garnelix.endlesscatalog.utils.Utils;

import java.io.File;
import java.io.IOException;

public class DebugDialog extends Dialog implements View.OnClickListener {

	/**
	 * Receives RESTART_APP_CMD after a save that changed a URL; when it is null, no restart is
	 * requested.
	 */
	private Handler uiHandler;
	private EditText apiServerEdit;
	private EditText xmlSourceEdit;

	public DebugDialog(Context context, Handler uiHandler) {
		super(context, R.style.NoTitleDialog);
		this.uiHandler = uiHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_debug);

		Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
		Utils.expandTouchArea(cancelBtn);
		cancelBtn.setOnClickListener(this);

		Button saveBtn = (Button) findViewById(R.id.save_btn);
		Utils.expandTouchArea(saveBtn);
		saveBtn.setOnClickListener(this);

		apiServerEdit =  (EditText) findViewById(R.id.api_server_edit);
		xmlSourceEdit =  (EditText) findViewById(R.id.xml_source_edit);

        Button resetApiServerBtn = (Button) findViewById(R.id.reset_api_btn);
        Utils.expandTouchArea(resetApiServerBtn);
        resetApiServerBtn.setOnClickListener(this);

        Button resetXmlSourceBtn = (Button) findViewById(R.id.reset_xml_source_btn);
        Utils.expandTouchArea(resetXmlSourceBtn);
        resetXmlSourceBtn.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		apiServerEdit.setText(Settings.INSTANCE.getApiServerUrl());
		xmlSourceEdit.setText(Settings.INSTANCE.getXmlDataUrl());
		super.onStart();
	};


    /**
     * Each field is compared with the current setting by exact string equality, so an added
     * trailing space counts as a change. Example: the API field is untouched and the XML field is
     * edited, so only setXmlDataUrl runs, changed becomes true, the marker file is created and the
     * restart is posted.
     */
    private void saveAndRestart() {

        boolean changed = false;

        String oldApiServerUrl = Settings.INSTANCE.getApiServerUrl();
        String oldXmlDataUrl = Settings.INSTANCE.getXmlDataUrl();

        String newApiServerUrl = apiServerEdit.getText().toString();
        String newXmlDataUrl = xmlSourceEdit.getText().toString();

        if (!newApiServerUrl.equals(oldApiServerUrl)) {
            changed = true;
            Settings.INSTANCE.setApiServerUrl(newApiServerUrl);
        }

        if (!newXmlDataUrl.equals(oldXmlDataUrl)) {
            changed = true;
            Settings.INSTANCE.setXmlDataUrl(newXmlDataUrl);
        }

        // Settings are saved even when neither value changed.
        Settings.INSTANCE.saveSettings();

        if (changed) {
            try {
                // createNewFile returns false without throwing if the file already exists, so
                // saving twice before the file is removed does not fail.
                File forceUpdateFile = UpdateServiceXMLTask.getForceUpdateFile(getContext());
                forceUpdateFile.createNewFile();
            } catch (IOException e) {
            }

            // we restart app
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(MainActivity.RESTART_APP_CMD);
            }
        }

    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cancel_btn: {

			dismiss();

			break;
		}
		case R.id.save_btn: {

            saveAndRestart();
			// sendEmptyMessage only queues the restart, so the handler acts on it after this
			// dismiss has run.
			dismiss();

			break;
		}

        case R.id.reset_api_btn: {

            // Reset only fills the field; nothing is stored until Save is pressed.
            apiServerEdit.setText(Settings.INSTANCE.getDefaultApiServerUrl());
            break;
        }

        case R.id.reset_xml_source_btn: {

            xmlSourceEdit.setText(Settings.INSTANCE.getDefaultXmlDataUrl());
            break;
        }
		}
	}

}
