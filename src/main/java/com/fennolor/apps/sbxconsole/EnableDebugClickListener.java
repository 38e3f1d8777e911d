/*
 * Click listener that calls DeviceControl.setPower(true) on every click, whichever view it is
 * attached to.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class EnableDebugClickListener implements View.OnClickListener {

    final ConsoleService service;

    EnableDebugClickListener(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        DeviceControl.setPower(true);
    }
}
