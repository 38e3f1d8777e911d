/*
 * Counts press-downs on the standby megaphone icon in the shared SbxApplication.syncCount, which
 * card-button presses reset. At the threshold it sends a broadcast limited to the host app's
 * package.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

class MegaphoneIconTouchListener implements View.OnTouchListener {

	final MegaphoneListAdapter adapter;

	MegaphoneIconTouchListener(MegaphoneListAdapter paramMegaphoneListAdapter) {

		adapter = paramMegaphoneListAdapter;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		boolean claimed = false;

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {

				// Counts taps on the standby icon; the 28th tap broadcasts a view refresh
				SbxApplication.syncCount++;

				// Equality rather than a greater-or-equal test, so presses past 28 send nothing
				// more until the counter is reset.
				if (SbxApplication.syncCount == 28) {

					Intent intent = new Intent();

					intent.setPackage(adapter.owner.getHostContext().getPackageName());

					intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");

					adapter.owner.getHostContext().sendBroadcast(intent);
				}

				claimed = true;
			}
			break;

			default:
				break;
		}

		// Only ACTION_DOWN is consumed, which lets the icon receive the rest of that gesture;
		// other actions return false.
		return claimed;
	}
}
