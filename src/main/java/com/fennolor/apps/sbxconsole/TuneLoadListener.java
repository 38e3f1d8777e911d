/*
 * Marks the splash tune as loaded once the sound pool finishes loading it, then queues one
 * play-tune message.
 */
package com.fennolor.apps.sbxconsole;

import android.media.SoundPool;

class TuneLoadListener implements SoundPool.OnLoadCompleteListener {

	final SplashActivity activity;
	
	TuneLoadListener(SplashActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		activity.soundLoaded = true;
		SbxLog.logDebug("SbxConsole.SplashActivity", "[onCreate] creative tune loaded. ");
		// Pending play-tune messages are removed before sending, so only one stays queued.
		if (activity.handler != null) {
			// play tune
			activity.handler.removeMessages(1);
			activity.handler.sendEmptyMessage(1);
		}
	}
}
