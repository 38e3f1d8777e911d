/*
 * Dialog button handler that turns the sync preference on, ticks the activity's sync checkbox if
 * present, and starts the application's sync with argument 1 (the export handler passes 2). Any
 * Throwable from the sync call is printed and dropped.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ImportClickListener implements DialogInterface.OnClickListener 
{
	final ConsoleActivity activity;
	ImportClickListener(ConsoleActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		AppPreferences.setSyncEnabled(activity.context, true);
		
		if(activity.syncCheckBox != null)
			activity.syncCheckBox.setChecked(true);
		
		try 
		{
			((SbxApplication)activity.getApplication()).syncAppDataWithDialog(1, activity);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
}
