/*
 * Shows one catalog entity (a RootItem, a StoreCatalog or an OntologyNode) as a page tile, and
 * turns a tap on it into a delayed command on MainActivity's UI handler. setData fills the label,
 * sub-label and background colour from the entity. onClick reads the bound entity back through
 * getData() and chooses the screen to open. loadImage fetches the entity's first attached image on
 * a background UserTask. setData and onClick both use isCatalogGrouped, so a tile whose sub-label
 * shows an issue count is also the one whose tap opens the issue selection dialog.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.MotionEvent;

import com.j256.ormlite.dao.CloseableIterator;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.CatalogDataType;
import com.garnelix.endlesscatalog.model.IEntity;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.OntologyNodeImage;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.RootItemImage;
import com.garnelix.endlesscatalog.model.SortType;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.sql.SQLException;
import java.util.Iterator;

public class PageItemView extends AbstractPageItemView<IEntity> implements
        TemplateItemView.OnPageItemClickListener {

    public static final String LOG_TAG = PageItemView.class.getSimpleName();

    /**
     * Read once from resources in the constructor and appended after the issue count, e.g. a count
     * of 3 gives "3 " followed by this suffix.
     */
    private String issueCountSuffix;

    public PageItemView(Context ctx) {
        super(ctx);
        Resources resources = ctx.getResources();
        issueCountSuffix = resources.getString(R.string.catalog_issues);
    }

    @Override
    public void setData(IEntity entity) {
        // The base class gets the entity first; the type checks below then set only the texts and
        // colour that each entity type provides.
        super.setData(entity);
        if (entity instanceof RootItem) {
            RootItem rootItem = (RootItem) entity;
            setLabelString(rootItem.getName());
            int catalogCount = rootItem.getCatalogIssueCount();
            // A grouped root shows its issue count; an ungrouped one shows the name of its single
            // issue instead.
            if (isCatalogGrouped(rootItem)){
                setSubLabelString(catalogCount + " " + issueCountSuffix);
            } else {
                setSubLabelString(rootItem.getCatalogIssueName());
            }
            setBgColor(rootItem.getBackgroundColor());
        } else if (entity instanceof StoreCatalog) {
            StoreCatalog storeCatalog = (StoreCatalog) entity;

            // If Item type is Catalog we will use store catalog name and issue
            // name to display on pageItemView
            setLabelString(storeCatalog.getCatalogName());
            setSubLabelString(storeCatalog.getIssueName());
            setBgColor(storeCatalog.getBackgroundColor());
        } else if (entity instanceof OntologyNode) {
            OntologyNode node = (OntologyNode) entity;
            // Ontology nodes set only the label here; the sub-label and background are left as
            // they are.
            setLabelString(node.getName());
        }
    } 

    /**
     * True only when the root holds more than one issue, its item type equals the STORE_CATALOG
     * value, and the root sort type is not LATEST. For example, 2 issues of store catalog type
     * give true under any other sort, but false under LATEST.
     */
    private boolean isCatalogGrouped(RootItem rootItem){
        SortType sortType = Settings.INSTANCE.getRootSortType();
        return rootItem.getCatalogIssueCount() > 1
                && rootItem.getItemType() == CatalogDataType.STORE_CATALOG.getValue()
                && !sortType.equals(SortType.LATEST);
    }

    @Override
    public void onClick(MotionEvent event) {

        // Get UI handler through activity context
        MainActivity.UIHandler uiHandler = ((MainActivity) getContext()).uiHandler;
        Message message = null;

        IEntity entity = getData();
        // A RootItem either groups several store catalog issues or wraps
        // nested data; open the next level of the catalog tree
        if (entity instanceof RootItem) {
            RootItem rootItem = (RootItem) entity;
            if (isCatalogGrouped(rootItem)){
                // The message is built before removeMessages runs, so only earlier pending dialog
                // requests are dropped; quick repeated taps therefore leave a single dialog
                // request, sent after 100 ms.
                message = uiHandler.obtainMessage(MainActivity.SHOW_SELECT_ISSUE_DIAOG_CMD, rootItem);
                uiHandler.removeMessages(MainActivity.SHOW_SELECT_ISSUE_DIAOG_CMD);
                uiHandler.sendMessageDelayed(message, 100);
                return;
            }

            IEntity rootData = rootItem.getData();
            // With no wrapped data, view id 0 is selected with the root itself, and entity stays a
            // RootItem, so neither type branch below matches.
            if (rootData == null){
                message = uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD,
                        new MainActivity.DataWrapper(0, rootItem));
                uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
                uiHandler.sendMessageDelayed(message, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
            } else {
                // A wrapped entity replaces the root and is dispatched below by its own type, e.g.
                // a root wrapping a StoreCatalog opens STORE_CATALOG_VIEW.
                entity = rootData;
            }
        }

        // Ontology nodes are dispatched differently depending on whether they are empty
        if (entity instanceof OntologyNode) {
            OntologyNode node = (OntologyNode) entity;
            // An empty node opens the search result view and a non-empty node opens the ontology
            // view. Each branch first removes any pending select-view command, so among quick taps
            // the latest one wins.
            if (node.getEmpty()) {
                message = uiHandler.obtainMessage(
                        MainActivity.SELECT_VIEW_BY_ID_CMD,
                        new MainActivity.DataWrapper(MainActivity.SEARCH_RESULT_VIEW, node));
                uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
                uiHandler.sendMessageDelayed(message, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
            } else {
                message = uiHandler.obtainMessage(
                        MainActivity.SELECT_VIEW_BY_ID_CMD,
                        new MainActivity.DataWrapper(MainActivity.ONTOLOGY_VIEW, node));
                uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
                uiHandler.sendMessageDelayed(message, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
            }
        } else if (entity instanceof StoreCatalog) {
            message = uiHandler.obtainMessage(
                    MainActivity.SELECT_VIEW_BY_ID_CMD,
                    new MainActivity.DataWrapper(MainActivity.STORE_CATALOG_VIEW,
                            entity));
            uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
            uiHandler.sendMessageDelayed(message, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
        }
    }

    @Override
    protected void loadImage() {
        // A fetch starts only when nothing has been loaded yet and an entity is bound, so
        // rebinding a tile that already shows a bitmap does not fetch again.
        if (imageLoader.getBitmap() == null && getData() != null) {
            UserTask<Object, Void, Void> imageLoaderTask = new UserTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... entities) {
                    ImageData img = null;
                    try {
                        // The entity comes from the execute argument, so the background work uses
                        // the entity that was bound when the task started.
                        Object object = entities[0];
                        if (object instanceof RootItem) {
                            RootItem rootItem = (RootItem) object;
                            if (rootItem.getImages() != null) {
                                // Only the first image is taken. The ORMLite closeable iterator is
                                // closed after the loop so its database cursor is released.
                                CloseableIterator<RootItemImage> it = rootItem
                                        .getImages().closeableIterator();
                                while (it.hasNext()) {
                                    RootItemImage userImage = it.next();
                                    img = userImage.getImageData();
                                    break;
                                }
                                it.close();
                            }

                        } else if (object instanceof StoreCatalog) {
                            StoreCatalog storeCatalog = (StoreCatalog) object;
                            if (storeCatalog.getImages() != null) {
                                // Store catalogs and ontology nodes use a plain iterator and
                                // likewise stop at the first image.
                                Iterator<StoreCatalogImage> imageIter = storeCatalog
                                        .getImages().iterator();
                                while (imageIter.hasNext()) {
                                    StoreCatalogImage storeCatalogImage = imageIter
                                            .next();
                                    img = storeCatalogImage.getImageData();
                                    break;
                                }
                            }
                        } else if (object instanceof OntologyNode) {
                            OntologyNode ontologyNode = (OntologyNode) object;
                            if (ontologyNode.getImages() != null) {
                                Iterator<OntologyNodeImage> imageIter = ontologyNode
                                        .getImages().iterator();
                                while (imageIter.hasNext()) {
                                    OntologyNodeImage ontologyNodeImage = imageIter
                                            .next();
                                    img = ontologyNodeImage.getImageData();
                                    break;
                                }
                            }
                        }
                        // img is still null when the entity has no images or is none of the three
                        // types, and it is passed to the loader as is.
                        imageLoader.loadImage(img, ImageLoader.SizeType.AUTO);
                    } catch (SQLException e) {

                    }
                    return null;
                }
            };
            // The entity is captured at call time and handed to doInBackground as entities[0].
            imageLoaderTask.execute(getData());

        }
    }
}
