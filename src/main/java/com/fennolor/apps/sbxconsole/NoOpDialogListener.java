/*
 * Dialog button handler that performs no action.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final ConsoleActivity activity;

    NoOpDialogListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    /**
     * The AlertDialog still dismisses itself after the button press, so this button only closes
     * the dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        // NOP
    }
}
