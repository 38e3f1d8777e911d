package com.fennolor.apps.sbxconsole;

import android.view.View;

class AboutToggleClickListener2 implements View.OnClickListener {
    final AboutActivity activity;

    AboutToggleClickListener2(AboutActivity activity) {
        this.activity = activity;
    }

    /**
     * Passes the inverse of the current ConsoleState.micMuteState flag to DeviceControl.setFlagTwo.
     */
    public void onClick(View view) {
        DeviceControl.setFlagTwo(!ConsoleState.micMuteState);
    }
}
