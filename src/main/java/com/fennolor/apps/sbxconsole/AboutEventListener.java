package com.fennolor.apps.sbxconsole;

/**
 * Receives the device events that SbxBluetoothManager.dispatchUpdateEvent hands to every listener
 * in DeviceControl.listeners. Each method does nothing; a screen overrides the ones it needs.
 */
public abstract class AboutEventListener {

    public void onDeviceChanged() {
    }

    public void onUpdateSelection() {
    }

    public void onUpdateProfiles() {
    }

    public void onUpdateHwButton() {
    }

    public void onUpdateSettings() {
    }

    public void onUpdateFirmwareInfo() {
    }

    public void onProgressUpdated(boolean visible, boolean indeterminate, int progress) {
    }

    public void onUpdateBattery() {
    }

    public void onUpdateVolume(int domain) {
    }

    public void onError(int error) {
    }

    public void onAddonsUpdated(int event, int value1, int value2, Object extra) {
    }

    public void onAddonsPostData(int addonId, int transactionId, int dataType, int statusCode, byte[] data) {
    }

    public void onUpdateDeviceMode() {
    }

    public void onUpdateSDCardPlaybackFolderName() {
    }

    public void onUpdateSDCardPlaybackFileInfo() {
    }

    public void onUpdateSDCardRecordPlaybackFolderName() {
    }

    public void onUpdateSDCardRecordPlaybackFileInfo() {
    }

    public void onUpdateSDCardPlaybackMode() {
    }

    public void onPlaybackElapsed(long time) {
    }

    public void onRecordElapsed(long time) {
    }

    public void onRecordRemaining(long time) {
    }

    public void onMemoryInfoUpdated(long used, long free) {
    }
}
