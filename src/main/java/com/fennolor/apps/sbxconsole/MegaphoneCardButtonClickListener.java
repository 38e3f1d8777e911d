/*
 * Gives the row button a listener object while a click changes nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * An empty click handler for the standby row button, which is itself set non-clickable.
 */
class MegaphoneCardButtonClickListener implements View.OnClickListener {

	/**
	 * Kept from construction but never read by onClick.
	 */
	final MegaphoneListAdapter adapter;

	MegaphoneCardButtonClickListener(MegaphoneListAdapter paramMegaphoneListAdapter) {

		adapter = paramMegaphoneListAdapter;
	}

	@Override
	public void onClick(View view) {
		// Intentionally does nothing
	}
}
