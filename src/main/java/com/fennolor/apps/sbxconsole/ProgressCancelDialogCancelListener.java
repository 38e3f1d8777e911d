/*
 * Cancel listener for the transfer dialog built by FirmwareProgressRunnable. Cancelling that
 * dialog stops the upgrade through FirmwareManager.cancelUpgrade, then dismisses and clears
 * progressDialog, reaching the activity through the runnable's callback owner.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ProgressCancelDialogCancelListener implements DialogInterface.OnCancelListener {
    final FirmwareProgressRunnable task;

    ProgressCancelDialogCancelListener(FirmwareProgressRunnable owner) {
        this.task = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        FirmwareManager.cancelUpgrade();
        if (task.owner.activity.progressDialog != null) {
            task.owner.activity.progressDialog.dismiss();
            task.owner.activity.progressDialog = null;
        }
    }
}
