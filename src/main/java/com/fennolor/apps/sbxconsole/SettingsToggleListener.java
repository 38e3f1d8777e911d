/*
 * Flips the speaker mute on each click by passing the inverse of the shared master mute flag.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class SettingsToggleListener implements View.OnClickListener
{
	final SpeakerSettingsActivity activity;
	
	SettingsToggleListener(SpeakerSettingsActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v)
	{
		DeviceControl.setSpeakerMuted(!ConsoleState.masterMuteState);
	}
}
