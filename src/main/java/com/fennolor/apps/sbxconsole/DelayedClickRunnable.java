/*
 * Taps the settings activity's firmware update item when run, doing nothing if that item is null;
 * any exception is printed rather than rethrown.
 */
package com.fennolor.apps.sbxconsole;

// Performs a click on the firmware update item
class DelayedClickRunnable implements Runnable {
    final SpeakerSettingsActivity activity;

    DelayedClickRunnable(SpeakerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (this.activity.firmwareUpdateItem != null)
                this.activity.firmwareUpdateItem.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
