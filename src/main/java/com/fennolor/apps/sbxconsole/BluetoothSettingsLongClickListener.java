/*
 * Long-press handler that opens the system Bluetooth settings screen unless
 * PresetCatalog.proStudioShown is set. If no activity handles the settings intent, the trace is
 * printed and the press still counts as consumed.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

class BluetoothSettingsLongClickListener implements android.view.View.OnLongClickListener {
	final ConsoleActivity activity;

	BluetoothSettingsLongClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	public boolean onLongClick(View v) {
		// Returns false, leaving the long press unconsumed, while proStudioShown is set.
		if (PresetCatalog.proStudioShown) {
			return false;
		}
		else {
			try {
				Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
				this.activity.startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			return true;
		}
	}
}
