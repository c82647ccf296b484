/*
 * Shows the children of one ontology node in the page gallery inherited from ScrollListViewHolder.
 * setData accepts either an OntologyNode, which is shown at once, or a RootItem, whose node is
 * first looked up by id in the database on a background task and then shown the same way. Showing
 * a node stores it in the node field, swaps the gallery for the spinner, rebuilds the toolbar and
 * attaches a fresh OntologyNodeAdapter. getViewTitle, updateToolbar and onShow all read that
 * field, so they reflect whichever node was set last.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.adapter.OntologyNodeAdapter;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.views.ToolbarHelper;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OntologyViewHolder extends ScrollListViewHolder implements AdapterView.OnItemClickListener
{
    public static final String LOG_TAG = OntologyViewHolder.class.getSimpleName();

    /**
     * The node last passed to setOntology. It is null until the first one arrives, which keeps the
     * title null, the add button unset and page tracking off.
     */
    private OntologyNode                   node;

    public OntologyViewHolder(Handler handler, Activity ctx)
    {
        super(handler, ctx);
    }

    @Override
    public int getViewId()
    {
        return MainActivity.ONTOLOGY_VIEW;
    }

    /**
     * The node is assigned before updateToolbar because the toolbar reads it for the title and for
     * the add listener; in the other order the toolbar would show the previous node.
     */
    private void setOntology(OntologyNode node)
    {
        super.setData(node);

        this.node = node;

        startLoading();

        updateToolbar(getToolbarHelper());

        final OntologyNodeAdapter adapter = new OntologyNodeAdapter(ctx, node);
        // The observer is registered before refresh(), so the first data change also hides the
        // spinner. If the adapter ends up empty, SHOW_PAGE_NOT_AVAILABLE_DIALOG_CMD is posted to the
        // activity's handler.
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                finishLoading();
                if (adapter.isEmpty())
                    ((MainActivity) getContext()).uiHandler.obtainMessage(MainActivity.SHOW_PAGE_NOT_AVAILABLE_DIALOG_CMD).sendToTarget();
            }
        });
        // A new adapter is made on each call, so the gallery drops the adapter of any earlier
        // node.
        getGallery().setAdapter(adapter);
        adapter.refresh();

    }

    @Override
    public void setData(Object data)
    {
        // Any other type, including null, is ignored and leaves the current view unchanged.
        if (data instanceof OntologyNode)
            setOntology((OntologyNode) data);
        else if (data instanceof RootItem)
        {
            // The database lookup is done in the task's doInBackground, and the view is filled
            // from its onPostExecute.
            LoadOntologyTask loadOntologyTask = new LoadOntologyTask();
            loadOntologyTask.execute((RootItem) data);
        }
    }

    @Override
    protected String getViewTitle()
    {
        return node != null ? node.getName() : null;
    }

    @Override
    public void updateToolbar(ToolbarHelper toolbarHelper)
    {
        super.updateToolbar(toolbarHelper);

        // Title click and title background are cleared first, so no listener or drawable set
        // earlier on this toolbar remains.
        toolbarHelper.setOnClickListenerTitle(null);
        toolbarHelper.setTitleBackgroundDrawable(null);
        if (node != null)
        {
            // The add button posts ADD_ONTOLOGY_MYSAVED_CMD to the activity's handler, with arg1
            // set to 1 and the current node wrapped in a one-element list as obj.
            toolbarHelper.setOnClickListenerAdd(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    List<OntologyNode> nodes = new ArrayList<OntologyNode>();
                    nodes.add(node);
                    ((MainActivity) ctx).uiHandler.obtainMessage(MainActivity.ADD_ONTOLOGY_MYSAVED_CMD, 1, 0, nodes).sendToTarget();
                }
            });

            toolbarHelper.getBackBtn().setVisibility(View.VISIBLE);
            toolbarHelper.getHomeBtn().setVisibility(View.VISIBLE);
        }
        else
            toolbarHelper.setOnClickListenerAdd(null);
    }

    @Override
    public void onHide()
    {
        super.onHide();

    }

    @Override
    public void onShow()
    {
        super.onShow();
        // Page tracking is skipped while no node is set, for example while a RootItem lookup is
        // still running.
        if (node != null)
            Analitics.getInstance().trackPage("virt_browse", node.getName());
    }

    private class LoadOntologyTask extends UserTask<RootItem, Void, OntologyNode>
    {
        @Override
        protected OntologyNode doInBackground(RootItem... params)
        {
            RootItem rootItem = params[0];
            Dao<OntologyNode, Integer> ontologyDao = MainApp.dbHelper.getDao(OntologyNode.class);
            OntologyNode node = null;
            try
            {
                // The RootItem's item id is used as the OntologyNode primary key; a missing row or
                // a SQLException leaves node null.
                node = ontologyDao.queryForId(rootItem.getItemId());
            } catch (SQLException e1)
            {

            }

            return node;
        }

        @Override
        protected void onPostExecute(OntologyNode result)
        {
            // A null result is dropped, so nothing is shown for that RootItem.
            if (result != null)
            {
                setOntology(result);
            }
        }
    }

}
