/*
 * Cancel button of the transfer dialog built by FirmwareProgressRunnable: it stops the upgrade,
 * then dismisses and nulls the activity's progressDialog, reaching the activity through
 * task.owner.activity.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ProgressCancelDialogClickListener implements DialogInterface.OnClickListener {
    final FirmwareProgressRunnable task;

    ProgressCancelDialogClickListener(FirmwareProgressRunnable owner) {
        this.task = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        FirmwareManager.cancelUpgrade();
        if (task.owner.activity.progressDialog != null) {
            task.owner.activity.progressDialog.dismiss();
            task.owner.activity.progressDialog = null;
        }
    }
}
