/*
 * Builds MenuView instances for MenuSystem: one MenuItemView per OntologyNode, then registers the
 * menu with the system through addMenu. The node-based overload loads the root's children from the
 * database by parent_id. It returns null when the query throws an SQLException, which setMenu
 * treats as nothing to show.
 */
package com.garnelix.endlesscatalog.menu;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.OntologyNode;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class MenuInflater {

	private SoftReference<Context> context;

	public MenuInflater(final Context context) {
		this.context = new SoftReference<Context>(context);
	}

	/**
	 * parentId identifies the menu; MenuSystem passes 0 for its top level.
	 */
	public MenuView inflate(final MenuSystem parent, final int parentId, final Collection<OntologyNode> collection) {
		final MenuView menu = new MenuView(context.get(), parentId);

		for (final OntologyNode child : collection) {
			final MenuItemView item = new MenuItemView(context.get(), child);
			menu.addItem(item);
		}
		parent.addMenu(menu);

		return menu;
	}

	public MenuView inflate(final MenuSystem parent, final OntologyNode root) {
		MenuView result = null;

		try {
			// get Children Nodes
			final Dao<OntologyNode, ?> dao = MainApp.dbHelper.getDao(OntologyNode.class);
			final List<OntologyNode> list = dao.queryForEq("parent_id", root.getId());
			result = inflate(parent, root.getId().intValue(), list);
		} catch (final SQLException e) {
			// pass
		}

		return result;
	}
}
