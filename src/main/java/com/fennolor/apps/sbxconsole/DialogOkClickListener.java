/*
 * OK-button handler for dialogs built by TitleDialogRunnable; it does no work of its own.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class DialogOkClickListener implements DialogInterface.OnClickListener {
    final TitleDialogRunnable parent;

    DialogOkClickListener(TitleDialogRunnable parent) {
        this.parent = parent;
    }

    /**
     * Empty on purpose: AlertDialog closes itself after the click.
     */
    public void onClick(DialogInterface dialog, int which) {
    }
}
