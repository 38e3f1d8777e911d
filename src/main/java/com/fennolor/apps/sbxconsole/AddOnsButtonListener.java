/*
 * Click handler that asks the add-ons details activity to cancel its running operations through
 * cancelOperations.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class AddOnsButtonListener implements View.OnClickListener {
	final AddOnsDetailsActivity activity;
	
	AddOnsButtonListener(AddOnsDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.cancelOperations();
	}
	
}
