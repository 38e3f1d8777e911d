/*
 * Runnable that opens the speaker settings screen with an extra asking it to start a firmware
 * update, then applies a fade transition.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;

final class FirmwareUpdateLauncher implements Runnable {

	final ConsoleActivity console;

	/**
	 * Constructor captures reference to console activity.
	 * 
	 * @param console
	 */
	FirmwareUpdateLauncher(final ConsoleActivity console) {
		this.console = console;
	}

	/**
	 * Launch SpeakerSettingsActivity.
	 */
	@Override
	public void run() {
		// Launch failures are only printed, so the runnable does not throw to whoever runs it.
		try {
			final Intent intent = new Intent(console.context, SpeakerSettingsActivity.class);
			intent.putExtra("action_update_firmware", true);
			// Closes any activities above an existing settings instance in the task instead of
			// stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			console.startActivity(intent);
			console.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
		} catch (ActivityNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
