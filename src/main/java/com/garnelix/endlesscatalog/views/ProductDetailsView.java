/*
 * Shows one product's details page: price, shipping, store, description, image, a strip of similar
 * products and, when known, the store catalog the product appears in. setProduct or setProductInfo
 * bind a product. The catalog comes either from setCatalog or from a database lookup by the
 * product's ddkey, and similar items come from a ProductSimilarAdapter whose change callback fills
 * the strip. The view switches between DETAILS_MODE and LARGE_MODE through messages on uihandler,
 * guarded by modeChangingMutex and the modeChanging flag so that only one change is in flight at a
 * time. Clicks are routed through onClick to the hosting MainActivity's handler, to dialogs or to
 * a share task.
 */
package com.garnelix.endlesscatalog.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.adapter.ProductDetailsAdapter;
import com.garnelix.endlesscatalog.adapter.ProductSimilarAdapter;
import com.garnelix.endlesscatalog.dialog.AvailabilityDialog;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.utils.SharingMessages;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.views.holder.IViewHolder;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;
import com.garnelix.endlesscatalog.widgets.gallery.Gallery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class ProductDetailsView extends LinearLayout implements View.OnClickListener, IToolbarDataProvider {

	/**
	 * Told by setViewMode when a mode change was requested through changeMode or a tap, receiving
	 * the new mode and this view; the setViewMode call made from init passes false and does not
	 * reach it.
	 */
	public interface IChangeUIMode {
		void onChangeViewMode(int mode, Object view);
	}

	private static final String TAG = ProductDetailsView.class.getSimpleName();
	private IChangeUIMode changeUIModeCallback;
	public String LOG_TAG = ProductDetailsView.class.getSimpleName();
	public static final int DETAILS_MODE = 1;
	public static final int LARGE_MODE = 2;

	private View view;
	private ImageView imageView;
	private TextView tipLabel, similarCaption;
	private TextView itemId, catalogName, phoneNumber;
	private Button visitBtn, shareBtn, saveBtn;
	private LinearLayout rightPanelView, catalogPanel;
	private ViewGroup similarPanel, similarPanel2, similarPanelContent;
	private ImageView indicator, catalogImage;
	private ViewGroup catalogItem;
	private ImageLoader catalogImageLoader;

	private int viewMode = DETAILS_MODE;
	private static final int CHANGE_UI_MODE = 30004;
	private static final int HIDE_TIP_LABEL = 30005;
	private static final int SWITCH_MODE = 30006;

	/**
	 * Static, so it is shared by every instance: once any view hides the tip (after the timeout,
	 * on a tap or on entering LARGE_MODE), later views start without it.
	 */
	private static boolean needTipLabel = true;
	private ProductDataBinding dataBinding;
	private ProductSimilarAdapter similarAdapter;
	private Product product;
	private StoreCatalog catalog;
	/** The catalog was found by setCatalogIfAny for the product, not given through setCatalog. */
	private boolean catalogFound;
	private ShareFbTask shareTask;
	/**
	 * Together with modeChanging this keeps one mode change in flight: changeMode sets the flag
	 * and the CHANGE_UI_MODE handler clears it, so requests made in between are dropped.
	 */
	private Object modeChangingMutex = new Object();
	private Boolean modeChanging = false;
	private View progressPanelView;

	/**
	 * Fetches the product's full record by its ddkey and hands the "item" object, or null on any
	 * failure or missing key, to SharingMessages to build the share message. The progress dialog
	 * is dismissed in finally, so it closes on success and failure alike.
	 */
	public static class ShareFbTask extends UserTask<Product, Void, JSONObject> {
		private final Context context;
		private final ProgressDialog progressDialog;

		public ShareFbTask(Context context, ProgressDialog progressDialog) {
			super();
			this.context = context;
			this.progressDialog = progressDialog;
		}

		@Override
		protected JSONObject doInBackground(Product... params) {
			try {
				Product product = params[0];
				Collection<String> ids = new ArrayList<String>();
				ids.add(String.valueOf(product.getDdkey()));
				JSONObject object = TheFindService.INSTANCE.searchProduct(ids);
				if (null != object) {
					object = object.optJSONObject("data");
					if (null != object) {
						return object.optJSONObject("item");
					}
				}
			} catch (Exception e) {
			} finally {
				// Stop progress dialog
				if (null != progressDialog) {
					progressDialog.dismiss();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				SharingMessages.INSTANCE.sendMessageShareProduct(context, result);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Registered on each new similar adapter in setProduct; each change notification appends the
	 * adapter's views to the strip.
	 */
	private DataSetObserver similarDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			processSimilar();
		}

	};

	public ProductDetailsView(Context context, int viewMode) {
		super(context);
		this.viewMode = viewMode;

		init();
	}

	/**
	 * The view == null guard keeps a second call from inflating the layout again. The page width
	 * is set to the full screen width, since scrollBarWidth is 0, so each page fills the gallery
	 * horizontally.
	 */
	private void init() {
		if (view == null) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.product_details, this, true);
			Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
			int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
			int scrollBarWidth = 0;
			params.width = screenWidth - scrollBarWidth;
			this.setLayoutParams(params);

			dataBinding = new ProductDataBinding(getContext());
			imageView = (ImageView) view.findViewById(R.id.image);
			imageView.setOnClickListener(this);
			dataBinding.setImageView(imageView);
			// The touch listener turns taps into performClick and drives the pressed state; see
			// SingleViewClickDetector.
			imageView.setOnTouchListener(new SingleViewClickDetector(imageView));

			tipLabel = (TextView) view.findViewById(R.id.tip_label);
			tipLabel.setOnClickListener(this);
			indicator = (ImageView) view.findViewById(R.id.next_indicator);

			final TextView priceTextView = (TextView) view.findViewById(R.id.price);
			dataBinding.setPriceView(priceTextView);

			final TextView shippingTextView = (TextView) view.findViewById(R.id.shipping);
			dataBinding.setShippingView(shippingTextView);

			final TextView storeTextView = (TextView) view.findViewById(R.id.store);
			dataBinding.setStoreView(storeTextView);

			final TextView descriptionTextView = (TextView) view.findViewById(R.id.description);
			dataBinding.setDescriptionView(descriptionTextView);

			rightPanelView = (LinearLayout) view.findViewById(R.id.rightPanel);

			visitBtn = (Button) view.findViewById(R.id.visit_btn);
			dataBinding.setVisitButton(visitBtn);
			visitBtn.setOnClickListener(this);
			visitBtn.setOnTouchListener(new SingleViewClickDetector(visitBtn));
			Utils.expandTouchArea(visitBtn);
			view.findViewById(R.id.check_availability_btn).setOnClickListener(this);

			shareBtn = (Button) view.findViewById(R.id.share_btn);
			dataBinding.setShareButton(shareBtn);
			shareBtn.setOnClickListener(this);
			shareBtn.setOnTouchListener(new SingleViewClickDetector(shareBtn));
			view.findViewById(R.id.details_btn).setOnClickListener(this);

			update();

			// saveBtn has to be found before setViewMode at the end of init, which changes its
			// visibility.
			saveBtn = (Button) view.findViewById(R.id.save_btn);
			dataBinding.setSaveButton(saveBtn);
			saveBtn.setOnClickListener(mAddProductListener);
			saveBtn.setOnTouchListener(new SingleViewClickDetector(saveBtn));

			catalogPanel = (LinearLayout) findViewById(R.id.catalogPanel);
			catalogItem = (ViewGroup) findViewById(R.id.catalogItem);
			catalogItem.setOnClickListener(this);
			catalogImage = (ImageView) findViewById(R.id.catalogImage);
			catalogImageLoader = new ImageLoader(getContext(), catalogImage, false, R.drawable.spinner_black_16);
			catalogImageLoader.setShowProgressDelay(20);

			catalogName = (TextView) findViewById(R.id.catalogName);
			itemId = (TextView) findViewById(R.id.itemId);
			phoneNumber = (TextView) findViewById(R.id.phoneNumber);
			similarPanel = (ViewGroup) view.findViewById(R.id.similarPanel);
			similarPanel2 = (ViewGroup) view.findViewById(R.id.similarPanel2);
			similarPanelContent = (ViewGroup) view.findViewById(R.id.similarPanelContent);
			similarCaption = (TextView) view.findViewById(R.id.similar_caption);

			progressPanelView = findViewById(R.id.progressPanel);
			ImageView progress = (ImageView) progressPanelView.findViewById(R.id.progress);
			progress.setImageDrawable(new ProgressDrawable(getContext()));

			// Runs last because it touches saveBtn, rightPanelView, tipLabel, catalogPanel and the
			// description view, all found above; false keeps the callback from firing during
			// construction.
			setViewMode(viewMode, false);

		}
	}

	/**
	 * Takes over a view's click handling: onDown returns true so the detector sees the whole
	 * gesture, a show-press marks the view pressed, a single tap calls performClick, and up,
	 * cancel or outside clears the pressed state. Because onTouch returns the detector's result, a
	 * true result keeps the view's own onTouchEvent from running.
	 */
	private class SingleViewClickDetector implements GestureDetector.OnGestureListener, OnTouchListener {
		private final View view;
		private GestureDetector gestureDetector;

		public SingleViewClickDetector(View view) {
			super();
			this.view = view;
			gestureDetector = new GestureDetector(this);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			view.setPressed(true);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			view.performClick();
			return true;
		}

		public void onUp() {
			view.setPressed(false);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
				onUp();
			}
			return gestureDetector.onTouchEvent(event);
		}
	}

	private void switchShowMode() {
		int newMode = viewMode == DETAILS_MODE ? LARGE_MODE : DETAILS_MODE;
		changeMode(newMode);
	}

	/**
	 * Posts the switch instead of applying it. While a change is already pending the request is
	 * ignored, and removeMessages keeps at most one CHANGE_UI_MODE in the queue.
	 */
	public void changeMode(int newMode) {
		synchronized (modeChangingMutex) {
			if (!modeChanging) {
				modeChanging = true;
				Message message = uihandler.obtainMessage(CHANGE_UI_MODE, newMode);
				uihandler.removeMessages(CHANGE_UI_MODE);
				uihandler.sendMessage(message);
			}
		}
	}

	/**
	 * Applies a mode to the layout. In LARGE_MODE the save button shows, the description and
	 * similar panels hide, and the right panel's weight becomes 2 instead of 1, widening it
	 * against its siblings. The tip label shows only while needTipLabel holds, and each showing
	 * schedules its hiding 2500 ms later, replacing any hide scheduled earlier.
	 */
	public void setViewMode(int newMode, boolean needSendMessage) {
		viewMode = newMode;

		if (changeUIModeCallback != null && needSendMessage) {
			changeUIModeCallback.onChangeViewMode(viewMode, this);
		}

		setCorrectSimilarPanelVisibility(viewMode);
		saveBtn.setVisibility(newMode == LARGE_MODE ? View.VISIBLE : View.GONE);

		dataBinding.getDescriptionView().setVisibility(newMode == LARGE_MODE ? View.GONE : View.VISIBLE);

		LayoutParams addTextButtonParams = (LayoutParams) rightPanelView.getLayoutParams();
		addTextButtonParams.weight = (newMode == LARGE_MODE ? 2 : 1);
		rightPanelView.setLayoutParams(addTextButtonParams);

		if (newMode == LARGE_MODE) {
			setNeedTipLabel(false);
		}
		tipLabel.setVisibility(needTipLabel ? View.VISIBLE : View.GONE);
		if (needTipLabel) {
			Message msg = uihandler.obtainMessage(HIDE_TIP_LABEL);
			uihandler.removeMessages(HIDE_TIP_LABEL);
			uihandler.sendMessageDelayed(msg, 2500);
		}
		// The catalog panel needs a catalog, DETAILS_MODE and a screen that Settings does not mark
		// small; bindCatalog applies the same test.
		catalogPanel.setVisibility(catalog != null && viewMode != LARGE_MODE && !Settings.INSTANCE.isSmallScreen() ? View.VISIBLE : View.GONE);
	}

	public void clear() {
		dataBinding.update(null);
	}

	/**
	 * Image loading is started on every layout pass. The catalog thumbnail comes from the first of
	 * the catalog's loaded images or, when that collection is null, from the first stored image
	 * row carrying the catalog's id.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		dataBinding.loadImage();
		if (catalogImageLoader != null && catalog != null) {
			StoreCatalogImage imageData;
			if (catalog.getImages() == null) {
				imageData = queryCatalogImage(catalog.getId());
			} else {
				imageData = catalog.getImages().isEmpty() ? null : catalog.getImages().iterator().next();
			}
			// the catalog may have no stored image
			if (imageData != null) {
				catalogImageLoader.loadImage(imageData.getImageData(), ImageLoader.SizeType.VIEW);
			}
		}
	}

	/**
	 * Returns the first StoreCatalogImage whose catalog_id column matches, or null for a null id,
	 * no match or a query error.
	 */
	private StoreCatalogImage queryCatalogImage(Integer catalogId) {
		StoreCatalogImage catalogImage = null;
		if (catalogId != null) {
			Dao<StoreCatalogImage, Integer> imageDao = MainApp.dbHelper.getDao(StoreCatalogImage.class);
			try {
				PreparedQuery<StoreCatalogImage> prepareQuery = imageDao.queryBuilder().where().eq("catalog_id", catalogId).prepare();
				catalogImage = imageDao.queryForFirst(prepareQuery);
			} catch (SQLException e) {
			}
		}
		return catalogImage;
	}

	/**
	 * Looks up the first page entry whose ddkey equals the product's and takes its catalog,
	 * marking it as found so that a later setProduct drops it. refresh reloads the catalog's
	 * fields from the database; if it fails, the catalog is kept as the page entry returned it.
	 */
	private void setCatalogIfAny() {
		Dao<StoreCatalogPageProduct, ?> pageProductDao = MainApp.dbHelper.getDao(StoreCatalogPageProduct.class);
		StoreCatalogPageProduct pageProduct = null;
		try {
			PreparedQuery<StoreCatalogPageProduct> prepareQuery = pageProductDao.queryBuilder().where().eq("ddkey", product.getDdkey()).prepare();
			pageProduct = pageProductDao.queryForFirst(prepareQuery);
		} catch (SQLException e) {
			pageProduct = null;
		}
		if (pageProduct != null && pageProduct.getCatalog() != null) {
			catalog = pageProduct.getCatalog();
			catalogFound = true;

			if (catalog != null) {
				try {
					catalog.refresh();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * A catalog given here survives setProduct calls, since catalogFound stays false, and it stops
	 * the lookup by ddkey.
	 */
	public void setCatalog(StoreCatalog catalog) {
		this.catalog = catalog;
		this.catalogFound = false;
	}

	/**
	 * A null product only shows the progress panel and keeps the current content. A product equal
	 * to the current one is ignored, so repeated binds do not restart the catalog lookup or the
	 * similar search. Otherwise the fields are rebound, the similar strip is emptied and its
	 * caption stays hidden until new results arrive.
	 */
	public void setProduct(final Product product) {
		final boolean show = product == null;
		progressPanelView.setVisibility(show ? View.VISIBLE : View.GONE);
		if (product != null && (this.product == null || !this.product.equals(product))) {
			this.product = product;

			dataBinding.update(product);
			similarPanelContent.removeAllViews();
			similarCaption.setVisibility(INVISIBLE);
			// A catalog found for the earlier product is not this one's.
			if (catalogFound) {
				catalog = null;
			}

			// The lookup by ddkey runs in doInBackground and the panel is bound in onPostExecute;
			// with a catalog already set, the panel is bound at once.
			UserTask<Void, Void, Void> dataTask = new UserTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					setCatalogIfAny();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					bindCatalog();
				}

			};
			if (catalog == null) {
				dataTask.execute();
			} else {
				bindCatalog();
			}

			// Eight similar items from Honeycomb onward, four on older releases.
			int maxSimilarCount = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 8 : 4;

			// Only visual products get a similar search; for others similarAdapter is null, which
			// processSimilar and the visibility rules treat as no results.
			if (product.getIsVisual()) {
				similarAdapter = new ProductSimilarAdapter(getContext(), product, maxSimilarCount);
				similarAdapter.registerDataSetObserver(similarDataSetObserver);
				similarAdapter.performSearch();
			} else {
				similarAdapter = null;
			}
		}
	}

	/**
	 * With no catalog the texts keep their old values, but the panel is hidden.
	 */
	private void bindCatalog() {
		if (catalog != null) {
			catalogName.setText(catalog.getCatalogName());
			itemId.setText(catalog.getCatalogKey());
			phoneNumber.setText(catalog.getPhone());
		}
		catalogPanel.setVisibility(catalog != null && viewMode != LARGE_MODE && !Settings.INSTANCE.isSmallScreen() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Appends one square view per adapter item, each side the product_simalar_small_size
	 * dimension; the strip is emptied in setProduct, not here.
	 */
	private void processSimilar() {
		if (similarAdapter == null) {
			similarCaption.setVisibility(INVISIBLE);
		} else {
			setCorrectSimilarPanelVisibility(viewMode);
			ViewGroup.LayoutParams params;
			int size = getResources().getDimensionPixelSize(R.dimen.product_simalar_small_size);
			for (int i = 0; i < similarAdapter.getCount(); i++) {
				View view = similarAdapter.getView(i, null, null);
				params = new ViewGroup.LayoutParams(size, size);
				similarPanelContent.addView(view, params);
			}
		}
	}

	private void showAvailabilityDialog() {
		AvailabilityDialog availabilityDialog = new AvailabilityDialog((MainActivity) getContext());
		availabilityDialog.setProduct(product);
		availabilityDialog.show();
	}

	@Override
	public void onClick(View v) {
		System.out.println("ProductDetailsView.onClick()");
		switch (v.getId()) {
		// No break: tapping the tip hides it for good and falls through to the image case, which
		// also switches the mode.
		case R.id.tip_label:
			tipLabel.setVisibility(GONE);
			setNeedTipLabel(false);
		case R.id.image:
			// SWITCH_MODE is toggled directly by the handler and is not held back by the
			// modeChanging flag the way changeMode is.
			uihandler.obtainMessage(SWITCH_MODE).sendToTarget();
			break;
		case R.id.visit_btn:
			if (product != null && product.getUrl() != null) {
				((MainActivity) getContext()).getUiHandler().obtainMessage(MainActivity.VISIT_STORE_CMD, product).sendToTarget();
			}
			break;
		case R.id.check_availability_btn:
			showAvailabilityDialog();
			break;
		// Only one share runs at a time: a finished task is dropped, and while one is still
		// running further taps do nothing.
		case R.id.share_btn:
			if (shareTask != null && shareTask.getStatus() == UserTask.Status.FINISHED) {
				shareTask = null;
			}
			if (shareTask == null) {
				ProgressDialog progressDialog = ProgressDialog.show(getContext(), "Facebook", "Loading...", true, false);
				shareTask = new ShareFbTask(getContext(), progressDialog);
				shareTask.execute(product);
			}
			break;
		case R.id.catalogItem:
			MainActivity.UIHandler uiHandler = ((MainActivity) getContext()).uiHandler;

			IViewHolder previousViewHolder = null;
			// When the view's tag is a ProductDetailsAdapter, it supplies the holder of the page
			// shown before this one.
			Object tag = getTag();
			if (tag instanceof ProductDetailsAdapter) {
				ProductDetailsAdapter adapter = (ProductDetailsAdapter) tag;
				previousViewHolder = adapter.getPreviousViewHolder();
			}

			// If the previous page already shows this catalog, GO_BACK_CMD is sent. Otherwise
			// SELECT_VIEW_BY_ID_CMD carries the catalog.
			if (previousViewHolder != null) {
				Object data = previousViewHolder.getData();
				if (data != null && data.equals(catalog)) {
					Message message = uiHandler.obtainMessage(MainActivity.GO_BACK_CMD);
					uiHandler.removeMessages(MainActivity.GO_BACK_CMD);
					// Sent after 100 ms, replacing any back command already queued.
					uiHandler.sendMessageDelayed(message, 100);
					break;
				}
			}
			if (catalog != null) {
				Message message = uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, new MainActivity.DataWrapper(MainActivity.STORE_CATALOG_VIEW, catalog));
				uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
				uiHandler.sendMessageDelayed(message, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
			}
			break;
		case R.id.details_btn:
			switchShowMode();
			break;

		}
	}

	public void update() {
	}

	@Override
	public void updateToolbar(ToolbarHelper toolbarHelper) {
		toolbarHelper.setOnClickListenerTitle(null);

		if (product == null) {
			toolbarHelper.setTitle(null);
			toolbarHelper.setSubTitle(null);
			toolbarHelper.setOnClickListenerAdd(null);
		} else {
			toolbarHelper.setTitle(product.getTitle());
			// With position 2 and 5 products the subtitle reads "(3 of 5)"; lists of zero or one
			// product get no subtitle.
			toolbarHelper.setSubTitle(totalProductsInList > 1 ? String.format("(%d of %d)", position + 1, totalProductsInList) : null);
			toolbarHelper.setOnClickListenerAdd(mAddProductListener);
		}
	}

	/**
	 * Shared by the save button and the toolbar's add action. It passes the product together with
	 * the currently loaded bitmap, and does nothing for a product without a URL.
	 */
	private View.OnClickListener mAddProductListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (product != null) {
				if (product.getUrl() != null) {
					((MainActivity) getContext()).getUiHandler().obtainMessage(MainActivity.ADD_PRODUCT_MYSAVED_CMD, new Object[] { product, dataBinding.getBitmap() }).sendToTarget();
				}
			}
		}
	};

	private int position = 0;
	private int totalProductsInList = 0;

	/**
	 * position and total are stored before setProduct so that updateToolbar sees them; for an
	 * equal product only these two change.
	 */
	public void setProductInfo(Product product, int position, int total) {
		this.position = position;
		this.totalProductsInList = total;
		setProduct(product);
	}

	/**
	 * Created without a Looper, so it delivers to the thread that built this view. CHANGE_UI_MODE
	 * applies the mode posted by changeMode and releases the flag. SWITCH_MODE first discards
	 * duplicate queued switches, then toggles at once unless a change is pending.
	 */
	private Handler uihandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_UI_MODE:
				synchronized (modeChangingMutex) {
					if (modeChanging) {
						setViewMode((Integer) msg.obj, true);
						modeChanging = false;
					}

				}
				break;
			case HIDE_TIP_LABEL:
				tipLabel.setVisibility(GONE);
				needTipLabel = false;
				break;
			case SWITCH_MODE:
				removeMessages(SWITCH_MODE);
				synchronized (modeChangingMutex) {
					if (!modeChanging) {
						modeChanging = true;
						final int newMode = viewMode == DETAILS_MODE ? LARGE_MODE : DETAILS_MODE;

						setViewMode(newMode, true);

						modeChanging = false;
					}
				}
				break;
			}
		}
	};

	/**
	 * In DETAILS_MODE the panels become INVISIBLE rather than GONE when there are no results,
	 * which keeps their space in the layout; LARGE_MODE removes them. similarPanel2 is
	 * null-checked because findViewById returns null when the inflated layout has no such id.
	 */
	private void setCorrectSimilarPanelVisibility(int mode) {
		if (mode == DETAILS_MODE) {
			if (similarAdapter != null && !similarAdapter.isEmpty()) {
				similarCaption.setVisibility(VISIBLE);
				similarPanel.setVisibility(VISIBLE);
				if (similarPanel2 != null) {
					similarPanel2.setVisibility(VISIBLE);
				}
			} else {
				similarCaption.setVisibility(INVISIBLE);
				similarPanel.setVisibility(INVISIBLE);
				if (similarPanel2 != null) {
					similarPanel2.setVisibility(INVISIBLE);
				}
			}
		} else if (mode == LARGE_MODE) {
			similarPanel.setVisibility(GONE);
			if (similarPanel2 != null) {
				similarPanel2.setVisibility(GONE);
			}
		}
	}

	public void hideNextIndicator() {
		indicator.setVisibility(GONE);
	}

	public void showNextIndicator() {
		indicator.setVisibility(VISIBLE);
	}

	public void setChangeUIModeCallback(IChangeUIMode changeUIModeCallback) {
		this.changeUIModeCallback = changeUIModeCallback;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Synchronized on the class because needTipLabel is static and shared by every instance.
	 */
	public static synchronized void setNeedTipLabel(boolean need) {
		ProductDetailsView.needTipLabel = need;
	}
}
