/*
 * Shows a drill-down menu of ontology nodes, with a search field that narrows the menu by name.
 * Each text change schedules a message on commandHandler one second later. handleMessage then
 * cancels any running SearchQueryTask and starts a new one, whose result replaces the menu root.
 * Picking a menu item or pressing the keyboard's search action hands a node to launchSearch, which
 * forwards it to the caller's uiHandler as a view-selection command and closes the dialog. The
 * back button walks the menu back and is hidden at the root; cancel stops any running query before
 * dismissing.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.menu.MenuItemView;
import com.garnelix.endlesscatalog.menu.MenuSystem;
import com.garnelix.endlesscatalog.menu.MenuSystemActionInterface;
import com.garnelix.endlesscatalog.menu.MenuView;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.utils.Utils;

import java.util.Collection;

public class SearchByOntologyDialog extends Dialog implements View.OnClickListener, MenuSystemActionInterface {
	private static final String LOG_TAG = SearchByOntologyDialog.class.getSimpleName();
	
	
	/**
	 * Message codes for commandHandler; only FULL_TEXT_SEARCH_STARTED is acted on, and it carries
	 * the query text as msg.obj.
	 */
	protected static final int FULL_TEXT_SEARCH_STARTED = 123000;
	protected static final int FULL_TEXT_SEARCH_FINISHED = 123001;

	protected Button backBtn;
	/**
	 * Handler supplied by the caller that receives the chosen node; when it is null, launchSearch
	 * only hides the keyboard.
	 */
	protected Handler uiHandler;
	protected EditText searchField;
	protected InputMethodManager imm;
	protected MenuSystem menuSystem;
	protected Button cancelBtn;
	
	/**
	 * Created with no looper argument, so it binds to the looper of the thread that built the
	 * dialog, and delayed search starts run there.
	 */
	protected Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SearchByOntologyDialog.this.handleMessage(msg);
		}
	};
	
	/**
	 * The query task that is currently tracked, or null; stopFiltering cancels and clears it, so
	 * only one task is tracked at a time.
	 */
	private SearchQueryTask queryTask;

	public SearchByOntologyDialog(Context context, Handler uiHandler) {
		super(context, R.style.NoTitleDialog);
		this.uiHandler = uiHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_search_by_ontology);
		
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		backBtn = (Button) findViewById(R.id.back_btn);
		Utils.expandTouchArea(backBtn);
		backBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		Utils.expandTouchArea(cancelBtn);
		cancelBtn.setOnClickListener(this);

		((TextView)findViewById(R.id.title)).setText(R.string.dialog_search_title);

		// Loads the default ontology root; a finished search later replaces it with the matching
		// nodes.
		menuSystem = new MenuSystem(getContext(), this, (ViewAnimator) findViewById(R.id.view_animator), false);
		menuSystem.loadRoot();

		searchField = (EditText) findViewById(R.id.searchText);
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				} else {
					imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		
		searchField.addTextChangedListener(new TextWatcher() {
			
			// starts the filtering query one second after the text changed
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Earlier pending messages are not removed, so typing "ab" posts two starts, and
				// the second one cancels the task begun by the first through stopFiltering.
				commandHandler.sendMessageDelayed(commandHandler.obtainMessage(FULL_TEXT_SEARCH_STARTED, s.toString()), 1000);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// IME_NULL is the hardware Enter key, so both it and the keyboard's search action
				// submit the trimmed text as a node name.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					OntologyNode ontologyNode = new OntologyNode();
					ontologyNode.setName(searchField.getText().toString().trim());
					launchSearch(ontologyNode);
					result = true;
				}
				return result;
			}
		});

	}

	@Override
	protected void onStart() {
		// Runs before super.onStart so the back button's visibility already matches the menu depth
		// when the dialog appears.
		updateUIState();
		super.onStart();
	}




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			stopFiltering();
			dismiss();
			break;
		case R.id.back_btn:
			menuSystem.goBack();
			break;
		default:
			break;
		}
	}

	@Override
	public void processOnOptionListItemClick(MenuView menu, MenuItemView item) {
		// Items without an ontology node are ignored and the dialog stays open.
		if (item != null && item.getOntologyNode() != null) {
			launchSearch(item.getOntologyNode());
		}
		
	}

	@Override
	public void menuViewChanged(MenuView newMenu, MenuView oldMenu) {
		updateUIState();
	}
	
	private void updateUIState() {
		// INVISIBLE rather than GONE keeps the button's space in the layout while at the root.
		backBtn.setVisibility(this.menuSystem.isRoot() ? View.INVISIBLE : View.VISIBLE);
	}
	
	@SuppressWarnings("boxing")
	protected void launchSearch(OntologyNode ontologyNode) {
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		Handler handler = uiHandler;
		// A null node, a missing handler or an empty name leaves the dialog open, with only the
		// keyboard hidden.
		if (ontologyNode != null && handler != null && StringUtils.isNotEmpty(ontologyNode.getName())) {

			Message msg = handler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, new MainActivity.DataWrapper(MainActivity.SEARCH_RESULT_VIEW, ontologyNode));
			// Any pending SELECT_VIEW_BY_ID_CMD is dropped, so only this selection is delivered, 100 ms
			// later.
			handler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
			handler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
			stopFiltering();
			dismiss();
		}
	}
	
	private void stopFiltering() {
		if (queryTask != null) {
			queryTask.cancel(true);
			queryTask = null;
		}
	}
	
	@SuppressWarnings("boxing")
	public void handleMessage(Message msg){
		switch(msg.what){
		// Cancels the previous task first, so only the newest text drives the menu.
		case FULL_TEXT_SEARCH_STARTED:
			stopFiltering();
			queryTask = new SearchQueryTask();
			queryTask.execute((String) msg.obj);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs a substring name search over ontology nodes; a null result means no filter and brings
	 * back the default root.
	 */
	private class SearchQueryTask extends UserTask<String, Void, Collection<OntologyNode>> {

		@SuppressWarnings("null")
		@Override
		protected Collection<OntologyNode> doInBackground(String... params) {
			Collection<OntologyNode> result = null;
			if (params.length == 0) {
				return null;
			}
			String query = params[0];
			// Checked again after the query is prepared, so a cancel issued in between skips the
			// database read.
			if (isCancelled()) {
				return null;
			}
			try {
				// An empty query returns null, which onPostExecute turns back into the default
				// root.
				if (!StringUtils.isNotEmpty(query)) return null;
				Dao<OntologyNode, ?> ontologyDao = MainApp.dbHelper.getDao(OntologyNode.class);
				
				QueryBuilder<OntologyNode, ?> qb = ontologyDao.queryBuilder();
				// The text is bound through a SelectArg between % wildcards, so "pump" matches any
				// name containing "pump"; a % or _ typed by the user also acts as a LIKE wildcard.
				PreparedQuery<OntologyNode> preparedQuery = qb.where().like("name", new SelectArg("%" + query + "%")).prepare();
				if (isCancelled()) {
					return null;
				}
				result = ontologyDao.query(preparedQuery);
			} catch (Exception e) {
			}
			return result;
		}
		@Override
		protected void onPostExecute(Collection<OntologyNode> result) {
			// Steps the menu back, then loads the matches as the root, or the default root when
			// the search returned null.
			menuSystem.goBack(true, true);
			if (result != null) {
				menuSystem.loadRoot(result);
			} else {
				menuSystem.loadRoot();
			}
		}
	}
}
