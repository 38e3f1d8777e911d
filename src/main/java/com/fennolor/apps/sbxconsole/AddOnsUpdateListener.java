/*
 * Turns add-on update events, numbered 0 to 8, into work for the MainFragment it was built with:
 * queued messages on the fragment's uiHandler, refreshed status flags, or an error dialog. Each
 * message code is removed before it is sent again, so a burst of the same event leaves only one
 * pending message of that code. Events 1 and 4 only log, and an id outside 0 to 8 matches no
 * branch and does nothing. When uiHandler is null, the events that post messages are dropped
 * without any other effect.
 */
package com.fennolor.apps.sbxconsole;

class AddOnsUpdateListener extends AboutEventListener {
    final MainFragment fragment;

    AddOnsUpdateListener(MainFragment fragment1) {
        super();
        fragment = fragment1;
    }

    @Override
    public void onAddonsUpdated(int eventId, int param1, int param2, Object data) {
        if (eventId == 0) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_LIST");
            if (fragment.uiHandler != null) {
                // Clearing codes 3 to 6 before sending 3 lets a list refresh replace any pending
                // messages 4, 5 and 6, so after a burst of list events only one code 3 waits.
                fragment.uiHandler.removeMessages(3);
                fragment.uiHandler.removeMessages(4);
                fragment.uiHandler.removeMessages(5);
                fragment.uiHandler.removeMessages(6);
                fragment.uiHandler.sendEmptyMessage(3);
            }
        } else if (eventId == 1) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_MANIFEST");
        } else if (eventId == 2) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_PACKED_FILE");
            if (fragment.uiHandler != null) {
                // Only code 5 is cleared here, so a pending list refresh (code 3) survives a
                // packed-file event.
                fragment.uiHandler.removeMessages(5);
                fragment.uiHandler.sendEmptyMessage(5);
            }
        } else if (eventId == 3) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_MEM_INFO");
            if (fragment.uiHandler != null) {
                // Code 2 is separate from codes 3 to 6, so event 0 never clears it and this event
                // never clears them.
                fragment.uiHandler.removeMessages(2);
                fragment.uiHandler.sendEmptyMessage(2);
            }
        } else if (eventId == 4) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ACTIVE");
        } else if (eventId == 5) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS");

            // Status fields are updated before speaker status and hardware info are requested.
            // AddOnsManager.statusReady is set even when features turn out disabled.
            fragment.featureEnabled = DeviceControl.isAddonsEnabled() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName);
            fragment.installEnabled = DeviceControl.isInstallEnabled();
            fragment.sdcardInitializing = DeviceControl.isSdcardInitializing();
            AddOnsManager.statusReady = true;

            SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS feature enabled - " + fragment.featureEnabled);
            SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS install enabled - " + fragment.installEnabled);
            SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS sdcard initializing - " + fragment.sdcardInitializing);

            // Both requests go out only when connectionState is 2, the manager reports an SBX
            // connection and the name passes isSbxName; if any test fails, both are skipped, but
            // the flags above are already updated.
            if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                SbxBluetoothManager.requestSpeakerStatus();
                SbxBluetoothManager.requestHwInfo();
            }
        } else if (eventId == 6) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ERROR_AMX");
            // The three error events share the alert icon and the error title and differ only in
            // the message string resource.
            fragment.showErrorMessage(R.string.error, fragment.getHostContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), fragment.getHostContext().getResources().getString(R.string.addons_error_amx));
        } else if (eventId == 7) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ERROR_MEMORY");
            fragment.showErrorMessage(R.string.error, fragment.getHostContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), fragment.getHostContext().getResources().getString(R.string.addons_error_memory));
        } else if (eventId == 8) {
            SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ERROR_INVALID");
            fragment.showErrorMessage(R.string.error, fragment.getHostContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), fragment.getHostContext().getResources().getString(R.string.addons_error_invalid));
        }
    }
}
