/*
 * Shows a single-choice popup of three root sort orders anchored to a view, with the order saved
 * in Settings checked when the content is built. A tap compares the picked order with the saved
 * one. On a difference it zeroes the last root page position, saves settings, stores the new order
 * and posts REFRESH_HOLDER_CMD to the handler. The popup closes after every tap.
 */
package com.garnelix.endlesscatalog.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.SortType;
import com.garnelix.endlesscatalog.widgets.BetterPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup listing the root sort orders; picking a different order than the saved one resets the page
 * position and posts REFRESH_HOLDER_CMD to uiHandler.
 */
public class SortDialog extends BetterPopupWindow implements AdapterView.OnItemClickListener {
    /**
     * Receives REFRESH_HOLDER_CMD after a real change of sort order.
     */
    private Handler uiHandler;
    private ListView list;

    public SortDialog(View anchor, Context context, Handler uiHandler) {
        super(anchor);
        this.uiHandler = uiHandler;
    }

    @Override
	protected void onCreate()
    {
        super.onCreate();
        ViewGroup rootView =
                (ViewGroup) ((LayoutInflater) anchor.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.popup_sort, null);

        list = (ListView) rootView.findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(this);
        List<SortType> data = new ArrayList<SortType>();
        data.add(SortType.CATEGORY);
        data.add(SortType.LATEST);
        data.add(SortType.ALPHA);
        // Rows show each SortType through the adapter in insertion order, so positions 0, 1 and 2
        // are CATEGORY, LATEST and ALPHA.
        ArrayAdapter<SortType> adapter = new ArrayAdapter<SortType>(anchor.getContext(), R.layout.simple_list_item_multiple_choice2, data);
        list.setAdapter(adapter);
        SortType selectedSortType = Settings.INSTANCE.getRootSortType();
        // getPosition matches with equals against the three entries; a saved order that is none of
        // them yields -1.
        list.setItemChecked(adapter.getPosition(selectedSortType), true);
        setContentView(rootView);
    }


    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        SortType selectedSortType = (SortType) adapter.getItemAtPosition(position);
        SortType oldSortType = Settings.INSTANCE.getRootSortType();

        // Tapping the order that is already saved changes no setting and only closes the popup.
        if (!selectedSortType.equals(oldSortType)) {
            // The stored page position belonged to the old ordering, so the reordered root list is
            // started from position 0.
            Settings.INSTANCE.setLastRootPagePosition(0);
            Settings.INSTANCE.saveSettings();
            Settings.INSTANCE.setRootSortType(selectedSortType);
            // The message is posted rather than handled inline, so the handler's thread redraws
            // after this click returns.
            uiHandler.obtainMessage(MainActivity.REFRESH_HOLDER_CMD).sendToTarget();
        }
        dismiss();
    }
}
