/*
 * Shows one saved item (a catalog, category or product) as a cell whose layout is inflated once in
 * init(). setData() fills the title for the item's type, switches which views are visible and
 * flags an image load. The image then loads on the next onLayout(). A tap opens the item through
 * the MainActivity UI handler, except while the delete button is visible.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.MyItem;
import com.garnelix.endlesscatalog.model.MyItemType;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.utils.MyCatalogUtil;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.sql.SQLException;

public class MyCatalogItemView<TData extends MyItem<TData,Integer> > 
	extends TemplateItemView<TData> implements View.OnClickListener	{

	public static final String TAG =MyCatalogItemView.class.getSimpleName();
	
	protected ImageLoader imageLoader;

	protected View mainFrame;
	protected TextView nameTextView;
	private TextView catalogTitleView;
	/**
	 * Set by setData() when the data is non-null, cleared by loadImage() and by null data; it
	 * defers the image fetch until the view has been laid out.
	 */
	private boolean shouldLoadImage=false;

	protected ImageView image;
	private ImageButton deleteBtn;

	protected View view;

	public MyCatalogItemView(Context ctx) {
		super(ctx);

	}
	
	public MyCatalogItemView(Context ctx,AttributeSet attrs){
		super(ctx,attrs);
	}

	@Override
	protected void init() {
		if(view==null){
			// With attachToRoot true, inflate() returns the root, so view is this same view; the
			// null check keeps repeated init() calls from inflating the layout twice.
			view =LayoutInflater.from(getContext()).inflate(R.layout.mycatalog_item, this,true);
			mainFrame=view.findViewById(R.id.main_frame);
			nameTextView =(TextView)view.findViewById(R.id.title);
			catalogTitleView =(TextView)view.findViewById(R.id.catalogTitle);
			image =(ImageView)view.findViewById(R.id.image);		
			deleteBtn=(ImageButton)view.findViewById(R.id.delete_button);
			Utils.expandTouchArea(deleteBtn);
			// The whole cell is the click target; onClick() routes every tap to onItemClick().
			setOnClickListener(this);
		}
	}
	
	public void showEmptyView() {
		image.setVisibility(View.GONE);
		nameTextView.setVisibility(View.GONE);
		catalogTitleView.setVisibility(View.GONE);
	}

	public void showView(){
		// Catalogs show only catalogTitleView, tinted from the item's background colour when one
		// is set; every other type shows only nameTextView.
		boolean isCatalog = getData().getItemType() == MyItemType.CATALOG ? true : false;
		nameTextView.setVisibility(isCatalog ? View.GONE : View.VISIBLE);
		catalogTitleView.setVisibility(isCatalog ? View.VISIBLE : View.GONE);
		if (isCatalog) {
			String bgColor = getData().getBgColor();
			if (bgColor != null) {
				Utils.createAlphaBG(catalogTitleView, bgColor);
			}
		}
		image.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void reset() {
		if (null != imageLoader) {
			imageLoader.reset();
		}
		nameTextView.setText("");
	}
	
	private void loadImage(){
		if(imageLoader==null){
			// Created lazily on the first load and then reused, so later items go through the same
			// loader and reset() can clear it.
			imageLoader =new ImageLoader(getContext(),image,true,R.drawable.spinner_black_20);
			imageLoader.setScaleMaxSide(false);
		}
		TData itemData = getData();
		if(itemData !=null && itemData.getImageData()!=null){
			ImageData imageData = itemData.getImageData();
			// Nothing is requested when the item has no image data or an empty file name.
			if (StringUtils.isNotEmpty(imageData.getFileName())) {
				imageLoader.loadImage(imageData, ImageLoader.SizeType.VIEW);
			}
		}
		// Cleared in every case, so later layout passes do not request the same image again.
		shouldLoadImage=false;
	}
	
	@Override
	public void setData(final TData data){	
		super.setData(data);	
		if(data !=null){
			shouldLoadImage=true;
			if (data.getItemType() == MyItemType.CATALOG) {
				catalogTitleView.setText(data.getName());
			} else {
				nameTextView.setText(data.getName());
			}			
			showView();
		} else {
			// Null data blanks the cell: no pending load, the loader is reset, both texts are
			// emptied and every content view is hidden.
			shouldLoadImage=false;
			if (null != imageLoader) {
				imageLoader.reset();
			}
			nameTextView.setText("");
			catalogTitleView.setText("");
			showEmptyView();
		}
		if (deleteBtn != null) {
			// The tag holds the current item, or null, so whoever handles the button can tell
			// which item it belongs to.
			deleteBtn.setTag(data);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs at most once per setData() call, because loadImage() clears the flag.
		if(shouldLoadImage)
			loadImage();
	}

	public void setEditMode(boolean isEditMode) {
		// INVISIBLE rather than GONE keeps the button's space in the layout; an empty cell never
		// shows it, even in edit mode.
		deleteBtn.setVisibility(isEditMode && getData() !=null ?View.VISIBLE:View.INVISIBLE);
	}

	public ImageButton getDeleteBtn() {
		return deleteBtn;
	}

	@Override
	public void onClick(View v) {
		onItemClick();
	}
	
	private void onItemClick() {
		// A visible delete button means edit mode, so taps on the cell are ignored.
		if (deleteBtn.getVisibility() != View.VISIBLE) {	
			MyItem<?, Integer> item = getData();
			if (item != null) {
				if (item.getItemType() == MyItemType.CATEGORY) {
					OntologyNode ontologyNode = MyCatalogUtil.getOntologyNode(item);
					if(ontologyNode != null){
						MainActivity.UIHandler uiHandler = ((MainActivity)getContext()).uiHandler;
						// An empty ontology node opens the search result view; a non-empty one
						// opens the ontology view. Both are sent with no delay.
						Message msg = uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, new MainActivity.DataWrapper(ontologyNode.getEmpty() ? MainActivity.SEARCH_RESULT_VIEW : MainActivity.ONTOLOGY_VIEW, ontologyNode));
						uiHandler.sendMessage(msg);
					}
				} else if (item.getItemType() == MyItemType.PRODUCT) {
					try {
						MyCatalogUtil.openProduct(item, ((MainActivity)getContext()).uiHandler);
					} catch(SQLException e) {
						
					}
				} else if (item.getItemType() == MyItemType.CATALOG) {
					StoreCatalog storeCatalog = MyCatalogUtil.getStoreCatalog(item);
					if (storeCatalog != null) {
						MainActivity.UIHandler uiHandler = ((MainActivity)getContext()).uiHandler;
						Message msg = uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, new MainActivity.DataWrapper(MainActivity.STORE_CATALOG_VIEW, storeCatalog));
						// Dropping pending SELECT_VIEW_BY_ID_CMD messages first means rapid taps produce
						// only one delayed open.
						uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
						uiHandler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
					}
				}		
			}
		}
	}

}
