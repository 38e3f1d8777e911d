/*
 * Turns the device power on through DeviceControl.setPower(true) when the standby card's button is
 * tapped.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class SoundModeClickListener implements View.OnClickListener {

    final CardListAdapter adapter;

    SoundModeClickListener(CardListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        DeviceControl.setPower(true);
    }
}
