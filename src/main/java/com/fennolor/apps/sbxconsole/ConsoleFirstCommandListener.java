/*
 * Click handler that always requests power on through DeviceControl, so repeated clicks send the
 * same request.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

final class ConsoleFirstCommandListener implements View.OnClickListener {

	final ConsoleActivity console;

	ConsoleFirstCommandListener(final ConsoleActivity console) {
		this.console = console;
	}

	@Override
	public void onClick(final View view) {
		DeviceControl.setPower(true);
	}

}
