/*
 * Wires the buttons and text fields of a toolbar layout to commands posted on a Handler, which the
 * callers shown pass as MainActivity's UI handler. The constructor looks up each control by id,
 * widens its touch area, throws InvalidParameterException when a button is missing, and installs
 * default listeners that post a message code. Home, back and logo taps are posted after 100 ms and
 * cancel any pending message with the same code, so fast repeated taps produce one command.
 * Search, sort, help and add are sent at once. Callers can replace listeners through the setters;
 * for the add button and the title arrow, a null listener also hides the control.
 */
package com.garnelix.endlesscatalog.views;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.utils.Utils;

import java.security.InvalidParameterException;

public class ToolbarHelper {
    /**
     * The default listeners check this for null and do nothing when no handler was given.
     */
    private final Handler handler;
    private View.OnClickListener onClickListenerHome =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler != null) {
                Message msg = handler.obtainMessage(MainActivity.GO_HOME_CMD);
                // Removing any queued GO_HOME_CMD before sending the new one collapses taps within
                // 100 ms into a single navigation.
                handler.removeMessages(MainActivity.GO_HOME_CMD);
                handler.sendMessageDelayed(msg, 100L);
            }
        }
    };
    private View.OnClickListener onClickListenerBack = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (handler != null) {
                Message msg = handler.obtainMessage(MainActivity.GO_BACK_CMD);
                // Same collapsing of quick repeated taps as the home listener, applied to
                // GO_BACK_CMD.
                handler.removeMessages(MainActivity.GO_BACK_CMD);
                handler.sendMessageDelayed(msg, 100L);
            }
        }
    };
    private OnClickListener onClickListenerSearch = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler != null) {
                handler.obtainMessage(MainActivity.SHOW_SEARCH_DIALOG_CMD).sendToTarget();
            }
        }
    };
    private OnClickListener onClickListenerSort = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler != null) {
                // The sort button itself is passed as the message object, so the handler receives
                // the view that was tapped.
                handler.obtainMessage(MainActivity.SHOW_SORT_DIALOG_CMD, sortBtn).sendToTarget();
            }
        }
    };
    private View.OnClickListener onClickListenerHelp =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler != null) {
                handler.obtainMessage(MainActivity.SHOW_HELP_PAGE_CMD).sendToTarget();
            }
        }
    };
    private View.OnClickListener onClickListenerAdd =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler != null) {
                // arg1 and arg2 are 0, and obj is an empty list: a page without its own "+" saves nothing.
                handler.obtainMessage(MainActivity.ADD_ONTOLOGY_MYSAVED_CMD,0,0,java.util.Collections.EMPTY_LIST).sendToTarget();
            }
        }
    };
    /**
     * These control references stay null when the constructor receives a null view.
     */
    private ImageView logoView;
    private TextView titleView;
    private TextView subTitleView;
    private ImageButton helpButton;
    private ImageButton homeBtn;
    private ImageButton addBtn;
    private Button backBtn;
    private ImageButton searchBtn;
    private Button sortBtn;
    private ImageButton dropDownBtn;

    public ToolbarHelper(View view, final Handler handler) {
        this.handler = handler;

        // A null view skips all lookups and leaves every control null. The listener setters and
        // setTitleBackgroundDrawable therefore need a non-null view, while setTitle and
        // setSubTitle check for null themselves.
        if (view != null) {
            titleView = (TextView) view.findViewById(R.id.pageTitle);
            subTitleView = (TextView) view.findViewById(R.id.pageSubTitle);

            logoView = (ImageView) view.findViewById(R.id.logo);
            Utils.expandTouchArea(logoView);
            logoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logo tap goes to the cover, using the same 100 ms collapsing as home and
                    // back.
                    Message msg = handler.obtainMessage(MainActivity.GO_COVER_CMD);
                    handler.removeMessages(MainActivity.GO_COVER_CMD);
                    handler.sendMessageDelayed(msg, 100L);
                }
            });

            sortBtn = (Button) view.findViewById(R.id.sort_button);
            Utils.expandTouchArea(sortBtn);
            if (sortBtn == null)
                throw new InvalidParameterException("The sortBtn_button id has not been found inside current view.");
            // Installing the defaults through the setters keeps the listener fields and the
            // buttons' listeners in step.
            setOnClickListenerSort(onClickListenerSort);

            searchBtn = (ImageButton) view.findViewById(R.id.search_button);
            Utils.expandTouchArea(searchBtn);
            if (searchBtn == null)
                throw new InvalidParameterException("The search_button id has not been found inside current view.");
            setOnClickListenerSearch(onClickListenerSearch);

            helpButton = (ImageButton) view.findViewById(R.id.help_button);
            Utils.expandTouchArea(helpButton);
            if (helpButton == null)
                throw new InvalidParameterException("The help_button id has not been found inside current view.");
            setOnClickListenerHelp(onClickListenerHelp);

            backBtn = (Button) view.findViewById(R.id.back_button);
            Utils.expandTouchArea(backBtn);
            if (backBtn == null)
                throw new InvalidParameterException("The back_button id has not been found inside current view.");
            setOnClickListenerBack(onClickListenerBack);

            homeBtn = (ImageButton) view.findViewById(R.id.home_button);
            if (homeBtn == null)
                throw new InvalidParameterException("The home_button id has not been found inside current view.");
            Utils.expandTouchArea(homeBtn);
            setOnClickListenerHome(onClickListenerHome);

            addBtn = (ImageButton) view.findViewById(R.id.add_btn);
            Utils.expandTouchArea(addBtn);
            if (addBtn == null)
                throw new InvalidParameterException("The add_btn id has not been found inside current view.");
            setOnClickListenerAdd(onClickListenerAdd);

            // The drop-down arrow gets no listener here; its listener and visibility are set only
            // by setOnClickListenerTitle.
            dropDownBtn = (ImageButton) view.findViewById(R.id.arrow_down);
            Utils.expandTouchArea(dropDownBtn);
            if (dropDownBtn == null) {
                throw new InvalidParameterException("The arrow_down id has not been found inside current view.");
            }

        }
    }

    /**
     * The add button is shown only while a listener is set. Passing null hides it with GONE, so it
     * takes no layout space.
     */
    public void setOnClickListenerAdd(OnClickListener onClickListenerAdd) {
        this.onClickListenerAdd = onClickListenerAdd;
        addBtn.setOnClickListener(onClickListenerAdd);
        addBtn.setVisibility(onClickListenerAdd!=null ? View.VISIBLE : View.GONE);
    }

    /**
     * The title text and the drop-down arrow share one listener, so tapping either does the same
     * thing. A null listener hides the arrow, but the title stays visible.
     */
    public void setOnClickListenerTitle(OnClickListener onClickListenerTitle){
        titleView.setOnClickListener(onClickListenerTitle);

        dropDownBtn.setOnClickListener(onClickListenerTitle);
        dropDownBtn.setVisibility(onClickListenerTitle!=null ? View.VISIBLE : View.GONE);
    }

    /**
     * Each of these setters records the listener and attaches it to its button. Unlike the add
     * button, these buttons stay visible when given null.
     */
    public void setOnClickListenerSearch(OnClickListener onClickListenerSearch) {
        this.onClickListenerSearch = onClickListenerSearch;
        searchBtn.setOnClickListener(onClickListenerSearch);
    }

    public void setOnClickListenerSort(OnClickListener onClickListenerSort) {
        this.onClickListenerSort = onClickListenerSort;
        sortBtn.setOnClickListener(onClickListenerSort);
    }

    public void setOnClickListenerHelp(OnClickListener onClickListenerHelp) {
        this.onClickListenerHelp = onClickListenerHelp;
        helpButton.setOnClickListener(onClickListenerHelp);
    }

    public void setOnClickListenerHome(OnClickListener onClickListenerHome) {
        this.onClickListenerHome = onClickListenerHome;
        homeBtn.setOnClickListener(onClickListenerHome);
    }

    public void setOnClickListenerBack(OnClickListener onClickListenerBack) {
        this.onClickListenerBack = onClickListenerBack;
        backBtn.setOnClickListener(onClickListenerBack);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public Button getBackBtn() {
        return backBtn;
    }

    public ImageButton getHomeBtn() {
        return homeBtn;
    }

    public ImageButton getSearchBtn() {
        return searchBtn;
    }

    public Button getSortBtn() {
        return sortBtn;
    }

    public void setTitleBackgroundDrawable(Drawable drawable) {
        titleView.setBackgroundDrawable(drawable);
    }

    public void setSubTitle(String subtitle) {
        if (subTitleView != null) {
            subTitleView.setText(subtitle);
        }
    }

    public ImageView getLogoView() {
        return logoView;
    }
}
