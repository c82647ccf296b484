/*
 * Base class for catalog page items. Each inflates a layout with an image and three caption panels
 * (left, right and bottom) and shows one of them. The panel is picked during layout from the
 * measured shape: a tall or square item uses the bottom panel, and a wide item uses left or right
 * depending on whether its position is even or odd. onMeasure stores the latest measure specs so
 * that onLayout can measure again after a panel is shown. Values given to the setters are written
 * into the chosen panel by updateLabel, and subclasses load the picture through loadImage.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

public abstract class AbstractPageItemView<T> extends TemplateItemView<T> {
	/**
	 * The latest specs from onMeasure, used to measure again in onLayout after a panel's
	 * visibility changes.
	 */
	private int widthMeasureSpec;
	private int heightMeasureSpec;
	
	protected View view;

	protected ViewGroup leftPanelView;
	protected ViewGroup rightPanelView;
	protected ViewGroup bottomPanelView;
	/**
	 * Null until onLayout picks a panel. updateLabel dereferences it, so it must not run before
	 * that first pick.
	 */
	private View currentPanel;

	protected ImageView image;
	private TextView leftItemTitleText;
	private TextView rightItemTitleText;
	private TextView bottomItemTitleText;
	private TextView leftItemSubTitleText;
	private TextView rightItemSubTitleText;
	private TextView bottomItemSubTitleText;

	protected ImageLoader imageLoader;
	private String labelString;
	private String subLabelString;
	private String bgColor;

	public AbstractPageItemView(Context ctx) {
		super(ctx);
	}

	protected abstract void loadImage();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.widthMeasureSpec = widthMeasureSpec;
		this.heightMeasureSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Fills the first visible panel, checked in the order bottom, left, right. The sub-label is
	 * hidden when its string is null. The background is replaced only when a colour has been set.
	 */
	protected void updateLabel() {
		TextView label = null;
		TextView subLabel = null;

		if (bottomPanelView.getVisibility() == View.VISIBLE) {
			label = bottomItemTitleText;
			subLabel = bottomItemSubTitleText;
		} else if (leftPanelView.getVisibility() == View.VISIBLE) {
			label = leftItemTitleText;
			subLabel = leftItemSubTitleText;
		} else if (rightPanelView.getVisibility() == View.VISIBLE) {
			label = rightItemTitleText;
			subLabel = rightItemSubTitleText;
		}

		if (label != null) {
			label.setText(labelString);
		}

		if (subLabel != null){
			subLabel.setText(subLabelString);
			subLabel.setVisibility(subLabelString == null ? View.GONE : View.VISIBLE);
		}

		if (bgColor != null) {
			Utils.createAlphaBG(currentPanel, bgColor);
		}

		currentPanel.invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs only while all three panels are hidden, so a panel is picked once and later layouts
		// skip this block.
		if (bottomPanelView.getVisibility() != View.VISIBLE &&
			  leftPanelView.getVisibility() != View.VISIBLE &&
			  rightPanelView.getVisibility() != View.VISIBLE) {
			int height = getMeasuredHeight();
			int width = getMeasuredWidth();

			if (height >= width) {
				currentPanel = bottomPanelView;
			} else {
				// e.g. position 4 uses the left panel and position 5 the right.
				if (getItemPosition() % 2 == 0) {
					currentPanel = leftPanelView;
				} else {
					currentPanel = rightPanelView;
				}
			}

			currentPanel.setVisibility(View.VISIBLE);
			updateLabel();
			// The panel that was just shown changes the children's sizes, so the stored specs are
			// used to measure again before the layout pass goes on.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Called only after a panel has been picked and filled.
			loadImage();
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void init() {
		// Inflates once per view. The lookups below depend on the ids in page_item.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.page_item, this, true);

			leftPanelView = (ViewGroup) view.findViewById(R.id.left_panel);
			leftItemTitleText = (TextView) leftPanelView.findViewById(R.id.left_item_title);
			leftItemSubTitleText = (TextView) leftPanelView.findViewById(R.id.left_item_sub_title);

			rightPanelView = (ViewGroup) view.findViewById(R.id.right_panel);
			rightItemTitleText = (TextView) rightPanelView.findViewById(R.id.right_item_title);
			rightItemSubTitleText = (TextView) rightPanelView.findViewById(R.id.right_item_sub_title);

			bottomPanelView = (ViewGroup) view.findViewById(R.id.bottom_panel);
			bottomItemTitleText = (TextView) bottomPanelView.findViewById(R.id.bottom_item_title);
			bottomItemSubTitleText = (TextView) bottomPanelView.findViewById(R.id.bottom_item_sub_title);

			image = (ImageView) view.findViewById(R.id.image);

			imageLoader = new ImageLoader(getContext(), image, true);
			imageLoader.setScaleMaxSide(true);
		}
	}

	@Override
	public void reset() {
	}

	/**
	 * These setters only store the value; it appears at the next updateLabel.
	 */
	public void setLabelString(String labelString) {
		this.labelString = labelString;
	}

	public void setSubLabelString(String subLabelString) {
		this.subLabelString = subLabelString;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
}
