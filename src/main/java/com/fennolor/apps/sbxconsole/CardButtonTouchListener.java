/*
 * Resets the shared SbxApplication.syncCount to zero on each press of a card button, so only
 * uninterrupted icon taps reach the broadcast threshold.
 */
package com.fennolor.apps.sbxconsole;

import android.view.MotionEvent;
import android.view.View;

class CardButtonTouchListener implements View.OnTouchListener {

	final MegaphoneListAdapter adapter;

	CardButtonTouchListener(MegaphoneListAdapter paramMegaphoneListAdapter) {

		adapter = paramMegaphoneListAdapter;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				// Touching the card resets the icon tap counter
				SbxApplication.syncCount = 0;
			}
			break;

			default:
				break;
		}

		// Returning false leaves the event unconsumed, so the button's own click handling still
		// runs.
		return false;
	}
}
