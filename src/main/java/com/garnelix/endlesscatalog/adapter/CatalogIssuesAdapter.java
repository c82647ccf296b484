/*
 * Lists the issues of one catalog as pages. Rows are read in the background through
 * ExtAbstractDataAdapter, and the first page gets one issue while every later page gets two.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.views.CatalogIssueView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The Class CatalogIssuesAdapter.
 */
public class CatalogIssuesAdapter extends ExtAbstractDataAdapter<RootItem, CatalogIssueView> {

	private final int catalogNum;

	public CatalogIssuesAdapter(Context context, int catalogNum) {
		super(context);
		this.catalogNum = catalogNum;
	}
	
	/**
	 * Replaces the default page set. findTemplateIdByItemCount then searches only these two
	 * layouts and throws InvalidParameterException for an item count neither of them holds.
	 */
	@Override
	protected void collectLayouts() {
		addLayout(R.layout.issue_dialog_col_1);		
		addLayout(R.layout.issue_dialog_col_2);
	}
	
	@Override
	protected Collection<RootItem> performLoadData() throws Exception {
		Dao<RootItem, ?> dao = MainApp.dbHelper.getDao(RootItem.class);
		return dao.queryBuilder().orderBy("catalog_issue_num", false).where().eq("catalog_num", catalogNum).query();
	};
		
	@Override
	protected void processDataByColumns(final Collection<RootItem> result) {		
		if (result != null) {
			int pos = cache.size();
			int totalItems = result.size();
			if (totalItems > 0) {
				Iterator<RootItem> iterator = result.iterator();
				do {
					//first page holds a single item, the rest hold two
					double numOfColumns = 0;
					// pos starts at cache.size(), so only the first page of an empty cache takes
					// one item. For example, 4 issues give pages of 1, 2 and 1 items, and the last
					// page uses the two-item template with its second slot left unbound.
					if (pos == 0) {
						numOfColumns = 1;
					} else {
						numOfColumns = 2;
					}
					
					int templateId = findTemplateIdByItemCount((int) numOfColumns);
					List<RootItem> data = new ArrayList<RootItem>();
					for (int j = 0; j < numOfColumns; j++) {
						if (iterator.hasNext()) {
							data.add(iterator.next());
						}
					}
					addColumnData(pos, templateId, data);

					totalItems -= numOfColumns;
					pos++;
				} while (totalItems > 0);
			}
		}
	}

	@Override
	protected CatalogIssueView createItemView() {		
		return new CatalogIssueView(context);
	}
	
}
