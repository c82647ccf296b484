/*
 * Toolbar for the My Catalog page. On inflation it finds its buttons and fails if any of them is
 * missing. Each click becomes a message to the handler given through setHandler. The edit and done
 * buttons swap visibility locally, so the filter check can read edit mode from the done button's
 * visibility. setEditMode and reset let the page force the toolbar's state from outside.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.utils.Utils;

import java.security.InvalidParameterException;

/**
 * Toolbar of the My Catalog page.
 */
public class MyCatalogToolbar extends FrameLayout implements View.OnClickListener {
	/**
	 * Written only by setEditMode. onClick never changes it.
	 */
	private boolean mIsEditMode;

	private ImageButton mSettingsBtn;
	private ImageButton mFilterBtn;
	private Button mEditBtn;
	private Button mDoneBtn;
	private Handler handler;
	private View mAnchor;
	private LinearLayout mCaption;

	public MyCatalogToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mIsEditMode = false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onFinishInflate() {
		init();
	}

	private void init() {
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_button);
		Utils.expandTouchArea(mSettingsBtn);
		// Each required button is checked right after lookup and throws InvalidParameterException
		// if missing, so a layout without these ids fails at inflation.
		if (mSettingsBtn == null) {
			throw new InvalidParameterException("The settings_button id has not been found inside current view.");
		}
		mSettingsBtn.setOnClickListener(this);

		mEditBtn = (Button) findViewById(R.id.edit_button);
		Utils.expandTouchArea(mEditBtn);

		if (mEditBtn == null) {
			throw new InvalidParameterException("The edit_button id has not been found inside current view.");
		}
		mEditBtn.setOnClickListener(this);

		mDoneBtn = (Button) findViewById(R.id.done_button);
		if (mDoneBtn == null) {
			throw new InvalidParameterException("The done_button id has not been found inside current view.");
		}
		mDoneBtn.setOnClickListener(this);
		Utils.expandTouchArea(mDoneBtn);
		// Starts out of edit mode, so only the edit button shows.
		mDoneBtn.setVisibility(View.GONE);

		mFilterBtn = (ImageButton) findViewById(R.id.arrow_down);
		Utils.expandTouchArea(mFilterBtn);
		if (mFilterBtn == null) {
			throw new InvalidParameterException("The arrow_down id has not been found inside current view.");
		}
		mFilterBtn.setOnClickListener(this);

		mAnchor = findViewById(R.id.anchor);
		mCaption = (LinearLayout) findViewById(R.id.caption);
		
		Utils.expandTouchArea(mCaption);
		mCaption.setOnClickListener(this);
		findViewById(R.id.add_btn).setOnClickListener(this);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.caption:
		case R.id.arrow_down:
			// filter menu is only available outside edit mode
			if (!(mDoneBtn != null && mDoneBtn.getVisibility() == View.VISIBLE) && handler != null) {
				// The anchor view goes along as msg.obj so that the receiver can place the filter
				// menu next to it.
				handler.obtainMessage(MainActivity.SHOW_MYCATALOG_FILTER, 0, 0, mAnchor).sendToTarget();
			}
			break;
		case R.id.edit_button:
			if (handler != null) {
				handler.obtainMessage(MainActivity.EDIT_MYCATALOG_CMD).sendToTarget();
			}
			// The buttons swap right after sending, without waiting for the handler. This happens
			// even when no handler is set.
			mEditBtn.setVisibility(View.INVISIBLE);
			mDoneBtn.setVisibility(View.VISIBLE);
			break;
		case R.id.done_button:
			if (handler != null) {
				handler.obtainMessage(MainActivity.EDIT_DONE_MYCATALOG_CMD).sendToTarget();
			}
			mEditBtn.setVisibility(View.VISIBLE);
			mDoneBtn.setVisibility(View.INVISIBLE);
			break;
		case R.id.add_btn:
			if (handler != null) {
				handler.obtainMessage(MainActivity.SHOW_ADD_SECTIONS_DIALOG_CMD).sendToTarget();
			}
			break;
		case R.id.settings_button:
			if (handler != null) {
				handler.obtainMessage(MainActivity.MYCATALOG_SHOW_OPTIONS_CMD, 0, 0, mSettingsBtn).sendToTarget();
			}
			break;

		default:
			break;
		}
	}

	public View getAnchor() {
		return mAnchor;
	}

	public void reset() {
		// Acts only while in edit mode, which is read from the done button's visibility. Calling
		// onClick sends the done command and swaps the buttons. setEditMode is also called because
		// onClick alone never re-enables the settings button.
		if (mDoneBtn != null && mDoneBtn.getVisibility() == View.VISIBLE) {
			this.onClick(mDoneBtn);
			setEditMode(false);
		}

	}

	public void setEditMode(boolean isEditMode) {
		this.mIsEditMode = isEditMode;
		// The settings button is disabled while editing.
		mSettingsBtn.setEnabled(!mIsEditMode);
		mEditBtn.setVisibility(mIsEditMode ? View.INVISIBLE : View.VISIBLE);
		mDoneBtn.setVisibility(mIsEditMode ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Exposed so the page can enable or disable editing depending on whether any list has data.
	 */
	public View getEditBtn() {
		return mEditBtn;
	}
}
