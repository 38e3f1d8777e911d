/*
 * Runs walkthrough-screen work on the UI thread by message number: toggling the progress
 * indicator, refreshing device state, broadcasting a refresh, or syncing button profiles and then
 * broadcasting.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class WalkthroughHandler extends Handler
{
	final WalkthroughActivity activity;
	
	WalkthroughHandler(WalkthroughActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
			// These numbers differ from the splash handler's, where 5 and 6 toggle the progress
			// bar, so senders must use this class's numbering.
			case 4: // show progress bar
				activity.setProgressBarIndeterminateVisibility(true);
                break;
			case 5: // hide progress bar
				activity.setProgressBarIndeterminateVisibility(false);
				break;
			case 1: // refresh device
				SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[MSG_REFRESH_DEVICE]");
				activity.refreshState(false);
				break;
			case 2: // update indicator
				SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[MSG_UPDATE_INDICATOR]");
				activity.broadcastRefresh();
				break;
			case 3: // sync button profile
				SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[MSG_SYNC_BUTTON_PROFILE]");
				// The button-profile sync runs before the refresh broadcast that follows it.
				DeviceManager.syncButtonProfiles(activity.activeContext);
				activity.broadcastRefresh();
				break;
		}
	}
}
