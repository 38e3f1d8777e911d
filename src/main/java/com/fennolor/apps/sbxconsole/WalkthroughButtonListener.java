/*
 * Click handler that leaves the walkthrough by calling the activity's openConsole.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class WalkthroughButtonListener implements View.OnClickListener {
	final WalkthroughActivity activity;
	
	WalkthroughButtonListener(WalkthroughActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.openConsole();
	}
	
}
