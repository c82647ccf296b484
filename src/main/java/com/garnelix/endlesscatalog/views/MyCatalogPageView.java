/*
 * Shows two lists, saved items and recent items, and each one displays a progress image until its
 * adapter first reports data. The adapters are created once, when the drawer opens. After that,
 * each data-set change hides that list's progress image and works out again whether the toolbar's
 * edit button is enabled. Toolbar clicks arrive as messages at the inner UIHandler. It either
 * switches edit mode on the item views of both lists or forwards dialog and menu requests to the
 * activity's handler. Any swipe asks the activity to close the page.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.MyRecentItemsAdapter;
import com.garnelix.endlesscatalog.adapter.MySavedItemsAdapter;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.utils.SimpleDynamicStrategy;
import com.garnelix.endlesscatalog.utils.SwipeGestureListener;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.AgileListView;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;

import java.util.List;

/**
 * Implementation of the My Catalog page view, which shows saved and recent items.
 */
public class MyCatalogPageView extends LinearLayout implements SlidingDrawer.OnDrawerOpenListener,  
	SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerScrollListener, SwipeGestureListener.ISwipeListener  {
	
	private static final String TAG = MyCatalogPageView.class.getSimpleName();
	
	private AgileListView mSavedView;
	private AgileListView mRecentView;
	private MySavedItemsAdapter mMyCatalogAdapter;
	private MyRecentItemsAdapter mMyRecentItemsAdapter;
	private UIHandler mUiHandler;

	private MyCatalogToolbar mToolbar;
	
	private ImageView mSavedProgress;
	private ImageView mRecentProgress;

	public static int savedW = 0;
	public static int savedH = 0;
	
	public static int recentW = 0;
	public static int recentH = 0;
	 
	
	public MyCatalogPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This constructor does not inflate anything. It relies on the XML inflater having already
		// added the children and called onFinishInflate.
		MyCatalogPageView.this.initMyCatalogPageView(context);
	}

	public MyCatalogPageView(Context context) {
		super(context);
		// A view built in code has to inflate its own layout. The framework calls onFinishInflate
		// only for XML inflation, so it is called here by hand before the handler is set up.
		inflate(context, R.layout.mycatalog_page, MyCatalogPageView.this);
		onFinishInflate();
		MyCatalogPageView.this.initMyCatalogPageView(context);
	}

	@Override
	protected void onFinishInflate() {
		Log.i(MyCatalogPageView.TAG, "onFinishInflate");
		
		mSavedProgress = (ImageView) findViewById(R.id.saved_progress); 
		mSavedProgress.setImageDrawable(new ProgressDrawable(getContext()));
		
		mRecentProgress = (ImageView) findViewById(R.id.recent_progress);
		mRecentProgress.setImageDrawable(new ProgressDrawable(getContext()));
		
		
		mSavedView = (AgileListView) findViewById(R.id.saved_content);
		mSavedView.setDynamicStrategy(new SimpleDynamicStrategy(0.9f, 0.9f));
		
		mRecentView = (AgileListView) findViewById(R.id.recent_content);
		mRecentView.setDynamicStrategy(new SimpleDynamicStrategy(0.9f, 0.9f));
		
		// Both lists start hidden behind their progress images. INVISIBLE rather than GONE keeps
		// their layout space reserved.
		showProgressSaved(true);
		showProgressRecent(true);
	}


	private void showProgressSaved(boolean show)
	{
		if( show )
		{
			mSavedProgress.setVisibility(VISIBLE);
			mSavedView.setVisibility(INVISIBLE);
		}
		else
		{
			mSavedProgress.setVisibility(GONE);
			mSavedView.setVisibility(VISIBLE);
			// Redraws the list once it becomes visible again after loading.
			mSavedView.invalidate();
		}
	}
	
	private void showProgressRecent(boolean show)
	{
		if( show )
		{
			mRecentProgress.setVisibility(VISIBLE);
			mRecentView.setVisibility(INVISIBLE);
		}
		else
		{
			mRecentProgress.setVisibility(GONE);
			mRecentView.setVisibility(VISIBLE);
			mRecentView.invalidate();
		}
	}

	private void initMyCatalogPageView(Context context) {
		mUiHandler = new UIHandler();
		// The context must be a MainActivity, or this cast throws. Its handler becomes the target
		// for the requests that UIHandler forwards.
		mUiHandler.setParentHandler(((MainActivity) getContext()).getUiHandler());
	}
	
	public void setToolbar(MyCatalogToolbar toolbar) {
		if (toolbar != null) {
			mToolbar = toolbar;
			mToolbar.setHandler(mUiHandler);
			// Syncs the edit button with whatever data is already loaded as soon as the toolbar is
			// attached.
			onDataChanged();
		}
	}
	
	/**
	 * Edit is allowed when either adapter has real data. For example, 0 saved and 3 recent items
	 * enables it. When neither has data, both adapters and the toolbar are forced out of edit
	 * mode, so a list that becomes empty cannot stay stuck in edit mode.
	 */
	private void onDataChanged() {
		if (mToolbar != null) {
			boolean enabled = false;
			if (mMyCatalogAdapter != null && mMyCatalogAdapter.hasRealData()) {
				enabled = true;
			} else if (mMyRecentItemsAdapter != null && mMyRecentItemsAdapter.hasRealData()) {
				enabled = true;
			}
			
			mToolbar.getEditBtn().setEnabled(enabled);
			if(!enabled) {
				if (mMyCatalogAdapter != null) {
					mMyCatalogAdapter.setEditMode(false);
				}
				
				if (mMyRecentItemsAdapter != null) {
					mMyRecentItemsAdapter.setEditMode(false);
				}
				mToolbar.setEditMode(false);
			}
		}
	}

	private void tryInitAdapters() {
		// The page is tracked on every call. The null checks below make sure the adapters are
		// still built only once.
		Analitics.getInstance().trackPage("virt_mycatalog", "home");
		if (mMyCatalogAdapter == null) {
			mMyCatalogAdapter = new MySavedItemsAdapter(getContext());
			// The observer is registered before setAdapter and reload so that the first reload's
			// notification already hides the progress image and updates the toolbar.
			mMyCatalogAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// The event label is the current number of saved items.
					Analitics.getInstance().trackEvent("mycatalog", 
							"view", String.valueOf(mMyCatalogAdapter.getCount()));
					MyCatalogPageView.this.showProgressSaved(false);
					MyCatalogPageView.this.onDataChanged();
				}
			});
			mSavedView.setAdapter(mMyCatalogAdapter);
			mMyCatalogAdapter.reload();
		}
		
		if (mMyRecentItemsAdapter == null) {
			mMyRecentItemsAdapter = new MyRecentItemsAdapter(getContext());
			mMyRecentItemsAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					MyCatalogPageView.this.showProgressRecent(false);
					MyCatalogPageView.this.onDataChanged();
				}
			});
			mRecentView.setAdapter(mMyRecentItemsAdapter);
			mMyRecentItemsAdapter.reload();
		}
	}

	@Override
	public void onDrawerOpened() {
		tryInitAdapters();
		// Runs again even when the adapters already existed, so the edit button reflects the
		// current data each time the drawer opens.
		onDataChanged();
	}
	


	@Override
	public void onScrollStarted() {
		
	}
	
	@Override
	public void onScrollEnded() {
		
	}

	@Override
	public void onDrawerClosed() {
		// Requires setToolbar to have been called, because mToolbar is used here without a check.
		// Closing the drawer leaves edit mode through the toolbar.
		mToolbar.reset();
	}
	
	public void refreshMySaved() {
		
		if (mMyCatalogAdapter != null) {
			mMyCatalogAdapter.reload();
			// Once reloaded, the saved list jumps back to the first item. The jump is posted on
			// this view's queue with a 100 ms delay.
			Runnable refreshRunnable = new Runnable() {
				
				@Override
				public void run() {
					mSavedView.setSelection(0);	
				}
			};
			postDelayed(refreshRunnable, 100);
		}
	}
	
	public void refreshMyRecents() {
		if (mMyRecentItemsAdapter != null ) {
			// Unlike saved items, recents keep their scroll position: it is stored before the
			// reload.
			mRecentView.savePosition();
			mMyRecentItemsAdapter.reload();
		}
	}
	
	public void refreshMy() {
		refreshMySaved();
		refreshMyRecents();
	}
	
	@Override
	public void onSwipe(int direction, int strength) {
		// Direction and strength are ignored, so any swipe sends the close command.
		Handler handler = ((MainActivity) getContext()).getUiHandler();
		if (null != handler) {
			handler.obtainMessage(MainActivity.CLOSE_MYCATALOG_CMD).sendToTarget();
		}
	}
	
	/**
	 * Receives the toolbar's messages, set through setToolbar. Edit commands are handled here, and
	 * dialog and menu commands are passed on to the parent handler with the same what, args and
	 * obj.
	 */
	public class UIHandler extends Handler {

		private Handler mParent;

		public void setParentHandler(Handler parent) {
			mParent = parent;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// forwarded to the parent handler
			case MainActivity.SHOW_SEARCH_DIALOG_CMD:
				if(mParent != null) {
					mParent.obtainMessage(MainActivity.SHOW_SEARCH_DIALOG_CMD).sendToTarget();
				}
				break;
			// edit button pressed on the toolbar
			case MainActivity.EDIT_MYCATALOG_CMD:
				// The view state is switched only when the adapter's setEditMode returns true. The
				// mode applied is then read back from the adapter.
				if (mMyCatalogAdapter != null && mMyCatalogAdapter.setEditMode(true)) {
					switchEditMode(mSavedView, mMyCatalogAdapter.getEditMode());
				}
				
				if (mMyRecentItemsAdapter != null && mMyRecentItemsAdapter.setEditMode(true)) {
					switchEditMode(mRecentView, mMyRecentItemsAdapter.isEditMode());
				}
				break;
			// done button pressed on the toolbar
			case MainActivity.EDIT_DONE_MYCATALOG_CMD:
				if (mMyCatalogAdapter != null && mMyCatalogAdapter.setEditMode(false)) {
					switchEditMode(mSavedView, mMyCatalogAdapter.getEditMode());
				}
				
				if (mMyRecentItemsAdapter != null && mMyRecentItemsAdapter.setEditMode(false)) {
					switchEditMode(mRecentView, mMyRecentItemsAdapter.isEditMode());
				}
				
				break;
				
			// forwarded to the parent handler
			case MainActivity.SHOW_ADD_SECTIONS_DIALOG_CMD:
				if(mParent != null) {
					mParent.obtainMessage(MainActivity.SHOW_ADD_SECTIONS_DIALOG_CMD).sendToTarget();
				}
				break;
				
			// settings menu, anchored at the view in msg.obj
			case MainActivity.MYCATALOG_SHOW_OPTIONS_CMD:
				if(mParent != null) {
					mParent.obtainMessage(MainActivity.MYCATALOG_SHOW_OPTIONS_CMD, msg.arg1, msg.arg2, msg.obj).sendToTarget();
				}
				break;
				
			// filter menu, anchored at the view in msg.obj
			case MainActivity.SHOW_MYCATALOG_FILTER:
				if(mParent != null) {
					mParent.obtainMessage(MainActivity.SHOW_MYCATALOG_FILTER, msg.arg1, msg.arg2, msg.obj).sendToTarget();
				}
				break;
			
			default:
				break;
			}
		}

		/**
		 * Collects every MyCatalogItemView found by Utils.findViewByType inside the list and
		 * applies the mode to each one. It then updates the toolbar. In the edit commands the
		 * recent list runs last, so its mode is the one the toolbar ends up showing.
		 */
		private void switchEditMode(ViewGroup gallery, boolean isEditMode) {
			int cols = gallery.getChildCount();
			for (int i = 0; i < cols; i++) {
				List<View> list = Utils.findViewByType(gallery, MyCatalogItemView.class);
				if (!list.isEmpty()) {
					for (int j = 0; j < list.size(); j++) {
						MyCatalogItemView item = (MyCatalogItemView) list.get(j);
						item.setEditMode(isEditMode);
					}
				}
			}
			gallery.invalidate();
			mToolbar.setEditMode(isEditMode);
		}
	}
}
