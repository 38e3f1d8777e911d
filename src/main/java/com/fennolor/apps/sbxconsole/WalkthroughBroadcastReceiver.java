/*
 * Routes app-wide broadcasts to the walkthrough screen. The device-refresh action queues one
 * refresh-device message on the activity's handler, while the notification-refresh and close
 * actions are only logged. Any other action is ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WalkthroughBroadcastReceiver extends BroadcastReceiver
{
	final WalkthroughActivity activity;
	
	WalkthroughBroadcastReceiver(WalkthroughActivity activity)
	{
		this.activity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action=intent.getAction();
		if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE"))
		{
			SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[mBroadcastListener] WalkthroughActivity recv ACTION_REFRESH_DEVICE.");
			// If the handler does not exist yet, the refresh is dropped. Pending refresh messages
			// are removed first so only one stays queued.
			if (activity.handler != null)
			{
				// refresh device
				activity.handler.removeMessages(1);
				activity.handler.sendEmptyMessage(1);
			}
		}
		else if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION"))
		{
			SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[mBroadcastListener] WalkthroughActivity recv ACTION_REFRESH_NOTIFICATION.");
		}
		else if (action.equals("com.fennolor.apps.sbxconsole.action.CLOSE_APP"))
		{
			SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[mBroadcastListener] WalkthroughActivity recv ACTION_CLOSE_APP.");
		}
	}
}
