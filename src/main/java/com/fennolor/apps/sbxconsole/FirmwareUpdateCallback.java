/*
 * Listener for the firmware upgrade. It posts the finished outcome and each progress event to the
 * activity's handler, as a FirmwareUpgradeResultRunnable and a FirmwareProgressRunnable, so the
 * dialogs are touched on that handler's thread.
 */
package com.fennolor.apps.sbxconsole;

class FirmwareUpdateCallback implements FirmwareCheckListener {
    final SpeakerSettingsActivity activity;

    FirmwareUpdateCallback(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onCheckFinished(TrackedThread result, boolean cancelled, boolean failed) {
        // With no handler, events are dropped silently.
        if (activity.handler != null) {
            activity.handler.post(new FirmwareUpgradeResultRunnable(this, result, cancelled, failed));
        }
    }

    @Override
    public void onProgress(TrackedThread result, int eventType, long progress, int stage) {
        if (activity.handler != null) {
            activity.handler.post(new FirmwareProgressRunnable(this, result, eventType, stage));
        }
    }
}
