package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//
// Releases the Bluetooth connection when another process asks for it.
//
public final class DisconnectReceiver extends BroadcastReceiver 
{

	/**
	 * Acts only on the disconnect-if-unused action. It schedules a release with delay 0 only when
	 * the request came from another process and DeviceControl allows the release.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.fennolor.apps.action.DISCONNECT_BTDEVICE_IF_UNUSED")) 
        {
            int targetPid = intent.getIntExtra("com.fennolor.apps.extra.PROCESS_ID", 0);
            SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[mBroadcastListener] ACTION_RELEASE_CONNECTION " + targetPid);
            
            // A missing pid extra reads as 0, so it never equals this process's pid.
            if (targetPid != android.os.Process.myPid())
            {
                if ( DeviceControl.canReleaseConnection() )
                {
                	SbxBluetoothManager.scheduleDelayedRequest(0);
                }
            }
        }
    }
}
