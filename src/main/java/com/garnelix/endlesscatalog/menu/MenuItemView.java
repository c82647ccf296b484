/*
 * One menu row bound to an OntologyNode. It inflates the shared row layout into itself, shows the
 * node name (blank when null) and shows a right arrow only for nodes not marked empty. It also
 * keeps a checked flag with a matching checkmark image for section picking in MenuSystem.
 */
package com.garnelix.endlesscatalog.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.OntologyNode;

public class MenuItemView extends RelativeLayout { 
	private TextView titleText;
	private ImageView hasChildImage;
	private ImageView isCheckedImage;
	private OntologyNode node;
	private boolean isChecked = false;
	private Context context;

	
	public MenuItemView(final Context context, final OntologyNode node) {
		super(context);
		this.context = context;
		this.node = node;
		init();
		
		// The view id equals the node id, which MenuSystem.setMenu uses to find the submenu for
		// this row.
		setId(node.getId());

		final String title = node.getName();
		if (title == null) {
			titleText.setText("");
		} else {
			titleText.setText(title);
		}
		
		boolean isEmpty = node.getEmpty();
		
		if (!isEmpty) {
			hasChildImage.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.menu_arrow_right));
		} else {
			hasChildImage.setVisibility(GONE);
		}
	}

	private void init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.menu_list_item_view, this, true);

		titleText = (TextView) findViewById(R.id.title);
		hasChildImage = (ImageView) findViewById(R.id.hasChildImageView);
		isCheckedImage = (ImageView) findViewById(R.id.isChecked);
	}
	
	public void onShow() {
		// pass
	}

	public void onHide() {
		// pass
	}
	
	public String getTitle() {
		return titleText.getText().toString();
	}
	
	public void setTitle(String titleStr) {
		titleText.setText(titleStr);
	}
	
	/**
	 * The flag and the checkmark visibility always change together, so isChecked matches what is
	 * shown.
	 */
	public void toggleCheckStatus() {
		if (isChecked) {
			isChecked = false;
			isCheckedImage.setVisibility(ImageView.GONE);
		} else {
			isChecked = true;
			isCheckedImage.setVisibility(ImageView.VISIBLE);
		}
	}
	
	public boolean isChecked() {
		return isChecked;
	}
	
	public OntologyNode getOntologyNode() {
		return node;
	}
	
	/**
	 * Same rule as the arrow: true exactly when the node is not marked empty.
	 */
	public boolean hasChilds() {
		return (!node.getEmpty());
	}
}
