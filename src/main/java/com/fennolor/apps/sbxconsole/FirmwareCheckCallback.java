/*
 * Listener for a firmware check: it hands the finished result to the activity's handler as a
 * CheckFirmwareResultRunnable and ignores progress events.
 */
package com.fennolor.apps.sbxconsole;

class FirmwareCheckCallback implements FirmwareCheckListener {
    final SpeakerSettingsActivity activity;

    FirmwareCheckCallback(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onCheckFinished(TrackedThread result, boolean cancelled, boolean error) {
        // If the handler is already null, the result is dropped and no dialog changes.
        if (activity.handler != null) {
            activity.handler.post(new CheckFirmwareResultRunnable(this, result, cancelled, error));
        }
    }

    @Override
    public void onProgress(TrackedThread result, int eventType, long progress, int stage) {
    }
}
