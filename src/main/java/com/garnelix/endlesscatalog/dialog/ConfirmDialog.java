/*
 * Asks the user to confirm deleting an item. On OK it sends the configured event code with the
 * attached data object to the handler and dismisses; cancel only dismisses. The message is the
 * delete_text format filled with the item name first and the item kind second. The kind is the
 * saved-items string when the data is a MySavedItem and the recent-items string otherwise. The
 * text view is found in onCreate, so setName, setItemKind and setData must be called after the
 * dialog has been created.
 */
package com.garnelix.endlesscatalog.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.utils.Utils;

public class ConfirmDialog extends AlertDialog implements View.OnClickListener {

    public static final int ON_DELETE_CONFIRMED = 9845500;

    private String itemName = "";
    private String itemKind = "";

    private TextView text;

    /**
     * Defaults to ON_DELETE_CONFIRMED; setEvent lets the same dialog report a different code.
     */
    private int event = ON_DELETE_CONFIRMED;

    private Handler handler;

    private String formatStr;

    private Object data;

    public ConfirmDialog(Context context) {
        super(context);
        formatStr = context.getResources().getString(R.string.delete_text);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    /**
     * Setting data also rewrites the text; null data is not a MySavedItem and so gets the
     * recent-items kind.
     */
    public void setData(Object data) {
        this.data = data;
        if(data instanceof MySavedItem){
            setItemKind(getContext().getResources().getString(R.string.saved_items));
        }else {
            setItemKind(getContext().getResources().getString(R.string.recent_items));
        }
    }

    public void setName(String name) {
        this.itemName = name;
        // Both setters reformat with the current name and kind, so setting name then kind or kind
        // then name ends with the same text.
        text.setText(String.format(formatStr, itemName, itemKind));
    }

    public void setItemKind(String itemKind) {
        this.itemKind = itemKind;
        text.setText(String.format(formatStr, itemName, itemKind));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirm_dialog);

        setCancelable(true);
        // The back key can close the dialog but an outside touch cannot.
        setCanceledOnTouchOutside(false);

        text = (TextView) findViewById(R.id.text);

        Utils.expandTouchArea(findViewById(R.id.btn_ok));
        Utils.expandTouchArea(findViewById(R.id.btn_cancel));

        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // With no handler, OK only dismisses and nothing is sent.
                if (handler != null) {
                    // The data object travels as the message's obj, and arg1 and arg2 stay 0.
                    Message d = handler.obtainMessage(event, data);
                    d.sendToTarget();
                }
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
}
