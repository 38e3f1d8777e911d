/*
 * Handles a click in the service's UI in one of two ways. If the secondary panel is showing
 * (panelState above 0), the click only hides it. Otherwise it opens ConsoleActivity, passing the
 * service's last device and mode state as extras.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;
import android.view.View;

class OpenConsoleClickListener implements View.OnClickListener 
{	
	final ConsoleService service;
	OpenConsoleClickListener(ConsoleService service)
	{
		this.service = service;			
	}
	
	@Override
	public void onClick(View v) {
		//close panel if it is showing
		if(service.panelState > 0) {
			service.hideSecondaryPanel();
		}
		//open console if not yet
		else {
			try {
				Intent intentConsole = new Intent();
				intentConsole.setClass(service.mContext, ConsoleActivity.class);			
				intentConsole.putExtra("no_splash", true);
				intentConsole.putExtra("first_start", false);
				intentConsole.putExtra("device_type", service.lastDeviceId);
				intentConsole.putExtra("device_address", service.lastDeviceName);	
				intentConsole.putExtra("offline_browsing_mode", service.bottomBarEnabled);	
				intentConsole.putExtra("bluetooth_offline_mode", service.offlineMode);							
				// NEW_TASK is needed because the activity is started from a Service context.
				// CLEAR_TOP with SINGLE_TOP hands the intent to an existing console instance
				// instead of stacking a new one.
				intentConsole.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentConsole.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentConsole.addFlags(Intent.FLAG_FROM_BACKGROUND);
				intentConsole.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				service.startActivity(intentConsole);						
			} catch (Exception eq) {
				eq.printStackTrace();
			}
		}
	}	
}
