/*
 * OK-button listener for dialogs from AlertDialogRunnable2; onClick is empty, so pressing the
 * button only closes the dialog.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class AlertDialogDismissListener implements DialogInterface.OnClickListener {
        final AlertDialogRunnable2 owner;

        AlertDialogDismissListener(AlertDialogRunnable2 owner) {
            this.owner = owner;
        }

        public void onClick(DialogInterface dialog, int which) {

        }
    }
