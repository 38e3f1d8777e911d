/*
 * Reacts to three broadcasts for the service. When connectivity changes and a network is
 * available, it checks for firmware updates and asks the application to sync. An A2DP connection
 * also triggers a sync request. The bottom-bar action posts message 15 to the service's UI
 * handler.
 */
package com.fennolor.apps.sbxconsole;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

class ServiceBroadcastReceiver extends BroadcastReceiver {
	final ConsoleService service;
	ServiceBroadcastReceiver(ConsoleService svc) {
		super();
		this.service = svc;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {	
			SbxLog.logDebug("SbxConsole.ConsoleService", "[BroadcastListener] recv CONNECTIVITY_ACTION.");
			if (Utils.isNetworkAvailable(context)) {
				SbxBluetoothManager.checkFirmwareUpdate(service.mContext);

				try {
					((SbxApplication)service.getApplication()).notifySync(true);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			SbxLog.logDebug("SbxConsole.ConsoleService", "[BroadcastListener] recv ACTION_CONNECTION_STATE_CHANGED.");

			// -1 is returned when the extra is missing, and it never equals STATE_CONNECTED.
			int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);

			if(state == BluetoothA2dp.STATE_CONNECTED) {
				try {
					((SbxApplication)service.getApplication()).notifySync(true);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		else if(action.equals("com.fennolor.apps.sbxconsole.action.ANIMATE_BOTTOMBAR")) {
			SbxLog.logDebug("SbxConsole.ConsoleService", "[mBroadcastListener] recv ACTION_ANIMATE_BOTTOMBAR.");	
			
			if(service.uiHandler != null) {	
				// Removing any pending message 15 first leaves at most one queued, so repeated
				// broadcasts cause a single run.
				service.uiHandler.removeMessages(15);
				service.uiHandler.sendEmptyMessage(15);
			}
		}		
	}
}
