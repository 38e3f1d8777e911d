/*
 * On each click, asks DeviceControl to set power to the opposite of the shared
 * ConsoleState.sbxButtonState flag.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

// Flips the second toggle setting
class SecondToggleClickListener implements View.OnClickListener {
    final SpeakerSettingsActivity activity;

    SecondToggleClickListener(SpeakerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DeviceControl.setPower(!ConsoleState.sbxButtonState);
    }
};
