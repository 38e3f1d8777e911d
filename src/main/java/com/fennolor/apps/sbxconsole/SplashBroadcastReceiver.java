/*
 * Closes the splash screen when the app-wide close action is broadcast. Any other action is
 * ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SplashBroadcastReceiver extends BroadcastReceiver
{
	final SplashActivity activity;
	
	SplashBroadcastReceiver(SplashActivity activity)
	{
		this.activity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action=intent.getAction();
		if (action.equals("com.fennolor.apps.sbxconsole.action.CLOSE_APP"))
		{
			SbxLog.logDebug("SbxConsole.SplashActivity", "[mBroadcastListener] SplashActivity recv ACTION_CLOSE_APP.");
			// Finishing removes the splash screen from the back stack so the close request leaves
			// nothing behind.
			activity.finish();
		}
	}
}
