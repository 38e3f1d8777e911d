/*
 * Calls cancelOperations on AddOnsDetailsActivity for any click, whichever view the listener is
 * attached to.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final AddOnsDetailsActivity activity;

    RefreshClickListener(AddOnsDetailsActivity addonsdetailsactivity) {
        activity = addonsdetailsactivity;
    }

    public void onClick(View view) {
        activity.cancelOperations();
    }

}
