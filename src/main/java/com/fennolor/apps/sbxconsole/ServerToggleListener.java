/*
 * Counts clicks and, on every eighth one, switches the firmware manager between staging and
 * production servers, restarting the activity's staging reset timer on each click.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.Toast;

class ServerToggleListener implements View.OnClickListener {
	final AboutActivity activity;

	ServerToggleListener(AboutActivity aboutActivity) {
		activity = aboutActivity;
	}

	@Override
	public void onClick(View v) {
		// Stopping before starting makes the timer run afresh from this click.
		activity.stopStagingResetTimer();
		activity.startStagingResetTimer();

		activity.drawerSelection += 1;
		// Starting from zero, the eighth click reaches 8; the count then returns to zero, and a
		// toast appears only when useStaging returns true.
		if (activity.drawerSelection >= 8) {
			activity.stopStagingResetTimer();
			activity.drawerSelection = 0;
			if (FirmwareManager.isTestMode()) {
				if (FirmwareManager.useStaging(false)) {
					Toast.makeText(activity, "Using production server",
							Toast.LENGTH_LONG).show();
				}
			} else {
				if (FirmwareManager.useStaging(true)) {
					Toast.makeText(activity, "Using staging server",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
