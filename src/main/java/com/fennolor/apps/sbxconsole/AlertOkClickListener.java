/*
 * OK-button handler for AlertDialogRunnable that does nothing itself; the dialog still closes on
 * the click through standard AlertDialog behavior.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class AlertOkClickListener implements DialogInterface.OnClickListener {
    final AlertDialogRunnable parent;

    AlertOkClickListener(AlertDialogRunnable alertdialogrunnable) {
        parent = alertdialogrunnable;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
    }

}
