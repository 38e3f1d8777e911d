/*
 * Click handler for a standby card's button area; each click enables focus through
 * DeviceControl.setFocusEnabled(true).
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class CardButtonClickListener implements View.OnClickListener {
	final CrystalVoiceCardAdapter adapter;

	CardButtonClickListener(CrystalVoiceCardAdapter mainListItemAdapter) {
		this.adapter = mainListItemAdapter;
	}

	@Override
	public void onClick(View view) {
		DeviceControl.setFocusEnabled(true);
	}
}
