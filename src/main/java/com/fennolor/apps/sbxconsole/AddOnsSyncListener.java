/*
 * Forwards an add-ons thread's HTML-ready callback to the details activity as handler message 2,
 * replacing any queued one; progress and finish callbacks do nothing.
 */
package com.fennolor.apps.sbxconsole;

class AddOnsSyncListener implements AddOnsListener {
	final AddOnsDetailsActivity activity;
	
	AddOnsSyncListener(AddOnsDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onQueryProgress(AddOnsThread device) {
	}
	
	@Override
	public void onHtmlReady(AddOnsThread device, String html, String bands) {
		if (activity.activeContext != null) {
			if (activity.uiHandler != null) {
				activity.uiHandler.removeMessages(2);
				activity.uiHandler.sendEmptyMessage(2);
			}
		}
		
		return;
	}

	@Override
	public void onFinished(AddOnsThread device, boolean isError, boolean isCancelled) {
	}
	
}
