/*
 * Click handler for the about screen that passes the inverse of ConsoleState.sbxButtonState to
 * DeviceControl.setPower, so each click toggles power.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class AboutToggleClickListener implements android.view.View.OnClickListener {
	final AboutActivity activity;

	AboutToggleClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		DeviceControl.setPower(!ConsoleState.sbxButtonState);
	}
}
