/*
 * Drives the megaphone fragment's periodic refresh: each MSG_REFRESH re-applies the stored
 * selection through restoreSelection, then reposts itself after REFRESH_DELAY while the fragment's
 * refreshing flag is true. The loop shares handler and refreshing with the fragment, so clearing
 * either ends it after the current pass. Nothing here sends the first message.
 */
package com.fennolor.apps.sbxconsole;

import static com.fennolor.apps.sbxconsole.SelectionMegaphoneFragment.MSG_REFRESH;
import static com.fennolor.apps.sbxconsole.SelectionMegaphoneFragment.REFRESH_DELAY;

import android.os.Handler;
import android.os.Message;

/**
 * Handler for the refresh messages
 */
class SelectionMegaphoneRefreshHandler extends Handler {
	private final SelectionMegaphoneFragment SelectionMegaphoneFragment;

	/**
	 * Created through Handler's implicit no-argument constructor, so messages run on the looper of
	 * the thread that builds it.
	 */
	SelectionMegaphoneRefreshHandler(SelectionMegaphoneFragment selectionMegaphoneVoiceEffectFragment) {
		SelectionMegaphoneFragment = selectionMegaphoneVoiceEffectFragment;
	}

	@Override
	public void handleMessage(Message msg) {
		// Only MSG_REFRESH is handled; other codes are ignored.
		switch (msg.what) {
		case MSG_REFRESH :
			SbxLog.logDebug("SbxConsole.SelectionMegaphoneVoiceEffectFragment", "[MSG_REFRESH]");
			SelectionMegaphoneFragment.restoreSelection();
			if (SelectionMegaphoneFragment.handler != null) {
				// Queued refreshes are removed before reposting, so at most one stays pending. The
				// next one runs after 1600 ms, and only while refreshing is true.
				SelectionMegaphoneFragment.handler.removeMessages(MSG_REFRESH);
				if (SelectionMegaphoneFragment.refreshing) {
					SelectionMegaphoneFragment.handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY);
				}
			}
			break;

		default :
			break;
		}
	}
}
