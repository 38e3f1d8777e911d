/*
 * Receives the app's own broadcast actions and turns each one into work on the console activity.
 * Refresh and bottom-bar animation go to the activity's UI handler as messages 6 and 17, the
 * notification action rebuilds tabs and views at once, and the close action finishes the activity.
 * Any other action is ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConsoleBroadcastReceiver extends BroadcastReceiver {

	final ConsoleActivity console;

	/**
	 * Constructor captures reference to console activity.
	 * 
	 * @param console
	 */
	ConsoleBroadcastReceiver(ConsoleActivity console) {
		this.console = console;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE")) {
			SbxLog.logDebug("SbxConsole.ConsoleActivity", "[mBroadcastListener] ConsoleActivity recv ACTION_REFRESH_DEVICE.");
			if (console.uiHandler != null) {
				// Removing queued copies first keeps at most one such message pending, so a burst
				// of broadcasts leads to one refresh.
				console.uiHandler.removeMessages(6); 
				console.uiHandler.sendEmptyMessage(6);
			}
		} else if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION")) {
			SbxLog.logDebug("SbxConsole.ConsoleActivity", "[mBroadcastListener] ConsoleActivity recv ACTION_REFRESH_NOTIFICATION.");
			console.updateTabs();
			console.refreshViews();
		} else if (action.equals("com.fennolor.apps.sbxconsole.action.ANIMATE_BOTTOMBAR")) {
			SbxLog.logDebug("SbxConsole.ConsoleActivity", "[mBroadcastListener] ConsoleActivity recv ACTION_ANIMATE_BOTTOMBAR.");
			if (console.uiHandler != null) {
				console.uiHandler.removeMessages(17); 
				console.uiHandler.sendEmptyMessage(17);
			}
		} else if (action.equals("com.fennolor.apps.sbxconsole.action.CLOSE_APP")) {
			SbxLog.logDebug("SbxConsole.ConsoleActivity", "[mBroadcastListener] ConsoleActivity recv ACTION_CLOSE_APP.");
			console.finish();
		}
	}

}
