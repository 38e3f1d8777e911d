/*
 * Turns device events into work for SpeakerSettingsActivity. Most events post an empty message
 * with a fixed code to the activity's handler, after first removing any pending message with that
 * code, so a burst of events collapses into one refresh. Selection updates are sent as a
 * REFRESH_VIEW broadcast scoped to this app's package. Error code zero marks the console as
 * started and opens it. Handler events are dropped while the activity's handler is null.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

class SpeakerSettingsCallback extends AboutEventListener {
    final SpeakerSettingsActivity activity;

    SpeakerSettingsCallback(SpeakerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdateSelection() {
        Intent intent = new Intent();
        intent.setPackage(this.activity.getPackageName());
        // setPackage limits delivery to receivers inside this app.
        intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");

        this.activity.sendBroadcast(intent);
    }

    @Override
    public void onError(int errorCode) {
        SbxLog.logVerbose("SbxConsole.SpeakerSettingsActivity", "[onError]");

        // Only code 0 causes an action; every other code is just logged.
        if (errorCode == 0x00) {
            ConsoleActivity.hasStarted = true;
            this.activity.openConsole();
        }
    }

    @Override
    public void onProgressUpdated(boolean bluetoothEnabled, boolean wifiEnabled,
            int connectionStateInt) {
        // Nothing is posted when Bluetooth is off. With Bluetooth on, messages 7 and 8 are both
        // cleared first, so only the latest of the two stays pending.
        if (bluetoothEnabled) {
            if (wifiEnabled) {
                if (this.activity.handler != null) {
                    this.activity.handler.removeMessages(7);
                    this.activity.handler.removeMessages(8);
                    this.activity.handler.sendEmptyMessage(7);
                }
            }
            else {
                if (this.activity.handler != null) {
                    this.activity.handler.removeMessages(7);
                    this.activity.handler.removeMessages(8);
                    this.activity.handler.sendEmptyMessage(8);
                }
            }
        }
    }

    @Override
    public void onUpdateProfiles() {
        if (this.activity.handler != null) {
            this.activity.handler.removeMessages(4);
            this.activity.handler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onUpdateHwButton() {
        if (this.activity.handler != null) {
            this.activity.handler.removeMessages(3);
            this.activity.handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onUpdateSettings() {
        if (this.activity.handler != null) {
            this.activity.handler.removeMessages(2);
            this.activity.handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onUpdateFirmwareInfo() {
        // Unlike the other handlers, pending message 5 is not removed first, so repeated calls can
        // queue it more than once.
        if (this.activity.handler != null)
            this.activity.handler.sendEmptyMessage(5);
    }
}
