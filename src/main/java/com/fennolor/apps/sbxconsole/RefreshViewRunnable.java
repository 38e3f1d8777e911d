/*
 * Reloads all cards with the pending-load flag set, refreshes device state, commits all effects
 * only when connected, then broadcasts REFRESH_VIEW so views redraw.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

class RefreshViewRunnable implements Runnable {
	final SbxApplication application;

	@Override
	public void run() {
		DeviceManager.setPendingLoad(true);
		DeviceManager.loadAllCards(application.getApplicationContext());

		DeviceControl.refreshState(application.getApplicationContext());

		if (DeviceControl.isConnected())
			DeviceManager.commitAllEffects(application.getApplicationContext());

		Intent bcast = new Intent();
		// Setting the package limits delivery of the broadcast to receivers in this app.
		bcast.setPackage(application.getPackageName());
		bcast.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
		application.sendBroadcast(bcast);
	}
	RefreshViewRunnable(SbxApplication paramSbxApplication) {
		application = paramSbxApplication;
	}
}
