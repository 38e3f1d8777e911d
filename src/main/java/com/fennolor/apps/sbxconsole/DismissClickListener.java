/*
 * Dialog button handler with an empty onClick; used on an AlertDialog button, pressing it only
 * closes the dialog and leaves the activity unchanged.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final AddOnsDetailsActivity activity;

    DismissClickListener(AddOnsDetailsActivity addonsdetailsactivity) {
        activity = addonsdetailsactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
    }

}
