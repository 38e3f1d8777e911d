/*
 * Reacts to an add-ons thread's HTML-ready callback. It reloads the add-on record, refreshes the
 * details screen through message 3, reports the pending install, uninstall or copy action, and
 * then clears AddOnsManager.busy. Progress and finish callbacks are ignored.
 */
package com.fennolor.apps.sbxconsole;

class AddOnsLoadListener implements AddOnsListener {
	final AddOnsDetailsActivity activity;
	
	AddOnsLoadListener(AddOnsDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onQueryProgress(AddOnsThread device) {
	}
	
	@Override
	public void onHtmlReady(AddOnsThread device, String html, String bands) {
		// Nothing happens once the activity has no active context, so pendingAction and busy both
		// stay set.
		if (activity.activeContext != null) {
			// The record is reloaded by id and version so that filePath and the analytics name
			// reflect the add-on as it stands now; a null result ends the screen.
			activity.addonItem = AddOnsManager.getAddon(activity.addonId, activity.addonVersion);
			
			if (activity.addonItem == null) {
				activity.returnToConsole();
				return;
			}
			
			if (activity.addonItem != null)
				activity.filePath = activity.addonItem.filePath;
			
			if (activity.uiHandler != null) {
				activity.uiHandler.removeMessages(3);
				activity.uiHandler.sendEmptyMessage(3);
			}
			
			try {
				/**
				 * For analytics: track custom event.
				 */
				if (activity.pendingAction == 1)
					AnalyticsUtils.trackAddonInstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 0);
				else if (activity.pendingAction == 2)
					AnalyticsUtils.trackAddonUninstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 0);
				else if (activity.pendingAction == 3)
					AnalyticsUtils.trackAddonCopy((SbxApplication)activity.getApplication(), activity.addonItem.name, 0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			// Reset after reporting so the same action is not reported twice;
			// AddOnsManager.busy is cleared only on this path.
			activity.pendingAction = 0;
			AddOnsManager.busy = false;
		}
		
		return;
	}
	
	@Override
	public void onFinished(AddOnsThread device, boolean isError, boolean isCancelled) {
	}
	
}
