/*
 * Dialog button listener with an empty body, so the press does nothing beyond what the dialog
 * itself does.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener 
{
	final ConsoleActivity activity;
	EmptyDialogClickListener(ConsoleActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
	}
}
