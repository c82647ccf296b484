/*
 * Offers two tabs: one lists catalogs that the search field filters as the user types, the other
 * submits the typed text as a product search. Tapping a catalog or submitting a search posts a
 * view-selection command to the caller's uiHandler and dismisses the dialog. Submitted searches
 * are also appended to the saved recent searches, which appear in their own list. The catalog
 * adapter is created the first time the catalogs tab is shown, and filtering begins only after it
 * reports its first data change. Adapters are attached in onStart and detached in onStop, and the
 * shake listener runs between those two calls.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.adapter.RootItemsAdapter;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.utils.ShakeListener;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;

import java.util.List;

public class SearchDialog extends Dialog implements View.OnClickListener{

	private static final String PRODUCTS_TAB = "productsTab";
	private static final String CATALOGS_TAB = "catalogsTab";

	private TabHost tabHost;
	private TextView errorMessage;
	private Button cancelBtn;
	private EditText searchField;
	private InputMethodManager imm;
	private Button searchBtn;
	private RootItemsAdapter catalogsAdapter;
	private ListView catalogsListView;
	private ListView recentListView;
	/**
	 * Set once the catalog adapter first reports changed data; until then, typing does not filter
	 * the catalogs.
	 */
	private boolean catalogsLoaded = false;
	private ShakeListener shaker;
	private ImageView progress;
	private ArrayAdapter<String> recentAdapter;
	private Handler uiHandler;
	
	public SearchDialog(Context context, Handler uiHandler) {
		super(context, R.style.NoTitleDialog);
		this.uiHandler = uiHandler;
	}
	
	@Override
	protected void onStart() {
		// Clearing the field fires onTextChanged, which resets the catalog filter once catalogs
		// are loaded and disables the search button.
		searchField.setText("");
		// Built once per dialog instance from the saved recent searches, then reused on later
		// starts.
		if (recentAdapter == null) {
			List<String> recentSearches = Settings.INSTANCE.getRecentSearches();
			recentAdapter = new ArrayAdapter<String>(getContext(), R.layout.string_list_item, recentSearches);
		}
		recentListView.setAdapter(recentAdapter);
		// Stays null until the catalogs tab has been shown once; updateUiBySelectedTab attaches it
		// at that point.
		if (catalogsAdapter != null) {
			catalogsListView.setAdapter(catalogsAdapter);
		}
		shaker.resume();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		shaker.pause();
		// Both adapters are detached here and attached again in the next onStart.
		recentListView.setAdapter(null);
		catalogsListView.setAdapter(null);
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_search);
		
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		Utils.expandTouchArea(cancelBtn);
		cancelBtn.setOnClickListener(this);
		searchBtn = (Button) findViewById(R.id.search_btn);
		Utils.expandTouchArea(searchBtn);
		searchBtn.setOnClickListener(this);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		TabHost.TabSpec spec;
		spec = tabHost.newTabSpec(CATALOGS_TAB);
		View tabSpecIndicatorView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_search_catalogs_tab_spec, null, false);
		spec.setIndicator(tabSpecIndicatorView);
		spec.setContent(R.id.catalogs_tab);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec(PRODUCTS_TAB);
		tabSpecIndicatorView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_search_products_tab_spec, null, false);
		spec.setIndicator(tabSpecIndicatorView);
		spec.setContent(R.id.products_tab);
		tabHost.addTab(spec);
		
		errorMessage = (TextView)findViewById(R.id.error_message);
		
		catalogsListView = (ListView) findViewById(R.id.catalog_list);
		catalogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// Any pending SELECT_VIEW_BY_ID_CMD is replaced, and the dialog closes before the 100 ms
				// delay ends.
				Message msg = uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, new MainActivity.DataWrapper(0, item));
				uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
				uiHandler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
				dismiss();
			}
		});
		
		progress = (ImageView) findViewById(R.id.progress);
		progress.setImageDrawable(new ProgressDrawable(getContext()));
		
		recentListView =(ListView) findViewById(R.id.recent_list);
		recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
				// Uses the row's displayed text; launchSearch trims it and appends it to the
				// recent searches again.
				String searchString = ((TextView)view).getText().toString(); 
				launchSearch(searchString);
			}
		});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				updateUiBySelectedTab(tabId);
			}
		});
		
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
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters only once the adapter has loaded. onFilterComplete shows the error
				// message when the count is 0 and hides it for any other count.
				if (catalogsLoaded) {
					catalogsAdapter.getFilter().filter(s, new Filter.FilterListener() {
						@Override
						public void onFilterComplete(int count) {
							errorMessage.setVisibility(count == 0 ? View.VISIBLE:View.GONE);
						}
					});
				}
				// Enabled only when the text holds a non-space character, so "  " leaves the
				// button disabled.
				searchBtn.setEnabled(searchField.getText().toString().trim().length() > 0);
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
				// Only the products tab submits from the keyboard; on the catalogs tab the action
				// returns false and the text just filters the list.
				if (PRODUCTS_TAB.equals(tabHost.getCurrentTabTag()) && (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)) {
					launchSearch(searchField.getText().toString());
					result = true;
				}
				return result;
			}
		});
		
		shaker = new ShakeListener(getContext());
		
		// shaking with the magic key typed in opens the debug dialog
		shaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
			
			@Override
			public void onShake() {
				// The typed text is trimmed and compared ignoring case, so case and surrounding
				// spaces do not matter.
				if (searchField.getText().toString().trim().equalsIgnoreCase(Constants.MAGIC_KEY)) {
					// Showing the debug dialog 100 ms later lets this dialog be dismissed first.
					uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							DebugDialog debugDialog = new DebugDialog(getContext(), uiHandler);
							debugDialog.show();
						}
					}, 100);
					SearchDialog.this.dismiss();
				}
			}
		});
		
		// Applies the starting tab's state, which also starts loading catalogs when that tab is
		// the current one.
		updateUiBySelectedTab(tabHost.getCurrentTabTag());
	}

	private void updateUiBySelectedTab(String tabId) {
		// The search button shows only on the products tab; INVISIBLE keeps its space in the
		// layout.
		searchBtn.setVisibility(PRODUCTS_TAB.equals(tabId)? View.VISIBLE:View.INVISIBLE);
			// The adapter is created only once, so later visits to the tab reuse it and skip the
			// progress state.
			if (CATALOGS_TAB.equals(tabId) && catalogsAdapter == null) {
			progress.setVisibility(View.VISIBLE);
			catalogsListView.setVisibility(View.GONE);
			catalogsAdapter = new RootItemsAdapter(getContext());
			// The first data change hides the progress view and shows the list; catalogsLoaded
			// then stays true.
			catalogsAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					SearchDialog.this.progress.setVisibility(View.GONE);
					SearchDialog.this.catalogsListView.setVisibility(View.VISIBLE);
					catalogsLoaded = true;
				};
			});
			catalogsListView.setAdapter(catalogsAdapter);
		}

	}
	
	@SuppressWarnings("boxing")
	protected void launchSearch(String searchString) {
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		// If the text is empty after trimming, nothing else happens and the dialog stays open.
		searchString = searchString.trim();
		if (StringUtils.isNotEmpty(searchString)) {
			OntologyNode ontologyNode = new OntologyNode();
			ontologyNode.setName(searchString);
			
			// The trimmed string is stored and the settings saved before navigating, even when
			// uiHandler is null.
			Settings.INSTANCE.getRecentSearches().add(searchString);
			Settings.INSTANCE.saveSettings();
			Handler handler = uiHandler;
			if (handler != null) {
				Message msg = handler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, new MainActivity.DataWrapper(MainActivity.SEARCH_RESULT_VIEW, ontologyNode, false));
				handler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
				handler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
			}
			// Dismisses for any non-empty text, whether or not a handler was present.
			dismiss();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			launchSearch(searchField.getText().toString());
			break;
		case R.id.cancel_btn:
			dismiss();
			break;

		default:
			break;
		}
	}
	
	
}
