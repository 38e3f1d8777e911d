/*
 * Dialog button handler that calls tryStartSend with the two integers fixed at construction, so
 * every press repeats the request with the same arguments; the index of the pressed button is
 * ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final AddOnsDetailsActivity activity;
    private final int firstArg;
    private final int secondArg;

    RetryClickListener(AddOnsDetailsActivity addonsdetailsactivity, int firstArg, int secondArg) {
        activity = addonsdetailsactivity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        activity.tryStartSend(firstArg, secondArg);
    }

}
