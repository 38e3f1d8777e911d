package com.fennolor.apps.sbxconsole;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Handles service messages by their what code and logs each case's name. Codes 7 and 18 repost
 * themselves, and unknown codes are ignored.
 */
class ServiceMessageHandler extends Handler {
    final ConsoleService service;

    ServiceMessageHandler(ConsoleService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case 1: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_INIT_DATASOURCE]");
                this.service.initDataSource(false);
                return;
            }
            case 7: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_CHECK_DEVICE]");
                // Device not ready yet: poll again every 500 ms until the timeout runs out
                if ((ConsoleState.connectionState == 99) && (SbxBluetoothManager.getDeviceId() == SbxBluetoothManager.unsetId) && (this.service.waitElapsed < this.service.idleTimeout)) {
                    // waitElapsed grows in 500 ms steps to match the repost delay. Starting from
                    // 0, the seventh poll reaches 3500, which passes the 3000 threshold and brings
                    // up the wait screen.
                    this.service.waitElapsed = this.service.waitElapsed + 500;
                    if (this.service.uiHandler != null) {
                        // Removing before posting keeps at most one pending device check.
                        this.service.uiHandler.removeMessages(7);
                        this.service.uiHandler.sendEmptyMessageDelayed(7, 500L);
                    }
                    if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                        // Drops any pending wait, no-SBX or error screen request so that only the
                        // latest choice is shown.
                        this.service.uiHandler.removeMessages(8);
                        this.service.uiHandler.removeMessages(9);
                        this.service.uiHandler.removeMessages(10);
                        // Short waits of 3000 ms or less leave the current screen unchanged.
                        if (this.service.waitElapsed > 3000) {
                            this.service.uiHandler.sendEmptyMessage(8);
                        }
                    }
                } else {
                    // Applies the same 500 ms polling while state is 2 and Bluetooth is not yet
                    // connected.
                    if ((ConsoleState.connectionState == 2) && (!SbxBluetoothManager.isConnectedToSbx()) && (this.service.waitElapsed < this.service.idleTimeout)) {
                        this.service.waitElapsed = this.service.waitElapsed + 500;
                        if (this.service.uiHandler != null) {
                            this.service.uiHandler.removeMessages(7);
                            this.service.uiHandler.sendEmptyMessageDelayed(7, 500L);
                        }
                        if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                            this.service.uiHandler.removeMessages(8);
                            this.service.uiHandler.removeMessages(9);
                            this.service.uiHandler.removeMessages(10);
                            if (this.service.waitElapsed > 3000) {
                                this.service.uiHandler.sendEmptyMessage(8);
                            }
                        }
                    } else {
                        // Polling has ended. A state-2 wait that hit idleTimeout also lands here,
                        // because only the connection test failed.
                        if (ConsoleState.connectionState == 2) {
                            // lastDeviceId takes the state code itself, which is 2 here.
                            this.service.lastDeviceId = ConsoleState.connectionState;
                            this.service.lastDeviceName = ConsoleState.deviceName;
                            // needsRefresh is one-shot. It is cleared before the cards are
                            // reloaded and the session reset, so later checks skip this.
                            if (ConsoleState.syncPending) {
                                ConsoleState.syncPending = false;
                                DeviceManager.loadAllCards(this.service.mContext);
                                DeviceControl.clearPendingSync(this.service.mContext);
                            }
                            // Effects are committed only while a session is active, after any
                            // reset above.
                            if (DeviceControl.isConnected()) {
                                DeviceManager.commitAllEffects(this.service.mContext);
                            }
                            DeviceControl.updateDevice(this.service.mContext);
                            if (this.service.uiHandler != null) {
                                // Requests a single notification refresh, replacing one already
                                // queued.
                                this.service.uiHandler.removeMessages(17);
                                this.service.uiHandler.sendEmptyMessage(17);
                            }
                            SbxBluetoothManager.checkFirmwareUpdate(this.service.mContext);
                            DeviceControl.refreshDevice();
                            // Picks a screen only when the popup is visible. Connected gives a
                            // refresh (5). Otherwise autoRetry gives the no-SBX screen (9) and no
                            // autoRetry gives the error screen (10).
                            if (this.service.popupVisible) {
                                if (SbxBluetoothManager.isConnectedToSbx()) {
                                    if (this.service.uiHandler != null) {
                                        this.service.uiHandler.removeMessages(5);
                                        this.service.uiHandler.sendEmptyMessage(5);
                                    }
                                } else {
                                    if (this.service.uiHandler != null) {
                                        this.service.uiHandler.removeMessages(8);
                                        this.service.uiHandler.removeMessages(9);
                                        this.service.uiHandler.removeMessages(10);
                                        if (!this.service.autoRetry) {
                                            this.service.uiHandler.sendEmptyMessage(10);
                                        } else {
                                            this.service.uiHandler.sendEmptyMessage(9);
                                        }
                                    }
                                }
                            }
                        } else {
                            // State 99 with a positive scan state. Unlike states 2 and 1, this
                            // branch never commits effects.
                            if ((ConsoleState.connectionState == 99) && (SbxBluetoothManager.getDeviceId() > 0)) {
                                this.service.lastDeviceId = ConsoleState.connectionState;
                                this.service.lastDeviceName = ConsoleState.deviceName;
                                if (ConsoleState.syncPending) {
                                    ConsoleState.syncPending = false;
                                    DeviceManager.loadAllCards(this.service.mContext);
                                    DeviceControl.clearPendingSync(this.service.mContext);
                                }
                                DeviceControl.updateDevice(this.service.mContext);
                                if (this.service.uiHandler != null) {
                                    this.service.uiHandler.removeMessages(17);
                                    this.service.uiHandler.sendEmptyMessage(17);
                                }
                                SbxBluetoothManager.scheduleDelayedRequest(0);
                                if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                                    this.service.uiHandler.removeMessages(8);
                                    this.service.uiHandler.removeMessages(9);
                                    this.service.uiHandler.removeMessages(10);
                                    this.service.uiHandler.sendEmptyMessage(9);
                                }
                            } else {
                                // State 1 follows the same steps as state 2 but skips
                                // startMonitoring and Bluetooth setup, and always requests a
                                // refresh (5).
                                if (ConsoleState.connectionState == 1) {
                                    this.service.lastDeviceId = ConsoleState.connectionState;
                                    this.service.lastDeviceName = ConsoleState.deviceName;
                                    if (ConsoleState.syncPending) {
                                        ConsoleState.syncPending = false;
                                        DeviceManager.loadAllCards(this.service.mContext);
                                        DeviceControl.clearPendingSync(this.service.mContext);
                                    }
                                    if (DeviceControl.isConnected()) {
                                        DeviceManager.commitAllEffects(this.service.mContext);
                                    }
                                    if (this.service.uiHandler != null) {
                                        this.service.uiHandler.removeMessages(17);
                                        this.service.uiHandler.sendEmptyMessage(17);
                                    }
                                    SbxBluetoothManager.scheduleDelayedRequest(0);
                                    if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                                        this.service.uiHandler.removeMessages(5);
                                        this.service.uiHandler.sendEmptyMessage(5);
                                    }
                                } else {
                                    // Handles every remaining state, including state 99 when the
                                    // scan state is not positive, whether or not the wait timed
                                    // out.
                                    this.service.lastDeviceId = ConsoleState.connectionState;
                                    this.service.lastDeviceName = ConsoleState.deviceName;
                                    if (ConsoleState.syncPending) {
                                        ConsoleState.syncPending = false;
                                        DeviceManager.loadAllCards(this.service.mContext);
                                        DeviceControl.clearPendingSync(this.service.mContext);
                                    }
                                    if (DeviceControl.isConnected()) {
                                        DeviceManager.commitAllEffects(this.service.mContext);
                                    }
                                    if (this.service.uiHandler != null) {
                                        this.service.uiHandler.removeMessages(17);
                                        this.service.uiHandler.sendEmptyMessage(17);
                                    }
                                    SbxBluetoothManager.scheduleDelayedRequest(0);
                                    if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                                        this.service.uiHandler.removeMessages(8);
                                        this.service.uiHandler.removeMessages(9);
                                        this.service.uiHandler.removeMessages(10);
                                        this.service.uiHandler.sendEmptyMessage(9);
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 10: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_BTERROR_SCREEN]");
                // Messages 10, 9 and 8 share this pattern. The first screen request sets
                // waitScreenShown and clears statusScreenShown, and later ones leave both flags
                // alone.
                if (!this.service.waitScreenShown) {
                    this.service.waitScreenShown = true;
                    this.service.statusScreenShown = false;
                }
                // The screen is shown on every request, not only the first.
                this.service.showScreen(3);
                // Once message 11 has set statusScreenShown, the data source is not reinitialised.
                if (this.service.statusScreenShown) return;
                this.service.initDataSource(false);
                return;
            }
            case 9: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_NOSBX_SCREEN]");
                // Same as message 10 but shows screen 2.
                if (!this.service.waitScreenShown) {
                    this.service.waitScreenShown = true;
                    this.service.statusScreenShown = false;
                }
                this.service.showScreen(2);
                if (this.service.statusScreenShown) return;
                this.service.initDataSource(false);
                return;
            }
            case 17: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_FIRE_NOTIFICATION]");
                this.service.fireNotification();
                // setPackage limits the broadcast to this app's own receivers.
                Intent intent = new Intent();
                intent.setPackage(this.service.getPackageName());
                intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION");
                this.service.sendBroadcast(intent);
                return;
            }
            case 8: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_WAIT_SCREEN]");
                if (!this.service.waitScreenShown) {
                    this.service.waitScreenShown = true;
                    this.service.statusScreenShown = false;
                }
                this.service.showScreen(0);
                if (this.service.statusScreenShown) return;
                this.service.initDataSource(false);
                return;
            }
            case 6: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_REFRESH_DEVICE]");
                this.service.refreshDevice(false);
                Intent intent = new Intent();
                intent.setPackage(this.service.getPackageName());
                intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE");
                this.service.sendBroadcast(intent);
                // Listeners are notified after the in-app broadcast has been sent.
                SbxBluetoothManager.dispatchSdkCallback(ConsoleEventType.onDeviceChanged, null);
                return;
            }
            case 4: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_MEGAPHONE_TAB]");
                // A tabShowCount above 0 is passed as the flag. Without tabContainer, the
                // single-tab view is used instead.
                if (this.service.tabContainer != null) {
                    this.service.showMegaphoneTab((this.service.tabShowCount > 0) ? true : false);
                    return;
                }
                this.service.showSingleTabTwo((this.service.tabShowCount > 0) ? true : false);
                return;
            }
            case 11: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_SBXOFF_SCREEN]");
                // Message 11 builds the console-off screen, whose button turns the device on.
                this.service.resetStatusScreen();
                if (this.service.titleText != null) this.service.titleText.setText(R.string.console_off);
                if (this.service.messageText != null) this.service.messageText.setText("");
                if (this.service.actionButton != null) {
                    this.service.actionButton.setText(R.string.turn_on);
                    this.service.actionButton.setVisibility(0);
                    this.service.actionButton.setOnClickListener(new RetryClickListener2(this));
                }
                if (this.service.statusLayout != null) {
                    this.service.statusLayout.setVisibility(0);
                    this.service.statusLayout.bringToFront();
                }
                if (this.service.mainLayout != null) {
                    // mainLayout is raised last, so it sits on top while INVISIBLE.
                    this.service.mainLayout.setVisibility(4);
                    this.service.mainLayout.bringToFront();
                }
                // Stops messages 8, 9 and 10 from reinitialising the data source until message 5
                // clears it.
                this.service.statusScreenShown = true;
                return;
            }
            case 16: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SYNC_BUTTON_PROFILE]");
                DeviceManager.syncButtonProfiles(this.service.mContext);
                this.service.updateIndicator();
                return;
            }
            case 5: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_REFRESH]");
                // Clears statusScreenShown before reinitialising so that later screen messages
                // reinitialise again.
                this.service.showScreen(2);
                this.service.statusScreenShown = false;
                this.service.initDataSource(false);
                return;
            }
            case 2: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_SPEAKER_TAB]");
                if (this.service.tabContainer != null) {
                    this.service.showSpeakerTab((this.service.tabShowCount > 0) ? true : false);
                    return;
                }
                this.service.showSingleSpeakerTab((this.service.tabShowCount > 0) ? true : false);
                return;
            }
            case 3: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_CRYSTALVOICE_TAB]");
                if (this.service.tabContainer != null) {
                    this.service.showCrystalVoiceTab((this.service.tabShowCount > 0) ? true : false);
                    return;
                }
                this.service.showSingleCrystalVoiceTab((this.service.tabShowCount > 0) ? true : false);
                return;
            }
            case 12: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_CHANGE_BACKGROUND]");
                this.service.changeBackground(this.service.backgroundId, true);
                return;
            }
            case 13: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_UPDATE_INDICATOR]");
                this.service.updateIndicator();
                return;
            }
            case 14: {
                // Messages 14 and 15 are not logged.
                this.service.updateLayoutState();
                return;
            }
            case 15: {
                this.service.updateControlState();
                return;
            }
            case 18: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_UPDATE_BATTERY]");
                // Reposts on this handler itself, not on uiHandler, and removing the pending
                // message first keeps only one poll pending.
                DeviceControl.pollBattery();
                // Poll the battery level again in five minutes
                this.removeMessages(18);
                this.sendEmptyMessageDelayed(18, 300000L);
                return;
            }
            case 19: {
                this.service.stopSelf();
                return;
            }
            default: {
                return;
            }
        }
    }
}
