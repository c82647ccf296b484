/*
 * Lists the direct child nodes of one ontology node as page items. performLoadData queries the
 * ORMLite DAO for nodes whose parent_id equals that node's id, and the base adapter shows each one
 * in a PageItemView. The parent is fixed at construction, so a different parent needs a new
 * adapter.
 */
package com.garnelix.endlesscatalog.adapter;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.model.IEntity;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.views.PageItemView;

import java.util.ArrayList;
import java.util.List;

public class OntologyNodeAdapter extends ExtAbstractDataAdapter<IEntity, PageItemView>
{
    private final OntologyNode node;

    public OntologyNodeAdapter(Context context, OntologyNode node_)
    {
        super(context);
        node = node_;
    }
    
    @Override
    protected void bindData(PageItemView itemView, IEntity data)
    {
        super.bindData(itemView, data);
    }
    
    @Override
    protected List<IEntity> performLoadData() throws Exception
    {
        List<IEntity> items = new ArrayList<IEntity>();

        Dao<OntologyNode, ?> dao = MainApp.dbHelper.getDao(OntologyNode.class);
        // Only one level is fetched; grandchildren appear only through an adapter built for the
        // child.
        List<OntologyNode> list = dao.queryForEq("parent_id", node.getId());

        items.addAll(list);
        
        return items;
    }

    @Override
    protected PageItemView createItemView()
    {
        return new PageItemView(context);
    }

}
