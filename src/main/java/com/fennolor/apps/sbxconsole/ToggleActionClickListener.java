/*
 * Click handler for the firmware update action. It does nothing while a call is active. Otherwise
 * it starts the update progress when a network is available, or shows the no-network dialog.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ToggleActionClickListener implements View.OnClickListener {
    final SpeakerSettingsActivity activity;

    ToggleActionClickListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isCallActive) {
            if (Utils.isNetworkAvailable(activity)) {
                activity.showFirmwareUpdateProgress();
            } else {
                activity.showNoNetworkDialog();
            }
        }
    }
}
