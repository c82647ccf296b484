/*
 * Reuses the ontology search dialog as a picker for adding sections: the menu is put in
 * add-sections mode, and a search only hides the keyboard. Each checked or unchecked menu item
 * updates a count, and while the count is above zero the cancel button reads as done. Pressing it
 * then sends the menu's items for saving to the UI handler with ADD_ONTOLOGY_MYSAVED_CMD, and
 * queues a reset that unchecks everything, zeroes the count and restores the cancel label.
 */
package com.garnelix.endlesscatalog.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.menu.MenuItemView;
import com.garnelix.endlesscatalog.menu.MenuView;
import com.garnelix.endlesscatalog.model.OntologyNode;

public class AddSectionsDialog extends SearchByOntologyDialog {

    private static final int RESET_SELECTED_DATA = 123002;
    /**
     * Running count of checked items, changed by the item click callback and zeroed by the reset
     * message.
     */
    private int numberOfCheckedItems = 0;

    public AddSectionsDialog(Context context, Handler uiHandler) {
        super(context, uiHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuSystem.setAddSections(true);
        ((TextView) findViewById(R.id.title)).setText(R.string.add_a_section);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what){
            case RESET_SELECTED_DATA:
                // Posted through the command handler rather than done inline, so the reset runs
                // later on the handler's thread, after the current click, including super.onClick,
                // has finished.
                menuSystem.uncheckCheckedItems();
                numberOfCheckedItems = 0;
                cancelBtn.setText(R.string.cancel_btn);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_btn:
                if(numberOfCheckedItems > 0){
                    uiHandler.obtainMessage(MainActivity.ADD_ONTOLOGY_MYSAVED_CMD, 0, 0, menuSystem.getItemsForSave()).sendToTarget();
                    commandHandler.obtainMessage(RESET_SELECTED_DATA).sendToTarget();
                }
                break;
        }
        // Runs for every click, also after the items were sent.
        super.onClick(v);
    }

    @Override
    public void processOnOptionListItemClick(MenuView menu, MenuItemView item) {
        if(item != null){
            if(item.isChecked()){
                numberOfCheckedItems++;
            }else{
                numberOfCheckedItems--;
            }
            // Example: checking two items and unchecking one moves the count 1, 2, 1 and the label
            // stays done; unchecking the last brings it to 0 and back to cancel.
            if(numberOfCheckedItems > 0) {
                cancelBtn.setText(R.string.done_btn);
            }else{
                cancelBtn.setText(R.string.cancel_btn);
            }
        }
    }

    @Override
    protected void launchSearch(final OntologyNode ontologyNode) {
        // Replaces the search with only hiding the soft keyboard, so no search runs in this
        // dialog.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }
}
