/*
 * Applies the same sync opt-out as the cancel button when the dialog is cancelled instead of
 * answered, such as by the back key.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class SyncCancelListener implements DialogInterface.OnCancelListener 
{
	final ConsoleActivity activity;
	SyncCancelListener(ConsoleActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {		
		AppPreferences.setSyncEnabled(activity.context, false);
		
		if(activity.syncCheckBox != null)
			activity.syncCheckBox.setChecked(false);
	}
}
