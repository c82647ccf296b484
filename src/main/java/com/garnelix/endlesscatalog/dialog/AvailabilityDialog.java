/*
 * Shows nearby stores that carry a product, found through a RetailigenceTask that searches by
 * product title within range 100. On each show it searches with the saved zip code, else with the
 * latest device location, else it shows a panel where the user can type a location or ask for GPS.
 * A typed location is saved to Settings as the zip. A GPS request registers this dialog as a
 * location listener, whose callbacks either start the search or show a panel that leads to the
 * system location settings. Only the latest task is kept, and onStop cancels it and unregisters
 * the listener.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.Store;
import com.garnelix.endlesscatalog.service.retailigence.RetailigenceRequest;
import com.garnelix.endlesscatalog.service.retailigence.RetailigenceResponce;
import com.garnelix.endlesscatalog.tasks.RetailigenceTask;
import com.garnelix.endlesscatalog.utils.CurrentLocationManager;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;

public class AvailabilityDialog extends Dialog implements View.OnClickListener, CurrentLocationManager.CurrentLocationListener {

    /**
     * Typed as MainActivity rather than plain Context because the dialog needs its location
     * manager and retailigence service.
     */
    private final MainActivity context;
    /**
     * With product null, onStart only hides the panels and starts no search; createRequest reads
     * it, so any search needs it set.
     */
    private Product product;

    private ListView list;

    private View progressPanel;
    private TextView progressMessageView;
    /**
     * Both strings are resolved once in the constructor: searchingMessage shows during a store
     * search and lookupMessage while waiting for GPS.
     */
    private String searchingMessage;
    private String lookupMessage;

    private EditText locationEdit;
    private View noLocationPanel;

    private View noLocationProviderPanel;
    /**
     * Latest search task, replaced by each search and set to null in onStop.
     */
    private RetailigenceTask task;
    private View view;

    public AvailabilityDialog(MainActivity context) {
        super(context, R.style.NoTitleDialog);
        this.context = context;
        Resources res = context.getResources();
        this.searchingMessage = res.getString(R.string.searching);
        this.lookupMessage = res.getString(R.string.lookup_location);
        // The back key and an outside touch both close the dialog, which leads to onStop
        // cancelling any running search.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = getLayoutInflater().inflate(R.layout.dialog_availability, null);
        setContentView(view);
        final Button closeBtn = (Button) findViewById(R.id.close_btn);
        Utils.expandTouchArea(closeBtn);
        closeBtn.setOnClickListener(this);

        list = (ListView) findViewById(R.id.list);
        progressPanel = findViewById(R.id.progressPanel);
        progressMessageView = (TextView) progressPanel.findViewById(R.id.progressMessage);
        ImageView progress = (ImageView) progressPanel.findViewById(R.id.progress);
        progress.setImageDrawable(new ProgressDrawable(getContext()));

        noLocationPanel = findViewById(R.id.no_location_panel);

        final Button searchByLocationBtn = (Button) noLocationPanel.findViewById(R.id.search_btn);
        searchByLocationBtn.setOnClickListener(this);
        locationEdit = (EditText) noLocationPanel.findViewById(R.id.location_edit);
        locationEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search button is enabled only while the field holds a non-blank character;
                // for example, three spaces keep it disabled.
                searchByLocationBtn.setEnabled(locationEdit.getText().toString().trim().length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        final Button useGpsBtn = (Button) noLocationPanel.findViewById(R.id.use_gps_btn);
        useGpsBtn.setOnClickListener(this);

        noLocationProviderPanel = findViewById(R.id.no_location_provider_panel);
        Button configureGpsBtn = (Button) noLocationProviderPanel.findViewById(R.id.configure_gps_btn);
        configureGpsBtn.setOnClickListener(this);
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Runs on every show. It hides the previous result list, empty message and no-provider panel
     * first, then searches again. A stored zip takes priority over the device location.
     */
    @Override
    protected void onStart() {

        list.setVisibility(View.GONE);
        findViewById(R.id.emptyMessage).setVisibility(View.GONE);
        noLocationProviderPanel.setVisibility(View.GONE);

        if (product != null) {
            String zipCode = Settings.INSTANCE.getLocationZip();
            if(StringUtils.isNotEmpty(zipCode)) {
                searchByZipCode(zipCode);
            } else {
                Location location = context.getLocationManager().getLatestLocation();
                if (location != null) {
                    searchByLocation(location);
                } else {
                    // No stored zip and no known location, so the user is asked instead of a
                    // search starting.
                    showNoLocationPanel();
                }
            }
        }
        super.onStart();
    }

    private void searchByLocation(Location location) {
        RetailigenceRequest request = createRequest();
        request.setLatitude(location.getLatitude());
        request.setLongitude(location.getLongitude());
        startSearch(request);
    }

    private void searchByZipCode(String zipCode) {
        RetailigenceRequest request = createRequest();
        request.setZip(zipCode);
        startSearch(request);
    }


    /**
     * Every request shares these values: the product title as keyword, range 100 and expandresults
     * false. Callers then add either a zip or coordinates.
     */
    private RetailigenceRequest createRequest() {
        RetailigenceRequest request = new RetailigenceRequest();
        request.setExpandresults(false);
        request.setKeyword(product.getTitle());
        request.setRange(100);
        return request;
    }

    private void showProgress(String message) {
        progressMessageView.setText(message);
        progressPanel.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // Cleared on hide so the next showProgress always starts from its own message.
        progressMessageView.setText("");
        progressPanel.setVisibility(View.GONE);
    }

    /**
     * Cancels the earlier search and replaces task with the new one, so that onStop cancels the
     * current one.
     */
    private void startSearch(RetailigenceRequest request) {
        showProgress(searchingMessage);
        if (task != null) {
            task.cancel(true);
        }
        // The anonymous subclass sends the finished result back into this dialog through
        // processData.
        task = new RetailigenceTask(context.getRetailigenceService()) {
            @Override
            protected void onPostExecute(RetailigenceResponce result) {
                processData(result);
            }
        };
        task.execute(request);
    }

    private void processData(RetailigenceResponce result) {
        hideProgress();
        // Zero stores shows the empty message; the list's visibility is not changed in this
        // branch.
        if (result.getStores().size() == 0) {
            findViewById(R.id.emptyMessage).setVisibility(View.VISIBLE);
        } else {
            // Resource id 0 is passed because getView below inflates rows itself and never uses
            // the adapter's default layout.
            ArrayAdapter<Store> adapter = new ArrayAdapter<Store>(getContext(), 0, result.getStores()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View rowView = convertView;
                    ListItemHolder holder;
                    // New rows get a holder stored as the view tag, and recycled rows reuse it, so
                    // each row view looks up its child views only once.
                    if (rowView == null) {
                        rowView = getLayoutInflater().inflate(R.layout.dialog_availability_list_item, null);
                        holder = new ListItemHolder();
                        holder.storeNameView = (TextView) rowView.findViewById(R.id.store_name);
                        holder.addressView = (TextView) rowView.findViewById(R.id.store_address);
                        holder.phoneView = (TextView) rowView.findViewById(R.id.store_phone);
                        rowView.setTag(holder);
                    } else {
                        holder = (ListItemHolder) rowView.getTag();
                    }
                    if (holder != null) {
                        Store store = getItem(position);
                        holder.storeNameView.setText(store.sitename);
                        // Non-empty parts are joined with single spaces in the order address,
                        // city, state, zip, country; for example, parts "A", empty, "B" give "A
                        // B".
                        StringBuilder address = new StringBuilder();
                        addToAddressBuilder(address, store.address);
                        addToAddressBuilder(address, store.city);
                        addToAddressBuilder(address, store.state);
                        addToAddressBuilder(address, store.zip);
                        addToAddressBuilder(address, store.country);
                        holder.addressView.setText(address.toString());
                        // The phone value is passed as the format argument of the
                        // availability_dialog_tel string.
                        holder.phoneView.setText(getContext().getResources().getString(R.string.availability_dialog_tel, store.phone));
                    }
                    return rowView;
                }
            };
            list.setAdapter(adapter);
            list.setVisibility(View.VISIBLE);
            findViewById(R.id.emptyMessage).setVisibility(View.GONE);
        }
    }

    private void addToAddressBuilder(StringBuilder address, String part) {
        // Skips empty parts and adds a space only when text is already there, so the result has no
        // leading or doubled spaces.
        if (StringUtils.isNotEmpty(part)) {
            if (address.length() > 0) {
                address.append(" ");
            }
            address.append(part);
        }
    }

    @Override
    protected void onStop() {
        // Removing the listener as well as cancelling the task stops later location fixes from
        // starting searches while the dialog is not shown.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        context.getLocationManager().removeCurrentLocationListener(this);
        super.onStop();
    }

    private class ListItemHolder {
        TextView storeNameView;
        TextView addressView;
        TextView phoneView;
    }

    /**
     * Hides the manual-entry panel, shows the lookup message and waits for onLocationChanged or
     * onNoLocationProvider to end the wait.
     */
    private void startGps() {
        hideNoLocationPanel();
        showProgress(lookupMessage);
        CurrentLocationManager locationManager = context.getLocationManager();
        locationManager.addCurrentLocationListener(this);
        locationManager.start();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                dismiss();
                break;
            case R.id.search_btn:
                hideNoLocationPanel();
                // The trimmed text is stored as the zip and saved before searching, so the next
                // onStart searches it directly without showing this panel.
                String locationString = locationEdit.getText().toString().trim();
                if (StringUtils.isNotEmpty(locationString)) {
                    Settings settings = Settings.INSTANCE;
                    settings.setLocationZip(locationString);
                    settings.saveSettings();
                    searchByZipCode(settings.getLocationZip());
                }
                break;
            case R.id.use_gps_btn:
                // A known location is used at once; GPS is started only when there is none.
                Location location = context.getLocationManager().getLatestLocation();
                if (location != null) {
                    searchByLocation(location);
                } else {
                    startGps();
                }
                break;
            case R.id.configure_gps_btn:
                dismiss();
                // Dismissing first runs onStop, then the system location settings screen opens.
                context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                break;
        }
    }


    public void onLocationChanged(Location currentLocation) {
        // Each location update starts a new search, and startSearch cancels the one before it.
        searchByLocation(currentLocation);
    }

    public void onNoLocationProvider() {
        showNoLocationProviderPanel();
    }

    private void showNoLocationProviderPanel() {
        hideProgress();
        noLocationProviderPanel.setVisibility(View.VISIBLE);
    }

    private void showNoLocationPanel() {
        hideProgress();
        noLocationPanel.setVisibility(View.VISIBLE);
    }

    private void hideNoLocationPanel() {
        noLocationPanel.setVisibility(View.GONE);
    }
}
