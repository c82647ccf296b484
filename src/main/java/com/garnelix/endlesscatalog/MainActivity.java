/*
 * Hosts the app's single screen. A stack of page holders is kept in MultiViewHolder, with a
 * sliding My Catalog drawer over it. Views, dialogs and background tasks post command codes to
 * UIHandler, which opens dialogs, starts My Catalog tasks, and pushes or pops holders through
 * selectView, selectViewById, goBack and backToViewHolder. After each page change,
 * onViewHolderChanged adjusts the drawer's visibility, shows a one-time database-updated toast and
 * replays the up arrow. The lifecycle methods pause and resume the update service, load and save
 * the Settings singleton, and apply login state delivered by the user-info and logout tasks.
 */
package com.garnelix.endlesscatalog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.tapjoy.TapjoyConnect;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.dialog.AddSectionsDialog;
import com.garnelix.endlesscatalog.dialog.DialogFactory;
import com.garnelix.endlesscatalog.dialog.MyCatalogFilterDialog;
import com.garnelix.endlesscatalog.dialog.MyCatalogOptionsDialog;
import com.garnelix.endlesscatalog.dialog.SearchDialog;
import com.garnelix.endlesscatalog.dialog.SettingsDialog;
import com.garnelix.endlesscatalog.dialog.SortDialog;
import com.garnelix.endlesscatalog.dialog.TagsFilterDialog;
import com.garnelix.endlesscatalog.model.CatalogDataType;
import com.garnelix.endlesscatalog.model.LoginInfo;
import com.garnelix.endlesscatalog.model.MyRecentsItem;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.service.UpdateService;
import com.garnelix.endlesscatalog.service.retailigence.RetailigenceService;
import com.garnelix.endlesscatalog.tasks.GetUserInfoTask;
import com.garnelix.endlesscatalog.tasks.LogoutTask;
import com.garnelix.endlesscatalog.tasks.MyCatalogTask;
import com.garnelix.endlesscatalog.tasks.PutCoverImagesTask;
import com.garnelix.endlesscatalog.tasks.TaskManager;
import com.garnelix.endlesscatalog.tasks.UpdateServiceXMLTask;
import com.garnelix.endlesscatalog.utils.CacheManager;
import com.garnelix.endlesscatalog.utils.CurrentLocationManager;
import com.garnelix.endlesscatalog.utils.FacebookUtil;
import com.garnelix.endlesscatalog.utils.SharingMessages;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.utils.SwipeGestureListener;
import com.garnelix.endlesscatalog.views.MyCatalogPageView;
import com.garnelix.endlesscatalog.views.MyCatalogToolbar;
import com.garnelix.endlesscatalog.views.ProductDetailsView;
import com.garnelix.endlesscatalog.views.holder.CoverPageViewHolder;
import com.garnelix.endlesscatalog.views.holder.HelpPageViewHolder;
import com.garnelix.endlesscatalog.views.holder.IViewHolder;
import com.garnelix.endlesscatalog.views.holder.LoginPageViewHolder;
import com.garnelix.endlesscatalog.views.holder.OntologyViewHolder;
import com.garnelix.endlesscatalog.views.holder.ProductDetailsViewHolder;
import com.garnelix.endlesscatalog.views.holder.RootPageViewHolder;
import com.garnelix.endlesscatalog.views.holder.SearchResultViewHolder;
import com.garnelix.endlesscatalog.views.holder.SimilarViewHolder;
import com.garnelix.endlesscatalog.views.holder.StoreCatalogViewHolder;

import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements GetUserInfoTask.IGetUserInfo,LogoutTask.ILogout {
	// main
	public static final int SELECT_VIEW_BY_ID_CMD = 300;
	public static final int GO_BACK_CMD = 301;
	public static final int REFRESH_HOLDER_CMD = 304;
	public static final int SHOW_SEARCH_DIALOG_CMD = 305;

	// options menu
	public static final int SHOW_TAGS_FILTER_DIALOG_CMD = 303;
	public static final int SHOW_SETTINGS_DIALOG_CMD = 306;
	public static final int EDIT_MYCATALOG_CMD = 307;
	public static final int EDIT_DONE_MYCATALOG_CMD = 308;

	// facebook login
	public static final int ON_FACEBOOK_LOGIN = 601;
	public static final int ON_PROCESS_LOGIN_INFO=602;
	
	// help
	public static final int SHOW_HELP_PAGE_CMD = 411;
	public static final int HIDE_HELP_PAGE_CMD = 412;
	/**
	 * Queues a LogoutTask; the result comes back through onLogoutComplete.
	 */
	public static final int LOGOUT_CMD =407;
	// My Catalog case
	public static final int OPEN_MYCATALOG_CMD = 310;
	public static final int REFRESH_MYSAVED_CMD = 311;
	public static final int REFRESH_MYRECENT_CMD = 312;
	public static final int ADD_ONTOLOGY_MYSAVED_CMD = 313;
	public static final int ADD_PRODUCT_MYSAVED_CMD = 314;
	public static final int SHOW_ADD_SECTIONS_DIALOG_CMD = 315; 
	public static final int ADD_CATEGORY_MYRECENTS_CMD = 316;
	public static final int ADD_PRODUCT_MYRECENTS_CMD = 317;
	public static final int DELETE_MYSAVED_ITEM_CMD = 318;
	public static final int DELETE_MYSAVED_ITEM_CONFIRMED_CMD = 319;
	public static final int REFRESH_MYRECENTS_CMD = 320;
	public static final int DELETE_MYRECENT_ITEM_CMD = 321;
	public static final int DELETE_MYRECENT_ITEM_CONFIRMED_CMD = 322;
	public static final int CLOSE_MYCATALOG_CMD = 323;
	public static final int MYCATALOG_SHOW_OPTIONS_CMD = 324;
	public static final int MYCATALOG_DELETE_ITEM = 325;
	public static final int SHOW_MYCATALOG_FILTER = 326;
	public static final int ADD_CATALOG_MYSAVED_CMD = 327;
	public static final int GO_COVER_CMD = 329;
	public static final int GO_HOME_CMD = 330;
	public static final int VISIT_STORE_CMD = 335;
	public static final int SHOW_PAGE_NOT_AVAILABLE_DIALOG_CMD = 337; 

	// Sliding
	public static final int HIDE_MYCATALOG_SLIDER_CMD = 510;
	/**
	 * These two only toggle the drawer's visibility; they do not open or close it.
	 */
	public static final int SHOW_MYCATALOG_SLIDER_CMD = 500;

	// select Issue dialog
	public static final int SHOW_SELECT_ISSUE_DIAOG_CMD = 450;
	public static final int HIDE_SELECT_ISSUE_DIAOG_CMD = 460;

	// sort dialog
	public static final int SHOW_SORT_DIALOG_CMD = 470;
	public static final int POST_FACEBOOK_MESSAGE_CMD = 440;
	public static final int CANCEL_FACEBOOK_LOGIN_CMD = 400;
	public static final int SHOW_FACEBOOK_LOGIN_CMD = 402;
	
	/**
	 * Handled by restartApp, which relaunches the current intent through AlarmManager.
	 */
	public static final int RESTART_APP_CMD = 490;
	public static final int REFRESH_MYCHANNEL_CMD = 480;
	
	/**
	 * Schedules PutCoverImagesTask on the handler 2500 ms after the message is handled.
	 * selectViewById sends it when leaving the cover for the root page.
	 */
	public static final int PERFORM_COVER_IMAGES_PREPARE = 430;
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Stack of page holders. While isAnimated() is true, every navigation method here does
	 * nothing, so taps during a transition cannot push twice.
	 */
	private MultiViewHolder multiViewHolder;
	private ViewGroup mainFrame;
	private MyCatalogToolbar my_catalog_toolbar;
	private MyCatalogPageView mycatalog_page;
	private SlidingDrawer mycatalogSlidingdrawer;
	private SwipeGestureListener mSwipeGestureListener;
	private ImageView upArrow;
	private GestureDetector mGestureDetector;
	/**
	 * Registered for up swipes in onCreate, so it can open the drawer.
	 */
	OpenMyCatalogOnSwipeUp mOpenMyCatalogOnSwipeUp;
	/**
	 * True unless the perform_update string resource is exactly "false". It gates both the initial
	 * database swap and the later update runs.
	 */
	private boolean shouldDoUpdateWork = true;
	/**
	 * True only when the export_db string resource is exactly "true". performDbOperations reads
	 * it.
	 */
	private boolean shouldExportDatabase = false;
	/**
	 * Set when initializeUpdateServiceContact swaps in a new database. It is cleared after the
	 * first root page display shows the toast, so the toast appears at most once per launch.
	 */
	private boolean dbUpdated = false;

	/**
	 * Created in onCreate before DialogFactory, MultiViewHolder and every holder, all of which
	 * receive it. Messages must not be posted to it earlier.
	 */
	public UIHandler uiHandler;
	public DialogFactory dialogProvider;
	
	
	/**
	 * Page ids passed to createViewById. HOME_VIEW is an alias for ROOT_PAGE_VIEW, so GO_HOME_CMD
	 * clears the stack back to the root page.
	 */
	public static final int COVER_PAGE_VIEW = 1;
	public static final int SEARCH_RESULT_VIEW = 3;
    public static final int LOGIN_PAGE_VIEW = 4;
	public static final int PRODUCT_DETAILS_VIEW = 6;
	public static final int SIMILAR_VIEW = 7;
	public static final int ROOT_PAGE_VIEW = 8;
	public static final int HOME_VIEW =ROOT_PAGE_VIEW;
	public static final int ONTOLOGY_VIEW = 9;
	public static final int STORE_CATALOG_VIEW = 10;
	public static final int HELP_PAGE_VIEW = 11;
    
	
	/**
	 * Built with the no-argument Handler constructor in onCreate, so it is bound to the main
	 * thread's looper and every case below runs on the UI thread. Background tasks therefore
	 * report through messages instead of touching views directly.
	 */
	public class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
				switch (msg.what) {
				
				case POST_FACEBOOK_MESSAGE_CMD:
					// Any other object type in msg.obj is silently ignored.
					if(msg.obj instanceof SharingMessages.Message){
						SharingMessages.Message message = (SharingMessages.Message)msg.obj;
						 FacebookUtil.postFBMessage(MainActivity.this, this, message);
					}
					break;
					
				case SELECT_VIEW_BY_ID_CMD:{
					// RootItem data picks its page from the item type: ONTOLOGY goes to
					// ONTOLOGY_VIEW (9) and STORE_CATALOG goes to STORE_CATALOG_VIEW (10). Any
					// other type leaves viewId at 0, which createViewById does not match, so no
					// page is pushed. Any other DataWrapper keeps the viewId it was built with.
					if(msg.obj instanceof DataWrapper){
						DataWrapper dw = (DataWrapper)msg.obj;
						if(dw.data instanceof RootItem){
							 RootItem rootItem =(RootItem) dw.data;
							 int viewId=0;
							 if(CatalogDataType.ONTOLOGY.getValue() == rootItem.getItemType()){
								 viewId = ONTOLOGY_VIEW;
							 }else if(CatalogDataType.STORE_CATALOG.getValue() == rootItem.getItemType()){
								 viewId =STORE_CATALOG_VIEW ;
							 }
							 dw.viewId= viewId;
						}
						
						selectView((DataWrapper)msg.obj);
					}
					else{
						// Any msg.obj that is not a DataWrapper is cast to Integer and treated as
						// a page id.
						selectViewById((Integer)msg.obj);
					}
				}
					break;
					
				case LOGOUT_CMD:
				{
					LogoutTask task = new LogoutTask(MainActivity.this);
					TaskManager.getInstance().addTask(task);
					// Reset right after queuing logout, while the task is still running.
					dialogProvider.resetOptionsDlg();
				}
					break;
				case SHOW_FACEBOOK_LOGIN_CMD:
				{
					// Tracked before the Facebook flow starts, so a start event is recorded even
					// if the user abandons the flow.
					Analitics.getInstance().trackEvent("login", "facebook", "start");
					FacebookUtil.performFBAction(MainActivity.this,this,null);
					dialogProvider.resetOptionsDlg();
				}
					break;
				case GO_BACK_CMD:
					goBack();
					break;
				case GO_COVER_CMD:
					// Clears the stack down to the cover page instead of popping one level.
					backToViewHolder(COVER_PAGE_VIEW);
					break;
				case GO_HOME_CMD:
					backToViewHolder(HOME_VIEW);
					break;
					// Only asks for confirmation. showConfirm receives the matching
					// *_CONFIRMED_CMD code and the item, and the actual delete tasks run only in
					// the confirmed cases further down. Objects of other types are ignored.
					case MYCATALOG_DELETE_ITEM: {
						Object item = msg.obj;
						if(item instanceof MySavedItem){
							MySavedItem mysaveditem = (MySavedItem)item;
							dialogProvider.showConfirm(MainActivity.this,
									mysaveditem.getName(), DELETE_MYSAVED_ITEM_CONFIRMED_CMD,
									mysaveditem);
						}
						else if(item instanceof MyRecentsItem){
							MyRecentsItem myrecentitem = (MyRecentsItem)item;
							dialogProvider
									.showConfirm(MainActivity.this, myrecentitem.getName(),
											DELETE_MYRECENT_ITEM_CONFIRMED_CMD,
											myrecentitem);
						}
					}
					break;
				case MYCATALOG_SHOW_OPTIONS_CMD:
				{
					// msg.obj must be the View the quick-action popup anchors to.
					View anchor = (View) msg.obj;
					dialogProvider.getMyCatalogOptionsDlg(MainActivity.this,
							anchor).showLikeQuickAction();
				}
					break;
				case SHOW_MYCATALOG_FILTER: {
					View anchor = (View) msg.obj;
					dialogProvider.getMyCatalogFilterDlg(MainActivity.this,
							anchor).showLikeQuickAction();
				}
					break;
			case SHOW_TAGS_FILTER_DIALOG_CMD:
				{
					View anchor = (View) msg.obj;
					// A fresh TagsFilterDialog is built on every request, unlike the dialogs taken
					// from dialogProvider.
					TagsFilterDialog dlg = new TagsFilterDialog(
							anchor,MainActivity.this);
					dlg.showLikeQuickAction();
				}
				break;
			case SHOW_SORT_DIALOG_CMD:
				{
					View anchor = (View) msg.obj;
					SortDialog sortDialog = dialogProvider.getSortDialog(MainActivity.this, anchor);
					// The sort popup is shifted horizontally by the sort_dialog_margin dimension,
					// with no vertical offset.
					int offset = getResources().getDimensionPixelSize(
							R.dimen.sort_dialog_margin);
					sortDialog.showLikeQuickAction(offset, 0);
				}
				break;
			case SHOW_PAGE_NOT_AVAILABLE_DIALOG_CMD:
			{
				dialogProvider.getPageNotAvailableDialog(MainActivity.this).show();
			}
			break;
			case VISIT_STORE_CMD:
				{
					// msg.obj must be a Product. Its URL is opened in whatever activity handles
					// ACTION_VIEW, and the clickout event carries the product's site name as its
					// label.
					Product product = (Product)msg.obj;
					 String storeUrl = product.getUrl();
					 String storeName = product.getSiteName();
					 Analitics.getInstance().trackEvent("clickout", "", storeName);
					 final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
					 startActivity(browserIntent);
				}
				break;
			case REFRESH_HOLDER_CMD:
				{
					// Only the holder currently on screen gets the refresh data. Holders further
					// down the stack are not told.
					Map<Integer, Object>data=(Map<Integer, Object>)msg.obj;
					multiViewHolder.getViewHolder().onRefresh(data);
				}
				break;
			case SHOW_SEARCH_DIALOG_CMD:
			{
				SearchDialog searchDialog=dialogProvider.getSearchDialog(MainActivity.this);
				// The factory's search dialog is shown only when not already visible, so repeated
				// commands do not stack it.
				if(!searchDialog.isShowing())
				{
					searchDialog.show();
				}
			}
			break;
			case SHOW_SETTINGS_DIALOG_CMD:
			{
				// A null anchor is passed just to obtain the options dialog so it can be dismissed
				// before the settings dialog opens over it.
				MyCatalogOptionsDialog mySettings = dialogProvider.getMyCatalogOptionsDlg(MainActivity.this,null);
				if(mySettings != null){
					mySettings.dismiss();
				}
				new SettingsDialog(MainActivity.this).show();
			}
			break;
			case OPEN_MYCATALOG_CMD:
			{
				// Opens with animation. Unlike openMyCatalogTemporary, it does not change
				// visibility, so an invisible drawer stays invisible.
				if(mycatalogSlidingdrawer != null){
					mycatalogSlidingdrawer.animateOpen();
				}
			}
			break;
			case REFRESH_MYSAVED_CMD:
			{
				if(mycatalog_page != null){
					mycatalog_page.refreshMySaved();
				}
			}
			break;
			case REFRESH_MYCHANNEL_CMD:
			{
				if(mycatalog_page != null){
					mycatalog_page.refreshMy();
				}
			}
			break;
			
			case REFRESH_MYRECENTS_CMD:
			{
				if(mycatalog_page != null){
					mycatalog_page.refreshMyRecents();
				}
			}
			break;
			case CLOSE_MYCATALOG_CMD:
			{
				closeMyCatalog();
			}
			break;
			case ADD_ONTOLOGY_MYSAVED_CMD:
			{
				List<OntologyNode> list = (List<OntologyNode>)msg.obj;
				boolean bNeedToOpenMyCatalog = false;
				// arg1 == 1 requests the brief open/close of My Catalog as feedback. Any other
				// value only saves.
				if(msg.arg1 == 1){
					bNeedToOpenMyCatalog = true;
				}
				// The task gets uiHandler so it can post its results back to this handler.
				MyCatalogTask.MySavedAddOntologies task = new MyCatalogTask.MySavedAddOntologies(uiHandler);
				task.execute(list);
				if(bNeedToOpenMyCatalog){
					openMyCatalogTemporary();
				}
			}
			break;
			case ADD_PRODUCT_MYSAVED_CMD:
				// msg.obj must be an Object[] with the Product at index 0. Unlike the ontology and
				// catalog cases, the drawer is opened temporarily every time, whatever arg1 holds.
				Object[] args = (Object[])msg.obj;
				Product product = (Product) args[0];
				MyCatalogTask.MySavedAddProduct task = new MyCatalogTask.MySavedAddProduct(uiHandler);
				task.execute(product);
				openMyCatalogTemporary();
				break;
			case 	ADD_CATALOG_MYSAVED_CMD:
			{
				List<StoreCatalog> list = (List<StoreCatalog>)msg.obj;
				boolean bNeedToOpenMyCatalog = false;
				// Same arg1 == 1 convention as ADD_ONTOLOGY_MYSAVED_CMD.
				if(msg.arg1 == 1){
					bNeedToOpenMyCatalog = true;
				}
				MyCatalogTask.MySavedAddCatalogList taskSC = new MyCatalogTask.MySavedAddCatalogList(uiHandler);
				taskSC.execute(list);
				if(bNeedToOpenMyCatalog){
					openMyCatalogTemporary();
				}
			}
			break;
			case SHOW_ADD_SECTIONS_DIALOG_CMD:
			{
					AddSectionsDialog addSectionsDialog = dialogProvider.getAddSectionsDialog(MainActivity.this);
					if(!addSectionsDialog.isShowing())
					{
						addSectionsDialog.show();
					}
			}
			break;
			case DELETE_MYRECENT_ITEM_CMD:
			{
				MyRecentsItem myrecentitem = (MyRecentsItem)msg.obj;
				// A null item skips the confirmation.
				if (myrecentitem != null) {
					dialogProvider
							.showConfirm(MainActivity.this, myrecentitem.getName(),
									DELETE_MYRECENT_ITEM_CONFIRMED_CMD,
									myrecentitem);
					}
			}
			break;
			case DELETE_MYRECENT_ITEM_CONFIRMED_CMD:
			{
				MyRecentsItem item = (MyRecentsItem)msg.obj;
				// Runs only after the user confirms, with the item carried through the confirm
				// dialog.
				MyCatalogTask.MyRecentDelete mycatalogRecent = new MyCatalogTask.MyRecentDelete(uiHandler);
				mycatalogRecent.execute(item);
			}
			break;
			
			case DELETE_MYSAVED_ITEM_CMD:
			{
				MySavedItem mysaveditem = (MySavedItem)msg.obj;
				if (mysaveditem != null) {
					dialogProvider.showConfirm(MainActivity.this,
							mysaveditem.getName(), DELETE_MYSAVED_ITEM_CONFIRMED_CMD,
							mysaveditem);
				}
			}
			break;
			case DELETE_MYSAVED_ITEM_CONFIRMED_CMD:
			{
				MySavedItem mysaveditem = (MySavedItem)msg.obj;
				MyCatalogTask.MySavedDelete mycatalog = new MyCatalogTask.MySavedDelete(uiHandler);
				mycatalog.execute(mysaveditem);
			}
			break;
			case SHOW_SELECT_ISSUE_DIAOG_CMD:
			{
				// msg.obj must be the RootItem whose issues are listed.
				RootItem item = (RootItem)msg.obj;
				dialogProvider.getSelectCatalogIssueDialog(MainActivity.this, item).show();
			}
			break;
			case HIDE_SELECT_ISSUE_DIAOG_CMD:
			{
				// A null item is passed only to reach the same dialog instance so it can be
				// dismissed.
				dialogProvider.getSelectCatalogIssueDialog(MainActivity.this, null).dismiss();
			}
			break;
			case ON_FACEBOOK_LOGIN:{
				// Restarts the Facebook action when onGetUserInfo sees a stored Facebook session.
				FacebookUtil.performFBAction(MainActivity.this,uiHandler,null);
			}
			break;
			case ON_PROCESS_LOGIN_INFO:
			{
				// Settings are updated by processLoginInfo before the dialogs are told the result,
				// so the dialogs see the new login state.
				LoginInfo li = (LoginInfo)msg.obj;
				processLoginInfo(li);
				dialogProvider.onLoginResult(li);
			}
			break;
			case HIDE_MYCATALOG_SLIDER_CMD:
			{
				if (mycatalogSlidingdrawer != null) {
					mycatalogSlidingdrawer.setVisibility(View.INVISIBLE);
				}
			}
			break;
			case SHOW_MYCATALOG_SLIDER_CMD:
			{
				if (mycatalogSlidingdrawer != null) {
					mycatalogSlidingdrawer.setVisibility(View.VISIBLE);
				}
			}
			break;
			case SHOW_HELP_PAGE_CMD:{
				// Goes through selectViewById, so the help page is installed with setView and is
				// not pushed.
				selectViewById(HELP_PAGE_VIEW);
			}
			break;	
			
			case HIDE_HELP_PAGE_CMD:{
				// Help was shown on top of the cover page, so go forward to the root
				// page instead of popping back to the cover.
				if(multiViewHolder.getTopStackViewHolderViewId()==COVER_PAGE_VIEW){
					selectViewById(ROOT_PAGE_VIEW);
				}else{
					// For any other page under help, a plain back pop is used, followed by the
					// usual drawer and arrow updates.
					multiViewHolder.handleBack();
					onViewHolderChanged();
				}
			}
			break;
			case PERFORM_COVER_IMAGES_PREPARE:{
				// Delayed by 2500 ms on this handler, so the root page can appear first.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						PutCoverImagesTask task = new PutCoverImagesTask();
						task.execute();
					}
				}, 2500);
			}
			break;
			case RESTART_APP_CMD:{
				restartApp();
			}
			break;
			default:
				break;
			}
		}

		// opening MyCatalog for a moment and closing it again after a delay
		private void openMyCatalogTemporary(){
			// If the drawer was hidden (for example on the cover page), it is made visible for the
			// demonstration and flagged to be hidden again. After 2500 ms the drawer is closed
			// only if it is still open. If the user already closed it, nothing runs and
			// closeMyCatalogAfter stays set until a later run finds the drawer open.
			if(mycatalogSlidingdrawer.getVisibility() == View.INVISIBLE)
			{
				closeMyCatalogAfter = true;
				mycatalogSlidingdrawer.setVisibility(View.VISIBLE);
			}
			mycatalogSlidingdrawer.animateOpen();
			postDelayed(new Runnable() {											
				@Override
				public void run() {
					if(mycatalogSlidingdrawer.isOpened()){
						// Any filter popup anchored to the toolbar is dismissed first so it is not
						// left floating after the drawer closes.
						MyCatalogFilterDialog dlg = dialogProvider
								.getMyCatalogFilterDlg(MainActivity.this,
										my_catalog_toolbar.getAnchor());
						dlg.dismiss();
						mycatalogSlidingdrawer.animateClose();
						if(closeMyCatalogAfter){
							closeMyCatalogAfter = false;
							mycatalogSlidingdrawer.setVisibility(View.INVISIBLE);
						}
						
					}
				}
			},2500);
		}
		
		
		/**
		 * Shared between openMyCatalogTemporary calls. It records that the drawer was invisible
		 * before the temporary open.
		 */
		boolean closeMyCatalogAfter = false;
	}
	
	
	public void backToViewHolder(int viewId){
		// Ignored during a page transition. Otherwise the stack is cleared down to the page with
		// this id.
		if (!multiViewHolder.isAnimated()) {
			multiViewHolder.clear(viewId);
			onViewHolderChanged();
        }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Dispatch order: a store catalog in PDF mode gets events exclusively. Otherwise the
		// gesture detector sees the event, then My Catalog's page, then the drawer, then the
		// current holder, and the first one that consumes it stops the chain. Anything left over
		// goes to the normal view hierarchy.
		boolean processed = false;
		
		if(multiViewHolder.getViewHolder() instanceof StoreCatalogViewHolder 
				&& ((StoreCatalogViewHolder)multiViewHolder.getViewHolder()).isPdfViewMode()){
			// In PDF mode, swipe gestures and the drawer receive nothing, so swipe listeners and
			// up-swipe opening are inactive.
			processed = multiViewHolder.getViewHolder().dispatchTouchEvent(me);
			if (processed) {
				return true;
			}
		} else {
			// handle gestures
			processed = mGestureDetector.onTouchEvent(me);
			
			// can work with MyCatalog?
			if(mycatalogSlidingdrawer.isEnabled()){
				// first we work with MyCatalog's slider and ListView
				if (mycatalog_page != null && mycatalog_page.isShown()) {
					processed = mycatalog_page.onTouchEvent(me);
					if (processed) {
						return true;
					}
				}
				// The drawer is tried only while it is enabled, and after the page, so list
				// scrolling inside an open My Catalog takes priority over dragging the handle.
				processed = mycatalogSlidingdrawer.onTouchEvent(me);
				if (processed) {
					return true;
				}
			}
			// then we work with child views
			if (multiViewHolder.getViewHolder() != null) {
				processed = multiViewHolder.getViewHolder().dispatchTouchEvent(me);
			}
			
			if (processed) {
				return true;
			}
		}
		return super.dispatchTouchEvent(me);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. It is swallowed during transitions, closes an open My
		// Catalog first, otherwise pops a page, and only when nothing can be popped does it ask
		// before exiting.
		boolean isProcessed = false;
		 switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	if(multiViewHolder.isAnimated()){
	        		isProcessed = true;
	        	}
	    		else if(mycatalog_page != null && mycatalog_page.isShown() && mycatalogSlidingdrawer != null)
				{
					mycatalogSlidingdrawer.animateClose();
					isProcessed = true;
				}else{ 
					if(goBack()){
						isProcessed = true;
					}else{
						showExitDialog();
						isProcessed = true;
					}
				}
	            break;
	        default:
	        	isProcessed = super.onKeyDown(keyCode, event);
	            break;
	    }
		 return isProcessed;
		}
	    
		
		private void showExitDialog(){
			// Cancelable, so pressing back or touching outside just dismisses it. Only the
			// positive button finishes the activity.
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setCancelable(true);
			bld.setTitle(R.string.exit_dialog_title);
			bld.setPositiveButton(R.string.exit_btn, new DialogInterface.OnClickListener() {										
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
			bld.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {									
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			bld.setIcon(R.drawable.icon72);
			AlertDialog dlg = bld.create();
			dlg.show();
		}

		
		// closing of MyCatalog
		private void closeMyCatalog() {
			// Closes only when the page is visible. This check does not look at mycatalog_page for
			// null.
			if(mycatalogSlidingdrawer != null && mycatalog_page.getVisibility() == View.VISIBLE){
				mycatalogSlidingdrawer.animateClose();
			}
		}
		
	
		
		 /**
		 * creating IViewHolder by index
		 */
		private IViewHolder createViewById(int viewId) {
			// A new holder is built on every call except for the help page. The help page is
			// cached so its left swipe listener is registered only once. Each new root page
			// holder registers another right swipe listener.
			IViewHolder view = null;
			// A holder id not listed here returns null. selectView and selectViewById check for
			// null and skip the push.
			switch (viewId) {
			case ROOT_PAGE_VIEW:
				view = new RootPageViewHolder(uiHandler, this);
				// Each call registers one more right-swipe listener, because a new root holder is
				// built every time.
				mSwipeGestureListener.addSwipeListener(SwipeGestureListener.right, (RootPageViewHolder)view);
				break;
			case ONTOLOGY_VIEW:
				view = new OntologyViewHolder(uiHandler, this);
				break;
			case PRODUCT_DETAILS_VIEW:
				view = new ProductDetailsViewHolder(uiHandler, this);
				break;
			case COVER_PAGE_VIEW:
				view = new CoverPageViewHolder(uiHandler, this);
				mSwipeGestureListener.addSwipeListener(SwipeGestureListener.left, (CoverPageViewHolder)view);
				break;
			case SEARCH_RESULT_VIEW:
				view = new SearchResultViewHolder(uiHandler, this);
				break;
			case STORE_CATALOG_VIEW:
				view = new StoreCatalogViewHolder(uiHandler, this);
				break;	
			case SIMILAR_VIEW:
				view = new SimilarViewHolder(uiHandler, this);
				break;
			case LOGIN_PAGE_VIEW:
				view = new LoginPageViewHolder(uiHandler, this);
				break;
			case HELP_PAGE_VIEW:
				if(helpPageViewHolder==null){
					helpPageViewHolder = new HelpPageViewHolder(uiHandler,this);
					mSwipeGestureListener.addSwipeListener(SwipeGestureListener.left, helpPageViewHolder);
				}
				view = helpPageViewHolder;
				break;
			default:
				break;
			}
			return view;
		}

		/**
		 * Lazily created in createViewById and then reused, so the help page keeps a single
		 * left-swipe registration.
		 */
		private HelpPageViewHolder helpPageViewHolder=null;
		/**
		 * we processed back command by look on current IViewHolder and passing
		 * on another IViewHolder
		 * 
		 * if we can create another IViewHolder or not
		 */
		private boolean goBack() {
			// Returns false only when the stack has nothing to pop, and the back key then offers
			// the exit dialog. Help shown over the cover counts as a successful back, but it moves
			// forward to the root page instead: the stack top is still the cover while the current
			// holder is help.
			boolean toBack = false;
			if(multiViewHolder.isAnimated()){
				toBack = false;
			}else{
				if (multiViewHolder.getTopStackViewHolderViewId() == COVER_PAGE_VIEW
						&& multiViewHolder.getViewHolder() != null
						&& multiViewHolder.getViewHolder().getViewId() == HELP_PAGE_VIEW) {
						selectViewById(ROOT_PAGE_VIEW);
				} else if(!multiViewHolder.handleBack()){
					// The drawer and arrow are still updated before reporting that nothing was
					// popped.
					onViewHolderChanged();
					return false;
				}
				onViewHolderChanged();
				toBack = true;
			}
			return toBack;
		}
		
		/**
		 * start select viewHolder by IViewHolder instance
		 * 
		 * @param dw
		 */
		private void selectView(DataWrapper dw) {
			if (!multiViewHolder.isAnimated()) {
				// Recording in My Recents runs as a background task before the page is pushed.
				// DataWrapper's two-argument constructor leaves this on.
				if(dw.addToRecents){
					MyCatalogTask.MyRecentAddAndUpdate mycatalogitem = new MyCatalogTask.MyRecentAddAndUpdate(
							uiHandler);
					mycatalogitem.execute(dw);
				}
				IViewHolder viewHolder = createViewById(dw.viewId);
				if (viewHolder != null) {
					viewHolder.setData(dw.data);
					multiViewHolder.pushView(viewHolder);
				}
				onViewHolderChanged();
				if (viewHolder != null) {
					// Posting to the new page's view delays closing the drawer until the queued
					// push has been processed. With no holder, the drawer stays as it is.
					viewHolder.getView().post(new Runnable() {
						
						@Override
						public void run() {
							closeMyCatalog();
							
						}
					});
				}
				
			}
		}

		/**
		 * Called after every stack change. The cover page hides the drawer, and the first root
		 * page shown after a database swap shows the update toast and clears dbUpdated.
		 */
		private void onViewHolderChanged() {
			IViewHolder currentView = multiViewHolder.getViewHolder();
			if (currentView != null) {
				switch (currentView.getViewId()) {
				case COVER_PAGE_VIEW:
					if (mycatalogSlidingdrawer != null) {
						mycatalogSlidingdrawer.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
				}
				if(currentView.getViewId() == ROOT_PAGE_VIEW &&  dbUpdated ){
					showDbUpdatedMessage();
					dbUpdated = false;
				}
				updateUpArrow();
			}
		}

		private void showDbUpdatedMessage() {
			// Inflates the custom catalog_updated layout into a long, centered Toast.
			ViewGroup layout = (ViewGroup) LayoutInflater.from(MainActivity.this)
					.inflate(R.layout.catalog_updated, null);
			Toast toast = new Toast(MainActivity.this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
		
		/**
		 * The current holder must be non-null; onViewHolderChanged checks this before calling. The
		 * arrow shows only on root, ontology and store catalog pages while Settings still asks for
		 * it. The frame animation is stopped and restarted as one-shot so it replays from the
		 * first frame on each page change.
		 */
		private void updateUpArrow(){
			IViewHolder currentView = multiViewHolder.getViewHolder();
			// show up arrow only on Main page(CatalogView) and iff user doesn't open MyCatalog yet
			if((currentView.getViewId() == ROOT_PAGE_VIEW ||
				currentView.getViewId() == ONTOLOGY_VIEW  ||
				currentView.getViewId() == STORE_CATALOG_VIEW) && 
				Settings.INSTANCE.isNeedUpArrow()){
				upArrow.setVisibility(View.VISIBLE);
				AnimationDrawable upArrowFrameAnimation = (AnimationDrawable) upArrow.getBackground();
				upArrowFrameAnimation.setDither(true);
				upArrowFrameAnimation.stop();
				upArrowFrameAnimation.setOneShot(true);
				upArrowFrameAnimation.start();
			} else {
				AnimationDrawable upArrowFrameAnimation = (AnimationDrawable) upArrow.getBackground();
				upArrowFrameAnimation.stop();
				upArrow.setVisibility(View.INVISIBLE);
			}
		}

		

		// start select viewHolder by index
		private void selectViewById(int viewId) {
			if (!multiViewHolder.isAnimated()) {
				
				// The first request for the root page ever is redirected to help, and the flag is
				// saved at once. For example, on a fresh install cover → root shows help, and the
				// next root request shows the root page.
				if(viewId ==ROOT_PAGE_VIEW && Settings.INSTANCE.isHelpShownOnce() == false){
					viewId =HELP_PAGE_VIEW;
					Settings.INSTANCE.setHelpShownOnce(true);
					Settings.INSTANCE.saveSettings();
				}
				if(viewId==HELP_PAGE_VIEW){
					IViewHolder view = createViewById(viewId);
					if(view != null){
						multiViewHolder.setView(view);
					}
				}else{
					// This is true only for the cover → root transition, because the check reads
					// the stack top before the push.
					if (viewId == ROOT_PAGE_VIEW && multiViewHolder.getTopStackViewHolderViewId() == COVER_PAGE_VIEW) {
						uiHandler.obtainMessage(PERFORM_COVER_IMAGES_PREPARE).sendToTarget();
					}
					IViewHolder view = createViewById(viewId);
					if (view != null) {
						multiViewHolder.pushView(view);
					}
					
					
					// Every non-help selection makes the drawer visible. For COVER_PAGE_VIEW,
					// onViewHolderChanged then hides it again right away.
					if(mycatalogSlidingdrawer != null && mycatalogSlidingdrawer.getVisibility() == View.INVISIBLE)
					{
						mycatalogSlidingdrawer.setVisibility(View.VISIBLE);
					}
				}
				onViewHolderChanged();
			}
		}

	

	// get 'My Catalog' opens state
	public boolean isMyCatalogOpened() {
		// Reports the page's visibility, not whether the drawer is fully open.
		return (mycatalog_page != null) && (mycatalog_page.getVisibility() == View.VISIBLE);
	}

	

	public void restartApp() {
		// Clears the image cache, then schedules the current intent for one second later with RTC
		// and finishes. FLAG_CANCEL_CURRENT replaces any pending restart with the same request
		// code.
		MainApp.imageCache.clearImageCahe();
		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0,
                new Intent(getIntent()), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, intent);
        finish();
	}
	private MainApp app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for executeUpdateProcess calls made by the update helpers.
		app = (MainApp)this.getApplication();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Small-screen mode is on when either side is under 600 px. For example, 480×800 qualifies
		// and 800×1280 does not. onPause reads this flag to drop in-memory images.
		if(displaymetrics.heightPixels < 600 || displaymetrics.widthPixels < 600){
			Settings.INSTANCE.setSmallScreen();
		}
		
		 String performUpdateKey = getResources().getString(R.string.perform_update);
		 if(performUpdateKey == null){
			 shouldDoUpdateWork = true;
		 }else {
			 shouldDoUpdateWork = !performUpdateKey.equals("false");			
		}
		 String performExportKey = getResources().getString(R.string.export_db);
		 if(performExportKey != null && performExportKey.equals("true")){
			 shouldExportDatabase = true;
		 }else {
			 shouldExportDatabase = false;			
		}
		
		// starting Tapjoy advertising tool
		try {
			// Advertising setup failures are swallowed so they cannot stop startup.
			TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
		} catch (RuntimeException ex) {
		}
		// Settings must be loaded before checkVersion, which compares against the stored version
		// code.
		Settings.INSTANCE.loadSettings(this);
		
		
		checkVersion();
		
		// The title feature must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		uiHandler = new UIHandler();
		setContentView(R.layout.main);
		
		mSwipeGestureListener = new SwipeGestureListener();
		mGestureDetector = new GestureDetector(this,mSwipeGestureListener);
		mOpenMyCatalogOnSwipeUp = new OpenMyCatalogOnSwipeUp();
		mainFrame = (ViewGroup) findViewById(R.id.mainFrame);

		dialogProvider = new DialogFactory(uiHandler);
		multiViewHolder = new MultiViewHolder(this,mainFrame);

		mycatalogSlidingdrawer = (SlidingDrawer) findViewById(R.id.mycatalog_slidingdrawer);
		mycatalog_page = (MyCatalogPageView) findViewById(R.id.mycatalog);
		mycatalog_page.setDrawingCacheEnabled(true);
		mycatalog_page.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		// Consuming every touch here keeps taps on My Catalog from reaching the pages beneath it.
		mycatalog_page.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		upArrow = (ImageView) findViewById(R.id.up_arrow);
		upArrow.setBackgroundResource(R.anim.arrow_anim_triple);
		// configure toolbar from 'My Catalog'
		my_catalog_toolbar = (MyCatalogToolbar) findViewById(R.id.mypage_title);
		mycatalog_page.setToolbar(my_catalog_toolbar);
		// Opening the drawer once turns off the up-arrow hint permanently and hides the arrow at
		// once.
		mycatalogSlidingdrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				Settings.INSTANCE.setNeedUpArrow(false);
				Settings.INSTANCE.saveSettings();
				updateUpArrow();
				mycatalog_page.onDrawerOpened();
			}
		});
		mycatalogSlidingdrawer.setOnDrawerCloseListener(mycatalog_page);
		mycatalogSlidingdrawer.setOnDrawerScrollListener(mycatalog_page);
		// A down swipe goes to My Catalog's page and an up swipe opens the drawer through
		// OpenMyCatalogOnSwipeUp.
		mSwipeGestureListener.addSwipeListener(SwipeGestureListener.down, mycatalog_page);
		mSwipeGestureListener.addSwipeListener(SwipeGestureListener.up, mOpenMyCatalogOnSwipeUp);
		// Hidden at start, because the cover page is shown first.
		mycatalogSlidingdrawer.setVisibility(View.INVISIBLE);
		
		// select 'Cover view' by default
		selectViewById(COVER_PAGE_VIEW);
		
		// initialize updating profile
		initializeUpdateServiceContact();
		
		performDbOperations();
		// The true flag arrives in onGetUserInfo as performFBAction, allowing a stored Facebook
		// session to be resumed.
		GetUserInfoTask task = new GetUserInfoTask(this,true);
		task.execute();
	
	}
	  private void checkVersion(){
		  try{
			  // When the installed versionCode is greater than the stored one, the cached update
			  // data is cleared and the new code is saved, so this runs once per upgrade. A
			  // missing package name leaves everything unchanged.
			  final PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			  int code=pInfo.versionCode;
		      if(code>Settings.INSTANCE.getVersionCode()){
		    	  // clear cache here and save new code version
		    	  Log.i(TAG, "This app code version is greater then was installed. Clear cache.");
		    	  UpdateServiceXMLTask task = new UpdateServiceXMLTask(this);
		  		  task.clearCache();
		    	  Settings.INSTANCE.setVersionCode(code);
		    	  Settings.INSTANCE.saveSettings();
		      	}
		  }catch(PackageManager.NameNotFoundException ne){
			// we can't get current app version 
		  }
	  }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reaching the running activity again through a new intent re-enables the product details
		// tip label.
		ProductDetailsView.setNeedTipLabel(true);
	}
	
	private void performDbOperations(){
	
		  // Exports the database only when the export_db resource is exactly "true".
		  if(shouldExportDatabase){
			  MainApp.dbHelper.exportDb();
		  }
	}
	private void initializeUpdateServiceContact(){
	  if (shouldDoUpdateWork){
		 // The database swap is tried only when update work is enabled and the helper reports a
		 // database source. A successful replaceDB reopens the database and arms the toast;
		 // otherwise the update process starts to fetch one. Any exception leaves the current
		 // database as it is.
		 if(MainApp.dbHelper.isDbSource()){
		  try{
			  UpdateServiceXMLTask task = new UpdateServiceXMLTask(this);
			  if(!task.replaceDB(MainApp.dbHelper)){
				  app.executeUpdateProcess();
			  }else{
				  MainApp.app.reopenDatabase();
				  dbUpdated = true;
			  }
		  }catch(Exception ne){
		  }
		  } 
	  }
	}
	
	private void onResumeUpdate(){
		// The same conditions as initializeUpdateServiceContact guard starting the update process.
		UpdateService.setPause(false);
		// Downloads only when initializeUpdateServiceContact would swap them in.
		if (shouldDoUpdateWork && MainApp.dbHelper.isDbSource())
			app.executeUpdateProcess();
	}
	private void onPauseUpdate(){
		UpdateService.setPause(true);
	}
	@Override
	protected void onDestroy() {
		 try{ 
			 // The advertising instance is finalized, and any runtime failure is ignored so
			 // teardown continues.
			 TapjoyConnect.getTapjoyConnectInstance(getApplicationContext()).finalize();
		} catch (RuntimeException ex){
		}
		 try{
			// A save failure is ignored so the image cache is still cleared and super.onDestroy
			// still runs.
			Settings.INSTANCE.saveSettings();
		}catch(Exception e){
		}
		MainApp.imageCache.clearInMemoryImageCahe();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CacheManager.get().start(this);
		// Reset on each start, so the store catalog welcome text can appear again.
		StoreCatalogViewHolder.welcomeTextShown = false;
		// locationManager is null until getLocationManager first creates it, so nothing starts
		// before that.
		if(locationManager != null)
			locationManager.start();
	}
	
	@Override
	protected void onPause() {
		// updates run while the activity is in the background
		onResumeUpdate();
		if(Settings.INSTANCE.isSmallScreen()){
			// On small screens, images in memory are dropped whenever the activity leaves the
			// foreground.
			MainApp.imageCache.clearInMemoryImageCahe();
			System.gc();
		}
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		UpdateServiceXMLTask task = new UpdateServiceXMLTask(this);
		// A downloaded database waiting to be swapped in triggers a full restart, and
		// initializeUpdateServiceContact installs it on the next launch.
		if(task.hasNewDB()){
			  restartApp();
		  }
		// updates are paused while the activity is in the foreground
    	onPauseUpdate();
		super.onResume();
	}

	@Override
	protected void onStop() {
		onResumeUpdate();
		if(locationManager != null)
			locationManager.stop();
		CacheManager.get().stop(this);
		
		// Marks the first launch as done only when the activity is actually finishing, not on a
		// plain stop.
		if(isFinishing() && !Settings.INSTANCE.isFirstLaunchPerformed()){
			Settings.INSTANCE.setFirstLaunchPerformed(true);
			Settings.INSTANCE.saveSettings();
		}
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	 public UIHandler getUiHandler(){
	    	return uiHandler;
	 }
	 
	 private CurrentLocationManager locationManager;
	 private RetailigenceService retailigenceService;
	 
	 
	 private void processLoginInfo(LoginInfo li){
		 if(li != null){
				// Logged-in users get their uid, replaced by userName for Facebook logins that
				// carry one. Logged-out users get uid "0". The stored user name is the nickname
				// derived from userName, or null.
				Settings.INSTANCE.setLoggedIn(li.isLoggedIn);
				Settings.INSTANCE.setConfigured(true);
				Settings GS = Settings.INSTANCE;
				GS.setCookies(li.cookies);
				if(li.isLoggedIn){
					GS.setUid(li.uid);
					if(li.isFacebookLogin && li.userName != null){
						GS.setUid(li.userName);
					}
				}
				else{
					GS.setUid("0");
				}
				GS.setSessionId(li.sessionId);
				GS.setFB(li.isFacebookLogin);
				if(li.userName != null){
					GS.setUserName(StringUtils.getNickName(li.userName));
				}
				else{
					GS.setUserName(null);
				}
				
				GS.saveSettings();
				 // Holders and My Catalog lists are refreshed only after settings are saved, so
				 // they read the new login state.
				 multiViewHolder.loginComplete();
				if(mycatalog_page != null){
					mycatalog_page.refreshMySaved();
					mycatalog_page.refreshMyRecents();
				}
			}
	 }
	
	@Override
	public void onGetUserInfo(LoginInfo li,boolean performFBAction) {
		// May be called off the UI thread, so the work goes through uiHandler messages. A null
		// handler means nothing is delivered.
		if(performFBAction && Settings.INSTANCE.isFB() && uiHandler != null){
			uiHandler.sendEmptyMessage(ON_FACEBOOK_LOGIN);
		}
		if(uiHandler != null){
			uiHandler.sendMessage(uiHandler.obtainMessage(ON_PROCESS_LOGIN_INFO,li));
		}
	}

	@Override
	public void onGetUserInfoFailed(LoginInfo li) {
		
	}
	
	@Override
	public void onLogoutComplete() {
		// Settings are reset on the UI thread, and only then are the channel view and holders told
		// about the logout.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Settings.INSTANCE.setUserName(null);
				Settings.INSTANCE.setLoggedIn(false);
				Settings.INSTANCE.setUid("0");
				Settings.INSTANCE.setCookies(null);
				Settings.INSTANCE.setFB(false);
				Settings.INSTANCE.saveSettings();
				uiHandler.sendEmptyMessage(REFRESH_MYCHANNEL_CMD);
				multiViewHolder.logoutComplete();
			}
		});
	}

	@Override
	public void onLogoutFailed() {
		
	}
	
	public RetailigenceService getRetailigenceService(){
		// Created lazily on first request and kept for the activity's lifetime.
		if(retailigenceService == null){
			retailigenceService = new RetailigenceService(this);
		} 
		return retailigenceService;
	}
	
	public CurrentLocationManager getLocationManager(){
		if(locationManager == null){
			locationManager = new CurrentLocationManager(this);
		} 
		return locationManager;
	}
	
	//Inner classes
	
	public static class DataWrapper{
		/**
		 * The SELECT_VIEW_BY_ID handler overwrites this for RootItem data, based on the item type.
		 */
		public Integer viewId;
		public Object data;
		/**
		 * Set to true by the two-argument constructor. When true, selectView records the data in
		 * My Recents.
		 */
		public boolean addToRecents =true;
		
		public DataWrapper(Integer viewId, Object data, boolean addToRecent){
			this.viewId = viewId;
			this.data = data;
			this.addToRecents = addToRecent;
		}
		public DataWrapper(Integer viewId, Object data){
			this(viewId,data,true);
		}
	}
	
	class OpenMyCatalogOnSwipeUp implements SwipeGestureListener.ISwipeListener{

		@Override
		public void onSwipe(int direction, int distance) {
			// An up swipe opens My Catalog only while the drawer is visible and the page is not
			// already showing.
			if(mycatalogSlidingdrawer!=null){
				// The drawer's visibility is checked so swipes on the cover page, where the drawer
				// is hidden, do nothing.
				if(mycatalogSlidingdrawer.getVisibility() == View.VISIBLE){
					if(!mycatalog_page.isShown()){
						mycatalogSlidingdrawer.animateOpen();
					}
				}
			}
		}
		
	}

}
