/*
 * Runs the periodic refresh for a SelectionFragment: message 1 re-applies the current selection
 * and, while the fragment's isRefreshing is true, schedules itself again 1600 ms later. Other
 * messages are ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class SelectionRefreshHandler extends Handler {

	final SelectionFragment selectionFragment;

	SelectionRefreshHandler(SelectionFragment sf) {
		selectionFragment = sf;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {

			// refresh message
			case 1: {
                SbxLog.logDebug(SelectionFragment.TAG, "[MSG_REFRESH]");
                selectionFragment.applySelection();

				if (selectionFragment.refreshHandler != null) {
					// Removing first keeps at most one refresh pending.
					selectionFragment.refreshHandler.removeMessages(1);
					if (selectionFragment.isRefreshing) {
						selectionFragment.refreshHandler.sendEmptyMessageDelayed(1, 1600L);
					}
				}
			}
			break;

			default:
				break;
		}
	}
}
