/*
 * Dialog button handler that turns the sync preference on, ticks the activity's sync checkbox if
 * present, and starts the application's sync with argument 2 (the import handler passes 1). Any
 * Throwable from the sync call is printed and dropped.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ExportClickListener implements DialogInterface.OnClickListener 
{	
	final ConsoleActivity activity;
	ExportClickListener(ConsoleActivity activity)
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
			((SbxApplication)activity.getApplication()).syncAppDataWithDialog(2, activity);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
}
