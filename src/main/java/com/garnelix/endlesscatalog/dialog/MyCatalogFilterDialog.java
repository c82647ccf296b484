/*
 * Shows a popup list with one checkbox for each kind of saved item (catalogs, pages, products) and
 * stores which kinds should be shown. Each time the popup is shown, a MyCatalogFilterDataSupplier
 * reloads the stored rows in the background and reports back through dataHandler, and processData
 * then checks the boxes to match. Done writes the state back: if no rows were loaded it inserts
 * new ones, otherwise it updates the loaded rows. When anything changed, REFRESH_MYSAVED_CMD is
 * sent to the main handler. mItems feeds the list, mData holds the database rows, and the two are
 * matched by item type.
 */
package com.garnelix.endlesscatalog.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.db.DataSupplier;
import com.garnelix.endlesscatalog.db.MyCatalogFilterDataSupplier;
import com.garnelix.endlesscatalog.model.MyCatalogFilterItem;
import com.garnelix.endlesscatalog.model.MyItemType;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.BetterPopupWindow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MyCatalogFilterDialog extends BetterPopupWindow {

    private static final String TAG = MyCatalogFilterDialog.class.getSimpleName();

    /**
     * A list entry that pairs an item type with its label; toString supplies the text that
     * ArrayAdapter displays.
     */
    public class MyCatalogDisplayFilterItem {
        public String value;
        public MyItemType type;

        public MyCatalogDisplayFilterItem(MyItemType type, String value) {
            this.type = type;
            this.value = value;
        }

        public MyItemType getItem_type() {
            return type;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Three fixed display rows in CATALOG, CATEGORY, PRODUCT order; list positions index into this
     * list.
     */
    private ArrayList<MyCatalogDisplayFilterItem> mItems = new ArrayList<MyCatalogDisplayFilterItem>();
    /**
     * Database rows matched to display rows by type. It is empty until a load arrives or when
     * nothing is stored yet, and its emptiness selects the insert path in storeData.
     */
    private ArrayList<MyCatalogFilterItem> mData = new ArrayList<MyCatalogFilterItem>();

    /**
     * Main UI handler that receives REFRESH_MYSAVED_CMD.
     */
    private final Handler handler;
    /**
     * Replaced by a new supplier on every onShow; dataHandler reads from whichever supplier is
     * current.
     */
    private MyCatalogFilterDataSupplier dataSupplier;

    /**
     * DATA_LOADED_CMD arrives when the supplier finishes loading. The Handler is bound to the thread
     * that constructs the dialog.
     */
    private Handler dataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // data loaded
                case DataSupplier.DATA_LOADED_CMD: {
                    processData(dataSupplier.getData());
                    break;

                }
            }
        }
    };

    private ListView mList;
    private Button selectAllBtn;
    private Button deselectAllBtn;
    private Button doneBtn;

    public MyCatalogFilterDialog(Context ctx, View anchor, Handler handler) {

        super(anchor);

        this.handler = handler;

        mItems.add(new MyCatalogDisplayFilterItem(MyItemType.CATALOG,  ctx.getResources().getString(R.string.filt_catalogs)));
        mItems.add(new MyCatalogDisplayFilterItem(MyItemType.CATEGORY, ctx.getResources().getString(R.string.filt_pages)));
        mItems.add(new MyCatalogDisplayFilterItem(MyItemType.PRODUCT,  ctx.getResources().getString(R.string.filt_products)));

        ArrayAdapter<MyCatalogDisplayFilterItem> adapter = new ArrayAdapter<MyCatalogDisplayFilterItem>(this.anchor.getContext(), R.layout.simple_list_item_multiple_choice2, mItems);
        // mList is assigned in onCreate, so this line relies on onCreate having run before this
        // point.
        mList.setAdapter(adapter);
    }

    /**
     * Scans the list and counts checked positions; with three rows it returns a value from 0 to 3.
     */
    private int getCheckedItemsCount(){
        int ret = 0;

        for (int i = 0; i < mList.getCount(); i++){
            if (mList.isItemChecked(i))
                ret += 1;
        }

        return ret;
    }

    @Override
    protected void onCreate() {

        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.categories_list_popup, null);

        mList = (ListView) rootView.findViewById(R.id.list);
        // Multiple-choice mode lets each row be toggled on its own, and the ListView keeps the
        // check state itself.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The ListView toggles the clicked row before calling this listener, so the count
                // here already includes the click.
                correctButtonsState();
            }

        });

        selectAllBtn = (Button) rootView.findViewById(R.id.selectAllBtn);
        Utils.expandTouchArea(selectAllBtn);
        selectAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                for (int i = 0; i < mList.getCount(); i++){
                    mList.setItemChecked(i, true);
                }
                correctButtonsState();
            }
        });

        deselectAllBtn = (Button) rootView.findViewById(R.id.deselectAllBtn);
        Utils.expandTouchArea(deselectAllBtn);
        deselectAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < mList.getCount(); i++){
                    mList.setItemChecked(i, false);
                }
                correctButtonsState();
            }
        });

        doneBtn = (Button) rootView.findViewById(R.id.doneBtn);
        Utils.expandTouchArea(doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                storeData();
                dismiss();
            }
        });

        setContentView(rootView);

    }

    /**
     * Example: with 2 of 3 rows checked, all three buttons are enabled. With 3 of 3, Select all is
     * disabled. With 0, Done and Deselect all are disabled, so a filter that hides every kind
     * cannot be saved.
     */
    private void correctButtonsState() {

        int checked = getCheckedItemsCount();
        doneBtn.setEnabled(checked > 0);
        selectAllBtn.setEnabled(checked < mList.getCount());
        deselectAllBtn.setEnabled(checked > 0);
    }

    @Override
    protected void onShow() {

        super.onShow();

        // A fresh supplier and reload on each showing reset the checks to the stored rows,
        // dropping toggles left unsaved in an earlier showing.
        dataSupplier = new MyCatalogFilterDataSupplier(anchor.getContext(), dataHandler);
        dataSupplier.asyncReload();

    }

    /**
     * All rows are checked first, so a type with no stored row counts as shown; then each stored
     * row is applied. Example: stored CATALOG=1 and PRODUCT=0 with no CATEGORY row give catalogs
     * and pages checked, products unchecked, and Select all enabled.
     */
    private void processData(List<MyCatalogFilterItem> data) {

        mData.clear();
        mData.addAll(data);

        for (int i = 0; i < mList.getCount(); i++)
            mList.setItemChecked(i, true);

        for (int i = 0; i < mData.size(); i++) {
            MyCatalogFilterItem item = mData.get(i);
            checkItem(item);
        }

        selectAllBtn.setEnabled(getCheckedItemsCount() < mList.getCount());

    }

    /**
     * Any value above zero counts as checked; each list row whose type matches is set.
     */
    private void checkItem(MyCatalogFilterItem item){

        for (int i=0; i < mList.getCount(); i++) {
            MyCatalogDisplayFilterItem displayItem = (MyCatalogDisplayFilterItem) mList.getItemAtPosition(i);
            if (displayItem.getItem_type() == item.getItemType()){
                mList.setItemChecked(i, item.getItemValue() > 0);
            }
        }
    }

    /**
     * Returns 1 or 0 for storage. The default of 1 applies when no list row has the item's type,
     * so a row without a match stays visible.
     */
    private int getItemChecked(MyCatalogFilterItem item) {
        int ret = 1;

        for (int i=0; i < mList.getCount(); i++) {
            MyCatalogDisplayFilterItem displayItem = (MyCatalogDisplayFilterItem) mList.getItemAtPosition(i);
            if (displayItem.getItem_type() == item.getItemType()) {
                ret = mList.isItemChecked(i) ? 1 : 0;
                break;
            }
        }

        return ret;

    }

    /**
     * With no loaded rows, one row is built per list position for the current uid. changed is set
     * only if a box is unchecked, because a missing row already behaves as checked. With loaded
     * rows, each value is recomputed from its list row. Example: CATALOG=1, CATEGORY=1, PRODUCT=1
     * are loaded and products is unchecked, so PRODUCT becomes 0, changed is true, all three rows
     * are updated and the refresh is sent.
     */
    private void storeData() {

        Dao<MyCatalogFilterItem, Integer> dao = MainApp.dbHelper.getDao(MyCatalogFilterItem.class);
        boolean create = false;
        boolean changed = false;

        if (mData.size() == 0) {
            create = true;
            for (int i = 0; i < mList.getCount(); i++) {
                MyCatalogDisplayFilterItem displayItem = (MyCatalogDisplayFilterItem) mList.getItemAtPosition(i);

                int dbValue = mList.isItemChecked(i) ? 1 : 0 ;
                if (dbValue == 0)
                    changed = true;
                mData.add(new MyCatalogFilterItem(Settings.INSTANCE.getUid(), displayItem.getItem_type(), dbValue));

            }
        } else {
            for (int i = 0; i < mData.size(); i++) {
                MyCatalogFilterItem item = mData.get(i);
                int oldVal = item.getItemValue();
                item.setItemValue(this.getItemChecked(item));
                if (oldVal != item.getItemValue())
                    changed = true;
            }
        }

        for (int i = 0; i < mData.size(); i++) {
            MyCatalogFilterItem item = mData.get(i);
            try {
                // On the insert path rows are saved even when changed is false, so a first Done
                // with every box checked still stores three rows but sends no refresh.
                if (create)
                    MainApp.dbHelper.save(dao, item);
                else if (changed)
                    dao.update(item);
            } catch (SQLException e) {
            }
        }

        // notify that the filter was updated
        if (changed)
            handler.obtainMessage(MainActivity.REFRESH_MYSAVED_CMD).sendToTarget();
    }

}
