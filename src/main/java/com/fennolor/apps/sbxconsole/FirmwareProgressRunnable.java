/*
 * Applies one firmware-upgrade progress event to the activity's progress dialog on the handler
 * thread. Type-1 events only move the bar while firmwareOperation is 1. Any other type sets
 * firmwareOperation to 2 and, the first time, replaces the current dialog with a cancelable 0–100
 * transfer dialog, then sets its progress. At 100 or more the transfer dialog is retitled for
 * installing and made non-cancelable. Events whose thread is null or has cancelRequested set are
 * dropped.
 */
package com.fennolor.apps.sbxconsole;

import android.app.ProgressDialog;
import android.os.Build;

class FirmwareProgressRunnable implements Runnable {
    final FirmwareUpdateCallback owner;
    final TrackedThread result;
    final int eventType;
    final int progress;

    FirmwareProgressRunnable(FirmwareUpdateCallback owner, TrackedThread result, int eventType, int progress) {
        this.owner = owner;
        this.result = result;
        this.eventType = eventType;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Events from a thread whose cancel was requested are ignored, so the bar stops moving
        // once a cancel is asked for.
        if (this.result != null && !this.result.cancelRequested) {
            if (this.eventType != 1) {
                // Switch to the transfer dialog the first time a transfer event arrives
                if (owner.activity.firmwareOperation != 2) {
                    owner.activity.firmwareOperation = 2;
                    // The old dialog is dismissed and nulled before the new one is stored, so at
                    // most one progress dialog is held in the field.
                    if (owner.activity.progressDialog != null) {
                        owner.activity.progressDialog.dismiss();
                        owner.activity.progressDialog = null;
                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        owner.activity.progressDialog = new ProgressDialog(owner.activity, 5);
                    } else if (Build.VERSION.SDK_INT >= 11) {
                        owner.activity.progressDialog = new ProgressDialog(owner.activity, 3);
                    } else {
                        owner.activity.progressDialog = new ProgressDialog(owner.activity);
                    }
                    owner.activity.progressDialog.setTitle(R.string.transferring_firwmare_title);
                    owner.activity.progressDialog.setMessage(owner.activity.getResources().getString(R.string.updating_text));
                    owner.activity.progressDialog.setIndeterminate(false);
                    owner.activity.progressDialog.setCancelable(true);
                    owner.activity.progressDialog.setCanceledOnTouchOutside(false);
                    owner.activity.progressDialog.setProgressStyle(1);
                    // A null number format hides the count text, leaving only the percentage
                    // against the maximum of 100.
                    owner.activity.progressDialog.setProgressNumberFormat(null);
                    owner.activity.progressDialog.setMax(100);
                    // Both the cancel button and the cancel listener stop the upgrade rather than
                    // the check, and then clear progressDialog.
                    owner.activity.progressDialog.setButton(-2, owner.activity.getResources().getString(17039360), new ProgressCancelDialogClickListener(this));
                    owner.activity.progressDialog.setOnCancelListener(new ProgressCancelDialogCancelListener(this));
                    owner.activity.progressDialog.show();
                }
                if (owner.activity.progressDialog != null) {
                    owner.activity.progressDialog.setProgress(this.progress);
                    // Example: progress 100 fills the bar and shows the installing title; from
                    // then on the back key can no longer cancel the dialog.
                    if (this.progress >= 100) {
                        owner.activity.progressDialog.setTitle(R.string.installing_firwmare_title);
                        owner.activity.progressDialog.setCancelable(false);
                        return;
                    }
                    return;
                }
                return;
            } else if (owner.activity.firmwareOperation == 1 && owner.activity.progressDialog != null) {
                owner.activity.progressDialog.setProgress(this.progress);
                return;
            } else {
                return;
            }
        }
    }
}
