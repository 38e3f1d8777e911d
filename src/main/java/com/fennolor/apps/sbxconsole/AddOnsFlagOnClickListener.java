/*
 * Click handler that sets the details activity's showTimer flag; it only ever sets it to true and
 * never clears it.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class AddOnsFlagOnClickListener implements View.OnClickListener {
	final AddOnsDetailsActivity activity;
	
	AddOnsFlagOnClickListener(AddOnsDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.showTimer = true;
	}
	
}
