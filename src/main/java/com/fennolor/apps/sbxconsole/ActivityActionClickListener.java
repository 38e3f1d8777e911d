/*
 * Button click listener that asks the owning SpeakerSettingsActivity to show its reset-to-defaults
 * dialog; the clicked view is ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ActivityActionClickListener implements View.OnClickListener {
    final SpeakerSettingsActivity activity;

    ActivityActionClickListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(View v) {
        activity.showResetDefaultDialog();
    }
}
