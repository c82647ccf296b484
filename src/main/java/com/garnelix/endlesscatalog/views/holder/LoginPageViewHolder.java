/*
 * Builds the sign-in interstitial. initializeView, called by the base constructor, inflates the
 * layout and wires four buttons to onClick. It also starts a task that reads the root node from
 * the database and hands it to dataHandler, which swaps the spinner for the list. onShow logs
 * device and app analytics, stamps the time, and sets the button text and enabled state from the
 * login flag.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.analitics.GAHelper;
import com.garnelix.endlesscatalog.model.RootNode;
import com.garnelix.endlesscatalog.tasks.DefaultTask;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.ProgressDrawable;

public class LoginPageViewHolder extends DefaultViewHolder implements View.OnClickListener {
    private final static String LOG_TAG = LoginPageViewHolder.class.getSimpleName();
    private Button fbSighInBtn, theFindSignInBtn, theFindRegBtn, continueBtn;
    private ImageView progress;
    private ListView list;

    @Override
    public void onShow() {
        super.onShow();
        Analitics.getInstance()
                .trackPage("virt_settings", "interstitial");
        // Manufacturer and model, joined by a space, form the system_name event value.
        String systemName = Build.MANUFACTURER + " " + Build.MODEL;
        String systemVersion = Build.VERSION.RELEASE;
        String model = Build.PRODUCT;
        Analitics.getInstance().trackEvent("device", "system_name", systemName);
        Analitics.getInstance().trackEvent("device", "system_version", systemVersion);
        Analitics.getInstance().trackEvent("device", "model", model);

        // A failed package lookup skips both the appid and version events, because both are logged
        // only after getPackageInfo returns.
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            Analitics.getInstance().trackEvent("software", "appid",
                    ctx.getApplicationInfo().className);
            Analitics.getInstance().trackEvent("software", "version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        curTime.setText(Utils.formatSimpleDatetime(System.currentTimeMillis()));

        // Logged-in users see the plain continue label, and the two sign-in buttons and the
        // register button are disabled. Guests see the guest label, and those buttons are enabled.
        if (Settings.INSTANCE.isLoggedIn()) {
            continueBtn.setText(R.string.continue_btn);
        } else {
            continueBtn.setText(R.string.contigue_guest_btn);
        }

        fbSighInBtn.setEnabled(!Settings.INSTANCE.isLoggedIn());
        theFindSignInBtn.setEnabled(!Settings.INSTANCE.isLoggedIn());
        theFindRegBtn.setEnabled(!Settings.INSTANCE.isLoggedIn());

    }

    /**
     * Has no initializer, so the view assigned by initializeView during the base constructor is
     * kept.
     */
    private TextView curTime;

    public LoginPageViewHolder(Handler handler, Activity ctx) {
        super(handler, ctx);
    }

    @Override
    public View initializeView() {
        // Handler() binds to the Looper of the thread running the constructor. The list and
        // spinner updates therefore run on that thread, whichever thread performTask uses.
        final Handler dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                processData((RootNode) msg.obj);
                progress.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };
        View view = LayoutInflater.from(ctx).inflate(R.layout.login_page, null);
        list = (ListView) view.findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        DefaultTask loadtTask = new DefaultTask() {
            @Override
            protected void performTask() throws Exception {
                // The root node travels as msg.obj. handleMessage ignores the what value and
                // treats every message it receives as a RootNode.
                dataHandler.obtainMessage(0, MainApp.dbHelper.getRootNode()).sendToTarget();
            }
        };
        loadtTask.execute();

        fbSighInBtn = (Button) view.findViewById(R.id.login_fb_btn);
        Utils.expandTouchArea(fbSighInBtn);
        fbSighInBtn.setOnClickListener(this);

        theFindSignInBtn = (Button) view.findViewById(R.id.login_thefind_btn);
        Utils.expandTouchArea(theFindSignInBtn);
        theFindSignInBtn.setOnClickListener(this);

        theFindRegBtn = (Button) view.findViewById(R.id.register_thefind_btn);
        Utils.expandTouchArea(theFindRegBtn);
        theFindRegBtn.setOnClickListener(this);

        continueBtn = (Button) view.findViewById(R.id.contigue_guest_btn);
        Utils.expandTouchArea(continueBtn);
        continueBtn.setOnClickListener(this);

        progress = (ImageView) view.findViewById(R.id.listProgress);
        progress.setImageDrawable(new ProgressDrawable(ctx));
        // Stays visible until dataHandler receives the root node.
        progress.setVisibility(View.VISIBLE);
        curTime = (TextView) view.findViewById(R.id.login_page_cur_time);
        return view;
    }

    @Override
    public int getViewId() {
        return MainActivity.LOGIN_PAGE_VIEW;
    }

    @Override
    public boolean onBack() {
        // updateState runs, then the configured flag is set and saved before returning the base
        // result, false.
        updateState();
        Settings.INSTANCE.setConfigured(true);
        Settings.INSTANCE.saveSettings();
        return super.onBack();
    }

    private void processData(RootNode rootNode) {
    }

    private void updateState() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_fb_btn:
                if (handler != null) {
                    // Nothing is sent without a handler.
                    handler.obtainMessage(MainActivity.SHOW_FACEBOOK_LOGIN_CMD).sendToTarget();
                }
                break;
            case R.id.login_thefind_btn:
                ((MainActivity) ctx).dialogProvider.getTheFindLoginDlg(ctx).show();
                break;
            case R.id.register_thefind_btn:
                ((MainActivity) ctx).dialogProvider.getTheFindRegisterDlg(ctx).show();
                break;
            // onBack runs first so the configured flag is saved before leaving. The message opening
            // ROOT_PAGE_VIEW uses the same 100 ms debounce as CoverPageViewHolder.openCatalog.
            case R.id.contigue_guest_btn:
                if (handler != null) {
                    Analitics.getInstance()
                            .trackEvent("guest", "", "interstitial");
                    GAHelper.trackSelectedCategories();
                    onBack();
                    Message msg = handler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, MainActivity.ROOT_PAGE_VIEW);
                    handler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
                    handler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
                }
                break;
        }
    }

}
