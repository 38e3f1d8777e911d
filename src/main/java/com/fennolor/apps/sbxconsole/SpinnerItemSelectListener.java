/*
 * Sends the prompt mode picked in the spinner to the speaker and to analytics, mapping the
 * position through SpeakerSettingsActivity.promptModes.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.AdapterView;

class SpinnerItemSelectListener implements AdapterView.OnItemSelectedListener {
    final SpeakerSettingsActivity activity;

    SpinnerItemSelectListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Negative positions such as -1 are skipped.
        if (position >= 0) {
            try {
                DeviceControl.setPromptMode(SpeakerSettingsActivity.promptModes[position]);
                // The flag is set only after setPromptMode returns; if that call throws, the flag
                // keeps its old value.
                activity.isSpinnerSelectionSuppressed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Analytics sits in its own try block, so a failure there cannot undo or block the
            // prompt-mode change.
            try {
                AnalyticsUtils.trackAudioPrompts((SbxApplication) activity.getApplication(), SpeakerSettingsActivity.promptModes[position]);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
