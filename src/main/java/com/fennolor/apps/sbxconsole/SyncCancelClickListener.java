/*
 * Dialog button handler that turns the sync preference off and unticks the activity's sync
 * checkbox if present, undoing what the import and export handlers set.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class SyncCancelClickListener implements DialogInterface.OnClickListener 
{			
	final ConsoleActivity activity;
	SyncCancelClickListener(ConsoleActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{	          		
		AppPreferences.setSyncEnabled(activity.context, false);
		
		if(activity.syncCheckBox != null)
			activity.syncCheckBox.setChecked(false);
	}
}
