/*
 * Runs the roar fragment's periodic selection refresh: each message 1 reapplies the stored
 * selection and, while owner.autoRefresh is true, re-posts itself 1600 ms later through
 * owner.refreshHandler, so the loop ends once the flag clears or that field becomes null.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class SelectionSpeakerRoarRefreshHandler extends Handler
{
	final SelectionSpeakerRoarFragment owner;
	
	SelectionSpeakerRoarRefreshHandler(SelectionSpeakerRoarFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// Only message 1 is handled; all other codes are ignored.
		switch (msg.what) {
			case 1: // refresh request
				SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[MSG_REFRESH]");
				owner.restoreSelection();

				if (owner.refreshHandler != null) {
					// stop checking
					owner.refreshHandler.removeMessages(1);
					
					if (owner.autoRefresh) {
						// reschedule the timer
						owner.refreshHandler.sendEmptyMessageDelayed(1, 1600);
					}
				}
				break;
			default:
				break;
		}
	}
}
