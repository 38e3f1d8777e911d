/*
 * Turns console events into work for the walkthrough activity. Selection changes become a
 * package-scoped REFRESH_VIEW broadcast; connection progress, profile updates and hardware-button
 * updates become handler messages; settings updates post a menu invalidation. Errors are only
 * logged.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

class WalkthroughCallbacks extends AboutEventListener {
	final WalkthroughActivity activity;
	
	WalkthroughCallbacks(WalkthroughActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onUpdateSelection() {
		Intent intent = new Intent();
		
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(activity.getPackageName());
		intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
		activity.sendBroadcast(intent);
		
		return;
	}
	
	@Override
	public void onError(int errCode) {
		SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onError]");
	}
	
	@Override
	public void onProgressUpdated(boolean isConnected, boolean isConnecting, int error) {
		// Only connected states are acted on: connecting sends message 4, and connected without
		// connecting sends 5. Both are removed first, so only the latest state stays queued.
		if (isConnected) {
			if (!isConnecting) {
				if (activity.handler != null) {
					activity.handler.removeMessages(4);
					activity.handler.removeMessages(5);
					activity.handler.sendEmptyMessage(5);
				}
			}
			else {
				if (activity.handler != null) {
					activity.handler.removeMessages(4);
					activity.handler.removeMessages(5);
					activity.handler.sendEmptyMessage(4);
				}
			}
		}
	}
	
	@Override
	public void onUpdateProfiles() {
		if (activity.handler != null) {
			activity.handler.removeMessages(3);
			activity.handler.sendEmptyMessage(3);
		}
	}
	
	@Override
	public void onUpdateHwButton() {
		if (activity.handler != null) {
			activity.handler.removeMessages(2);
			activity.handler.sendEmptyMessage(2);
		}
	}
	
	@Override
	public void onUpdateSettings() {
		if (activity.handler != null) {
			activity.handler.post(new InvalidateMenuTask(this));
		}
	}
	
}
