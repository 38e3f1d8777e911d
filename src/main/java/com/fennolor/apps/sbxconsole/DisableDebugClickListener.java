/*
 * Click listener that calls DeviceControl.setFocusEnabled(true) on every click, whichever view it
 * is attached to.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class DisableDebugClickListener implements View.OnClickListener {

    final ConsoleService service;

    DisableDebugClickListener(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        DeviceControl.setFocusEnabled(true);
    }
}
