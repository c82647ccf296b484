/*
 * Shows the home page of the catalog in the page gallery and remembers how far the user scrolled.
 * The adapter is built on the first onShow, and its data observer then restores the gallery
 * position saved in Settings, or jumps to the start after onRefresh. Each change of the first
 * visible page starts a background task that stores that page's root item position in Settings and
 * cancels the previous task. The toolbar gets a sort button and a title that opens a tags filter
 * dialog, and a long rightward swipe at the gallery's start sends a go-back command.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.adapter.RootPageAdapter;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.IEntity;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.utils.SwipeGestureListener;
import com.garnelix.endlesscatalog.views.ToolbarHelper;
import com.garnelix.endlesscatalog.widgets.gallery.PageGallery;

import java.util.List;
import java.util.Map;

/**
 * Class handles view of the first page of main gallery.
 */
public class RootPageViewHolder extends ScrollListViewHolder implements SwipeGestureListener.ISwipeListener
{

    private RootPageAdapter adapter;
    /**
     * Set by onRefresh so that the next data change selects page 0 instead of the saved position;
     * it is cleared once used.
     */
    private boolean         needToResetSelection = false;

    public RootPageViewHolder(Handler handler, Activity ctx)
    {
        super(handler, ctx);
    }

    @Override
    public int getViewId()
    {
        return MainActivity.ROOT_PAGE_VIEW;
    }

    @Override
    public void onShow()
    {
        Analitics.getInstance().trackPage("virt_browse", "home");

        // Only an onShow with no adapter yet builds one; later shows keep the existing gallery
        // state.
        if (adapter == null)
        {
            startLoading();
            createNewAdapter();
        }
    }

    private void createNewAdapter()
    {
        adapter = new RootPageAdapter(ctx);
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                finishLoading();
                if (needToResetSelection)
                {
                    needToResetSelection = false;
                    getGallery().setSelection(0, false);
                }
                else
                {
                    // The adapter maps the saved root item position to a gallery position.
                    int position = adapter.getPositionByItemPosition(Settings.INSTANCE
                            .getLastRootPagePosition());
                    getGallery().setSelection(position, false);
                }
                getGallery().requestLayout(); // ensures the gallery will be refreshed
            }
        });
        getGallery().setAdapter(adapter);
        getGallery().setOnFirstPositionListener(new PageGallery.OnFirstPositionListener()
        {
            private UserTask<Integer, Void, Void>    savePositionTask;

            /**
             * Called when a new view becomes first; stores its root item position in the settings.
             */
            @Override
            public void onFirstPositionChanged(int oldFirst, int newFirst)
            {
                // An older pending save is cancelled before a new one starts, so the newest first
                // position is the one meant to be saved.
                if (savePositionTask != null)
                {
                    savePositionTask.cancel(true);
                    savePositionTask = null;
                }
                savePositionTask = new UserTask<Integer, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Integer... params)
                    {
                        // Cancellation is checked before the lookup and again before writing, so a
                        // task cancelled by then skips the write. A null or empty page saves
                        // nothing.
                        if (!isCancelled())
                        {
                            Integer galleryPosition = params[0];
                            List<IEntity> list = adapter.getPositionData(galleryPosition);
                            if (list == null || list.isEmpty())
                                return null;

                            // The first entity of the page is cast to RootItem, and its position
                            // is the value saved.
                            RootItem rootItem = (RootItem) list.get(0);
                            if (!isCancelled())
                            {
                                Settings.INSTANCE.setLastRootPagePosition(rootItem.getPosition());
                                Settings.INSTANCE.saveSettings();
                            }
                        }
                        return null;
                    };
                };
                savePositionTask.execute(newFirst);
            }
        });
        adapter.refresh();
    }

    @Override
    public void onRefresh(Map<Integer, Object> params)
    {
        // Shows the spinner, sets the sort button to the current sort type, reloads the adapter
        // and marks the selection to be reset to page 0.
        startLoading();
        getToolbarHelper().getSortBtn().setText(Settings.INSTANCE.getRootSortType().toString());
        adapter.refresh();
        needToResetSelection = true;
    }

    @Override
    protected String getViewTitle()
    {
        return ctx.getResources().getString(R.string.catalogTitle);
    }

    @Override
    public void updateToolbar(final ToolbarHelper toolbarHelper)
    {
        super.updateToolbar(toolbarHelper);

        // The root page has no add, back or home action, but it shows the sort button and the
        // logo.
        toolbarHelper.setOnClickListenerAdd(null);
        toolbarHelper.getBackBtn().setVisibility(View.GONE);
        toolbarHelper.getHomeBtn().setVisibility(View.GONE);
        toolbarHelper.getSortBtn().setVisibility(View.VISIBLE);
        toolbarHelper.getSortBtn().setText(Settings.INSTANCE.getRootSortType().toString());
        toolbarHelper.getLogoView().setVisibility(View.VISIBLE);
        // A title click posts SHOW_TAGS_FILTER_DIALOG_CMD with the title view as obj.
        toolbarHelper.setOnClickListenerTitle(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) ctx).uiHandler.obtainMessage(MainActivity.SHOW_TAGS_FILTER_DIALOG_CMD,
                        toolbarHelper.getTitleView()).sendToTarget();
            }
        });
    }

    @Override
    public void onSwipe(int moveType, int distance)
    {
        // Swipes are ignored while this view is missing or not visible, or while the activity
        // reports isMyCatalogOpened.
        if (getView() == null || getView().getVisibility() != View.VISIBLE
                || ((MainActivity) ctx).isMyCatalogOpened())
            return;

        final PageGallery content = getGallery();
        // GO_BACK_CMD is sent only when the gallery sits at its very start, with the first child
        // not scrolled left. The swipe must also be at least 450 long with the right bit set in moveType.
        if (content.getFirstVisiblePosition() == 0 && content.getChildCount() > 0
                && content.getChildAt(0).getLeft() >= 0)
            if (distance >= 450 && (moveType & SwipeGestureListener.right) > 0)
                handler.obtainMessage(MainActivity.GO_BACK_CMD).sendToTarget();
    }

}
