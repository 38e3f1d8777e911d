package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Flips the VXX selection based on the cached ConsoleState flag, not the clicked view's state.
 */
class AboutVxxToggleClickListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutVxxToggleClickListener(AboutActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(View v) {
        DeviceControl.setVxxSelected(!ConsoleState.vxxSelected);
    }
}
