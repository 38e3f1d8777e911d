/*
 * Click handler with the same effect as AddOnsFlagOnClickListener: each click sets the activity's
 * showTimer flag to true.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class AddOnsFlagOnSecondClickListener implements View.OnClickListener {
	final AddOnsDetailsActivity activity;
	
	AddOnsFlagOnSecondClickListener(AddOnsDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.showTimer = true;
	}
	
}
