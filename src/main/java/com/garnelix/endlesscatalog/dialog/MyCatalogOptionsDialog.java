/*
 * A popup that hosts an OptionsMenuSystem inside the ViewAnimator of its inflated layout. The menu
 * system is created once, in the constructor, and preShow resets it so every showing starts from
 * its initial state. initOptions reads rootView, which onCreate assigns, so onCreate must already
 * have run by the time the constructor calls initOptions.
 */
package com.garnelix.endlesscatalog.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.menu.OptionsMenuSystem;
import com.garnelix.endlesscatalog.widgets.BetterPopupWindow;

public class MyCatalogOptionsDialog extends BetterPopupWindow {

    private static final String TAG = MyCatalogOptionsDialog.class.getSimpleName();

    protected OptionsMenuSystem menuSystem;
    private ViewGroup rootView;

    public MyCatalogOptionsDialog(Context ctx, View anchor, Handler handler) {

        super(anchor);

        initOptions();
    }

    private void initOptions() {

        menuSystem = new OptionsMenuSystem(getWindow().getContentView().getContext(), (ViewAnimator) rootView.findViewById(R.id.view_animator) );
    }

    @Override
    protected void preShow() {

        super.preShow();

        menuSystem.reset();
    }

    @Override
    protected void onCreate() {

        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (ViewGroup) inflater.inflate(R.layout.mycatalog_settings_dialog, null);
        setContentView(rootView);

    }

}
