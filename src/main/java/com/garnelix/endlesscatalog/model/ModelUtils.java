/*
 * Static helpers that read ontology nodes and store catalogs through DAOs from the application's
 * shared database helper.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;

import java.sql.SQLException;
import java.util.List;

public class ModelUtils {
	
	public static final String LOG_TAG = ModelUtils.class
			.getSimpleName();
	
	public static List<OntologyNode> getChildNodes(final OntologyNode node) {
		try {
			Dao<OntologyNode, ?> ontologyNodeDao = MainApp.dbHelper.getDao(OntologyNode.class);
			// Matches the parent_id column against the node's id; an SQLException is dropped and
			// null is returned, so callers must handle null as well as an empty list.
			return ontologyNodeDao.queryForEq("parent_id", node.getId());
		} catch (SQLException e) {
		}
		return null;
	}

	public static Object loadRootItemData(final RootItem rootItem) {
		// The item type picks the table: code 0 (ONTOLOGY) queries OntologyNode and code 1
		// (STORE_CATALOG) queries StoreCatalog. Any other type, or a failed query, returns null.
		if (rootItem.getItemType() == CatalogDataType.ONTOLOGY.getValue()) {
			Dao<OntologyNode, Integer> ontologyDao = MainApp.dbHelper.getDao(OntologyNode.class);
			try {
				return ontologyDao.queryForId(rootItem.getItemId());
			} catch (SQLException e) {
			}				
		} else if (rootItem.getItemType() == CatalogDataType.STORE_CATALOG.getValue()) {
			Dao<StoreCatalog, Integer> storeCatalogDao = MainApp.dbHelper.getDao(StoreCatalog.class);
			try {
				return storeCatalogDao.queryForId(rootItem.getItemId());
			} catch (SQLException e) {
			}				
		}
		return null;
	}
	

}
