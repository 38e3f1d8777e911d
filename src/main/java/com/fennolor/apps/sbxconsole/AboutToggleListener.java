/*
 * Click handler that toggles speaker muting by reading the shared mute flag in ConsoleState and
 * passing its negation to DeviceControl.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

final class AboutToggleListener implements View.OnClickListener {

	final AboutActivity activity;

	AboutToggleListener(final AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
		// Inverts the current value held in ConsoleState.masterMuteState.
		DeviceControl.setSpeakerMuted(!ConsoleState.masterMuteState);
	}

}
