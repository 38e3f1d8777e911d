/*
 * Callback for a contextual action mode started from a MainFragment: creation and preparation
 * always succeed, item clicks are logged and left unhandled, and ending the mode hands control
 * back to the owner.
 */
package com.fennolor.apps.sbxconsole;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ActionModeCallback implements ActionMode.Callback {
    MainFragment owner;

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onActionItemClicked]");

        if (item != null) {
            item.getItemId();
        }

        return false;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        // owner is read without a null check, so it must be set before the action mode ends.
        owner.dismissActionMode();
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }


}
