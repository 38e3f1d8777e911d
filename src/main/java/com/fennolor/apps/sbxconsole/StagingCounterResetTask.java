/*
 * Timer task that resets the About activity's drawerSelection to 0 when it fires. java.util.Timer
 * runs it on the timer's own thread, not the UI thread.
 */
package com.fennolor.apps.sbxconsole;

import java.util.TimerTask;

class StagingCounterResetTask extends TimerTask 
{	
	final AboutActivity activity;
	StagingCounterResetTask(AboutActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run() 
	{			
		SbxLog.logDebug("SbxConsole.AboutActivity", "[startStagingCounterResetTimer] reset Staging counter.");	
		activity.drawerSelection = 0;
	}	
}
