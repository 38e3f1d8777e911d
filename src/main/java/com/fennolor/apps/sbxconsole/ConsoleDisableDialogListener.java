/*
 * Dialog button handler that calls the activity's showSyncDialog with false.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ConsoleDisableDialogListener implements DialogInterface.OnClickListener {
    final ConsoleActivity activity;

    ConsoleDisableDialogListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so every button using this listener makes the same call.
        activity.showSyncDialog(false);
    }
}
