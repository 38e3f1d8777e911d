/*
 * Dialog button listener with an empty onClick, so pressing the button only triggers the dialog's
 * own dismissal.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class NoOpClickListener4 implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    NoOpClickListener4(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
