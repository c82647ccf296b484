/*
 * Lets the user pick which categories are shown through a multi-choice popup listing
 * Category.ALL_CATEGORIES. onCreate only wires the views. onShow rebuilds the adapter and checks
 * the rows held in Settings, so each showing starts from the stored selection. Row taps and the
 * select-all and deselect-all buttons only change check marks and call updateUIState, and nothing
 * reaches Settings until Done. Done replaces the stored selection with the checked rows and saves
 * it.
 */
package com.garnelix.endlesscatalog.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.analitics.GAHelper;
import com.garnelix.endlesscatalog.model.Category;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.BetterPopupWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TagsFilterDialog extends BetterPopupWindow implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Its uiHandler is where done() posts the refresh request.
	 */
	private final MainActivity activity;
	private ListView list;
	private Button selectAllBtn;
	private Button deselectAllBtn;
	private Button doneBtn;

	public TagsFilterDialog(View anchor, MainActivity activity) {
		super(anchor);
		this.activity = activity;
	}

	@Override
	protected void onCreate() {
		ViewGroup rootView = (ViewGroup) ((LayoutInflater) anchor.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tags_list_popup,
						null);

		list = (ListView) rootView.findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(this);

		selectAllBtn = (Button) rootView.findViewById(R.id.selectAllBtn);
		Utils.expandTouchArea(selectAllBtn);
		selectAllBtn.setOnClickListener(this);
		deselectAllBtn = (Button) rootView.findViewById(R.id.deselectAllBtn);
		Utils.expandTouchArea(deselectAllBtn);
		deselectAllBtn.setOnClickListener(this);
		doneBtn = (Button) rootView.findViewById(R.id.doneBtn);
		Utils.expandTouchArea(doneBtn);
		doneBtn.setOnClickListener(this);
		setContentView(rootView);
	}

	/**
	 * Done and Deselect All need at least one check, and Select All needs at least one unchecked
	 * row. With 5 rows, 3 checked enables all three, 5 checked disables Select All, and 0 checked
	 * disables Done and Deselect All.
	 */
	private void updateUIState() {
		int checkedItemsCount = getCheckedItemsCount();
		doneBtn.setEnabled(checkedItemsCount > 0);
		selectAllBtn.setEnabled(checkedItemsCount < list.getCount());
		deselectAllBtn.setEnabled(checkedItemsCount > 0);
	}

	/**
	 * Scans the check state of every row, so each tap costs one pass over all categories.
	 */
	private int getCheckedItemsCount() {
		int count = 0;
		for( int i = 0; i < list.getCount(); i++ ) {
			if( list.isItemChecked(i) ) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected void onShow() {
		super.onShow();

		List<Category> categories = Category.ALL_CATEGORIES;
		ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(anchor.getContext(),
				R.layout.simple_list_item_multiple_choice2, categories);
		list.setAdapter(adapter);

		Collection<Category> selectedCategories = Settings.INSTANCE.getSelectedCategories();
		for( int i = 0; i < list.getCount(); i++ ) {
			Category category = (Category) list.getItemAtPosition(i);
			// contains relies on Category equality: a stored category equal to a row's item checks
			// that row, and any other row is explicitly unchecked.
			list.setItemChecked(i, selectedCategories.contains(category));
		}
		updateUIState();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		updateUIState();
	}

	private void selectAll() {
		for( int i = 0; i < list.getCount(); i++ ) {
			list.setItemChecked(i, true);
		}
		updateUIState();
	}

	private void deselectAll() {
		for( int i = 0; i < list.getCount(); i++ ) {
			list.setItemChecked(i, false);
		}
		updateUIState();
	}

	private void done() {
		boolean dataChanged = false;
		Collection<Category> selectedCategories = Settings.INSTANCE.getSelectedCategories();

		// Forward pass: a checked row missing from the stored set marks a change. For example,
		// stored {A,B} and checked {A,C} is flagged at C.
		List<Category> newSelection = new ArrayList<Category>();
		for( int i = 0; i < list.getCount(); i++ ) {
			Category category = (Category) list.getItemAtPosition(i);
			boolean checked = list.isItemChecked(i);
			if( checked ) {
				newSelection.add(category);
				if( !selectedCategories.contains(category) ) {
					dataChanged = true;
				}
			}
		}

		// Reverse pass catches pure removals the forward pass cannot see. For example, stored
		// {A,B} and checked {A} adds nothing new, but B is absent from newSelection. It is skipped
		// once a change is already known.
		if( !dataChanged ) {
			for( Category selectedCategory : selectedCategories ) {
				if( !newSelection.contains(selectedCategory) ) {
					dataChanged = true;
				}
			}
		}

		// newSelection was filled before this clear, so emptying the stored selection does not
		// touch it. The new order follows the list rows.
		Settings.INSTANCE.getSelectedCategories().clear();
		Settings.INSTANCE.getSelectedCategories().addAll(newSelection);
		Settings.INSTANCE.saveSettings();

		// Settings are saved even when unchanged. Only the analytics event and REFRESH_HOLDER_CMD
		// wait for a real change.
		if( dataChanged ) {
			GAHelper.trackSelectedCategories();
			activity.uiHandler.obtainMessage(MainActivity.REFRESH_HOLDER_CMD).sendToTarget();
		}
		dismiss();
	}

	@Override
	public void onClick(View v) {
		// Only the three button ids are handled, and any other view id falls through with no
		// effect.
		switch( v.getId() ) {
		case R.id.deselectAllBtn:
			deselectAll();
			break;
		case R.id.selectAllBtn:
			selectAll();
			break;
		case R.id.doneBtn:
			done();
			break;
		}
	}
}
