package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Flips monitoring based on the cached ConsoleState flag, not the clicked view's state.
 */
class AboutToggleClickListener3 implements View.OnClickListener {
    final AboutActivity activity;

    AboutToggleClickListener3(AboutActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(View v) {
        DeviceControl.setVxxSelected(!ConsoleState.vxxSelected);
    }
}
