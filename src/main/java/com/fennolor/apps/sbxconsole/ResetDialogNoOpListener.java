/*
 * Reset dialog button with an empty onClick, so choosing it closes the dialog and leaves the
 * speaker settings unchanged.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ResetDialogNoOpListener implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    ResetDialogNoOpListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
