/*
 * Click handler that always requests focus enabled through DeviceControl, never disabled, whatever
 * the current state.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

final class ConsoleSecondCommandListener implements View.OnClickListener {

	final ConsoleActivity console;

	ConsoleSecondCommandListener(final ConsoleActivity console) {
		this.console = console;
	}

	@Override
	public void onClick(final View view) {
		DeviceControl.setFocusEnabled(true);
	}

}
