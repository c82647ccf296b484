/*
 * Holds the root items, ontology nodes and store catalogs read through the app's database helper.
 * Root items are queried once, in the constructor, while ontologies and catalogs are each queried
 * on the first call to their getter and then cached. A SQLException leaves the matching list null,
 * so callers must expect null, and a later call to a lazy getter runs its query again.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.utils.StringUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RootNode {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = RootNode.class.getSimpleName();

	private List<RootItem> items;
	private List<OntologyNode> ontologies;
	private List<StoreCatalog> storeCatalogs;

	public RootNode() {
		load();
	}

	public List<RootItem> getItems() {
		return items;
	}

	/**
	 * Synchronized so that concurrent first calls run the query only once; getOntologies uses the
	 * same lock.
	 */
	public synchronized List<StoreCatalog> getStoreCatalogs() {
		if (storeCatalogs == null) {
			try {
				Dao<StoreCatalog, Integer> catalogDao = MainApp.dbHelper.getDao(StoreCatalog.class);
				storeCatalogs = catalogDao.queryForAll();
			} catch (SQLException e) {
			}
		}
		return storeCatalogs;
	}

	public synchronized List<OntologyNode> getOntologies() {
		if (ontologies == null) {
			try {
				Dao<OntologyNode, Integer> ontologyDao = MainApp.dbHelper.getDao(OntologyNode.class);
				ontologies = ontologyDao.queryForAll();
			} catch (SQLException e) {
			}
		}
		return ontologies;
	}

	private void load() {
		try {
			Dao<RootItem, ?> rootItemDao = MainApp.dbHelper.getDao(RootItem.class);
			// Sorting ascending by the position column gives getItems its order; if getDao or the
			// query throws, items stays null.
			items = rootItemDao.queryBuilder().orderBy("position", true).query();
			Set<String> tags = new HashSet<String>();
			for (RootItem item : items) {
				List<String> itemTags = StringUtils.splitString(item.getTags());
				if (itemTags != null && itemTags.size() == 0) {
					tags.addAll(itemTags);
				}
			}
		} catch (SQLException e) {
		}
	}
}
