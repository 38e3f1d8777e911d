/*
 * Turns data-source events into work for AboutActivity. Selection changes become a REFRESH_VIEW
 * broadcast limited to the app's own package, and the other events queue numbered messages or
 * runnables on the activity's uiHandler. The progress, profile and hardware-button callbacks
 * remove any pending message of the same number before sending, so a burst of events leaves one
 * queued. Every handler path checks uiHandler for null first and drops the event when it is
 * missing.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

class AboutCallback extends AboutEventListener {
    final AboutActivity activity;

    AboutCallback(AboutActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onUpdateSelection() {
        Intent intent = new Intent();
        intent.setPackage(this.activity.getPackageName());
        intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
        this.activity.sendBroadcast(intent);
    }

    @Override
    public void onError(int errorCode) {
        SbxLog.logVerbose("SbxConsole.AboutActivity", "[onError]");
        // Only error code 0 leads to a refresh runnable; any other code is just logged.
        if (errorCode == 0 && this.activity.uiHandler != null) {
            this.activity.uiHandler.post(new RefreshRunnable(this));
        }
    }

    @Override
    public void onProgressUpdated(boolean handled, boolean success, int code) {
        // Messages 5 and 6 are removed together before one is sent, so a new result replaces a
        // queued opposite one. Progress that was not handled does nothing.
        if (handled) {
            if (success) {
                if (this.activity.uiHandler != null) {
                    this.activity.uiHandler.removeMessages(5);
                    this.activity.uiHandler.removeMessages(6);
                    this.activity.uiHandler.sendEmptyMessage(5);
                }
            } else if (this.activity.uiHandler != null) {
                this.activity.uiHandler.removeMessages(5);
                this.activity.uiHandler.removeMessages(6);
                this.activity.uiHandler.sendEmptyMessage(6);
            }
        }
    }

    @Override
    public void onUpdateProfiles() {
        if (this.activity.uiHandler != null) {
            this.activity.uiHandler.removeMessages(4);
            this.activity.uiHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onUpdateHwButton() {
        if (this.activity.uiHandler != null) {
            this.activity.uiHandler.removeMessages(3);
            this.activity.uiHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onUpdateSettings() {
        if (this.activity.uiHandler != null) {
            this.activity.uiHandler.post(new AboutInvalidateMenuRunnable(this));
        }
    }

    @Override
    public void onUpdateFirmwareInfo() {
        if (this.activity.uiHandler != null) {
            // Pending 2 messages are not removed first, so several can queue.
            this.activity.uiHandler.sendEmptyMessage(2);
        }
    }
}
