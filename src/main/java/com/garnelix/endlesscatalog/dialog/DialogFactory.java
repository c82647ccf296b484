/*
 * Keeps one lazily built instance of each app dialog or popup and hands it out, passing in the
 * shared UI handler to those that take one. Most getters build on the first call and then return
 * the same object, whatever context or anchor is passed later. The add-sections dialog is rebuilt
 * when the context differs, and the issue dialog gets its item set on every call. resetOptionsDlg
 * drops the options popup, so the next getter call with an anchor builds a fresh one.
 * closeAllDialogs dismisses whatever has been built, and onLoginResult routes login outcomes to
 * the login dialogs.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.LoginInfo;
import com.garnelix.endlesscatalog.model.RootItem;

public class DialogFactory {

	private ConfirmDialog confirmDialog;
	private MyLoginDialog myLoginDlg;
	private TheFindLoginDialog thefindLoginDlg;
	private TheFindRegisterDialog theFindRegisterDlg;
	private MyCatalogFilterDialog mycatalogFilterDlg;
	private AddSectionsDialog addSectionsDialog;
	private SearchDialog searchDialog;
	private MyCatalogOptionsDialog mycatalogOptionsDlg;
	private SelectCatalogIssueDialog issueDialog;
	private SortDialog sortDialog;

	private Handler uiHandler;
	private AlertDialog pageNotAvailableDialog;

	public DialogFactory(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}

	/**
	 * This only dismisses; the instances stay cached and are reused by later getter calls.
	 */
	public void closeAllDialogs() {

		if (confirmDialog != null)
			confirmDialog.dismiss();

		if (myLoginDlg != null)
			myLoginDlg.dismiss();

		if (thefindLoginDlg != null)
			thefindLoginDlg.dismiss();

		if (theFindRegisterDlg != null)
			theFindRegisterDlg.dismiss();

		if (mycatalogFilterDlg != null)
			mycatalogFilterDlg.dismiss();

		if (searchDialog != null)
			searchDialog.dismiss();

		if (addSectionsDialog != null)
			addSectionsDialog.dismiss();

		if (mycatalogOptionsDlg != null)
			mycatalogOptionsDlg.dismiss();

		if (issueDialog != null)
			issueDialog.dismiss();

        if (sortDialog != null)
            sortDialog.dismiss();

		if (pageNotAvailableDialog != null)
			pageNotAvailableDialog.dismiss();
	}

	public ConfirmDialog getConfirmDialog(Context context) {

		if (confirmDialog == null) {
			confirmDialog = new ConfirmDialog(context);
			confirmDialog.setHandler(uiHandler);
		}

		return confirmDialog;
	}

	/**
	 * A dialog that is already showing is dismissed first. show() runs before the setters, and on
	 * a first show it runs the dialog's onCreate, so the message, event and payload are set after
	 * its views exist.
	 */
	public void showConfirm(Context cxt, String msg, int event, Object o) {

		ConfirmDialog confirmDlg = getConfirmDialog(cxt);
		if (confirmDlg.isShowing())
			confirmDlg.dismiss();
		confirmDlg.show();
		confirmDlg.setName(msg);
		confirmDlg.setEvent(event);
		confirmDlg.setData(o);
	}

	public MyLoginDialog getMyLoginDlg(Context cxt) {

		if (myLoginDlg == null) {
			myLoginDlg = new MyLoginDialog(cxt);
		}

		return myLoginDlg;
	}

	public TheFindLoginDialog getTheFindLoginDlg(Context cxt) {

		if (thefindLoginDlg == null) {
			thefindLoginDlg = new TheFindLoginDialog(cxt);
			// The cast requires cxt to be an Activity on the first call, otherwise a
			// ClassCastException is thrown.
			thefindLoginDlg.setOwnerActivity((Activity) cxt);
			thefindLoginDlg.setHandler(uiHandler);
		}

		return thefindLoginDlg;
	}

	public TheFindRegisterDialog getTheFindRegisterDlg(Context cxt) {

		if (theFindRegisterDlg == null) {
			theFindRegisterDlg = new TheFindRegisterDialog(cxt);
			theFindRegisterDlg.setHandler(uiHandler);
		}

		return theFindRegisterDlg;
	}

	/**
	 * Hands a login result (null when the login failed) to the dialogs waiting for it: the login
	 * form closes or says why it failed, a login prompt hidden for the login closes, the options
	 * popup is rebuilt for the new state. The user info of a guest leaves them as they are.
	 */
	public void onLoginResult(LoginInfo li) {

		if (thefindLoginDlg != null && thefindLoginDlg.isShowing()) {
			if (li == null) {
				thefindLoginDlg.onLoginFailed();
			} else if (li.isLoggedIn) {
				thefindLoginDlg.closeDialog();
			}
		}
		if (li != null && li.isLoggedIn) {
			if (myLoginDlg != null && myLoginDlg.isHiddenTemporary()) {
				myLoginDlg.closeDialog();
			}
			resetOptionsDlg();
		}
	}

	public MyCatalogFilterDialog getMyCatalogFilterDlg(Context cxt, View anchor) {

		if (mycatalogFilterDlg == null) {
			mycatalogFilterDlg = new MyCatalogFilterDialog(cxt, anchor, uiHandler);
		}

		return mycatalogFilterDlg;
	}

	public AddSectionsDialog getAddSectionsDialog(Context cxt) {

		// Contexts are compared with equals, so a new Activity instance gets a new dialog instead
		// of one tied to the old window.
		if (addSectionsDialog == null || (addSectionsDialog != null && !addSectionsDialog.getContext().equals(cxt))) {
			addSectionsDialog = new AddSectionsDialog(cxt, uiHandler);
		}

		return addSectionsDialog;
	}

	public SearchDialog getSearchDialog(Context cxt) {

		if (searchDialog == null) {
			searchDialog = new SearchDialog(cxt, uiHandler);
		}

		return searchDialog;
	}

	public MyCatalogOptionsDialog getMyCatalogOptionsDlg(Context cxt, View anchorLayout) {

		// The first call with a null anchor returns null and builds nothing; once the popup is
		// built, the anchor argument is ignored.
		if (mycatalogOptionsDlg == null && anchorLayout != null) {
			mycatalogOptionsDlg = new MyCatalogOptionsDialog(cxt, anchorLayout, uiHandler);
		}

		return mycatalogOptionsDlg;
	}

	public SelectCatalogIssueDialog getSelectCatalogIssueDialog(Context cxt, RootItem item) {

		if (issueDialog == null) {
			issueDialog = new SelectCatalogIssueDialog(cxt);
		}
		// The item is set on every call, so the cached dialog always carries the most recent
		// RootItem.
		issueDialog.setItem(item);

		return issueDialog;
	}

	public SortDialog getSortDialog(Context cxt, View anchorLayout) {

		if (sortDialog == null) {
			sortDialog = new SortDialog(anchorLayout, cxt, uiHandler);
		}

		return sortDialog;
	}

	public AlertDialog getPageNotAvailableDialog(Context cxt) {

		if (pageNotAvailableDialog == null) {
            AlertDialog.Builder bld = new AlertDialog.Builder(cxt);
			// The dialog is cancelable and its OK button only dismisses it, so it returns no
			// result.
			bld.setCancelable(true);
			bld.setTitle(R.string.default_dialog_title);
			bld.setMessage(R.string.page_not_available_dialog_message);
			bld.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			pageNotAvailableDialog = bld.create();
		}

		return pageNotAvailableDialog;
	}

	/**
	 * Setting the field to null after dismissing is what lets the next getMyCatalogOptionsDlg call
	 * with an anchor build a new popup.
	 */
	public void resetOptionsDlg() {

		if (mycatalogOptionsDlg != null) {
			mycatalogOptionsDlg.dismiss();
			mycatalogOptionsDlg = null;
		}
	}
}
