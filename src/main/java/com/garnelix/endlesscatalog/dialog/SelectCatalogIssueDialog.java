/*
 * Shows the name, the issue count and a gallery of issues for the RootItem given to setItem. Each
 * onStart builds a new CatalogIssuesAdapter from the item's catalog number, attaches it and
 * refreshes it; onStop detaches it again. With no item set, the text views and the gallery are
 * cleared.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.CatalogIssuesAdapter;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.utils.SimpleDynamicStrategy;
import com.garnelix.endlesscatalog.widgets.AgileListView;

public class SelectCatalogIssueDialog extends Dialog {
	private AgileListView gallery;
	private RootItem item;
	private final Context ctx;
	private TextView catalogNameView;
	private TextView issueCauntView;

	public SelectCatalogIssueDialog(Context context) {
		super(context, R.style.FullHeightDialog);
		ctx = context;
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_catalog_issue);
		catalogNameView = (TextView) findViewById(R.id.catalog_name);
		issueCauntView = (TextView) findViewById(R.id.issue_count);
		gallery = (AgileListView) findViewById(R.id.issue_gallery);
		gallery.setDynamicStrategy(new SimpleDynamicStrategy(0.9f, 0.9f));
	}
	
	/**
	 * Takes effect at the next onStart, so it must be called before show for this item to appear.
	 */
	public void setItem(RootItem item) {
		this.item = item;
	}
	
	@Override
	protected void onStart() {
		if (this.item != null) {
			catalogNameView.setText(item.getName());
			// For example, a count of 5 shows as "5 " followed by the catalog_issues string.
			issueCauntView.setText(item.getCatalogIssueCount() + " " + getContext().getResources().getString(R.string.catalog_issues));
			CatalogIssuesAdapter adapter = new CatalogIssuesAdapter(ctx, this.item.getCatalogNum());
			gallery.setAdapter(adapter);
			adapter.refresh();
		} else {
			catalogNameView.setText(null);
			issueCauntView.setText(null);
			gallery.setAdapter(null);
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// The adapter is dropped on stop; the next onStart creates a fresh one.
		gallery.setAdapter(null);
		super.onStop();
	}
}
