/*
 * Dialog button handler whose click does nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final ConsoleActivity activity;

    CancelDialogListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    /**
     * AlertDialog dismisses itself after a button press, so an empty body still closes the dialog.
     */
    public void onClick(DialogInterface dialog, int id) {
        // nop
    }
}
