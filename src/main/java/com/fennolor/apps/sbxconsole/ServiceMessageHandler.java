/*
 * Runs ConsoleService's numbered UI messages, most of which log their name and then act on the
 * service's views, flags or device classes. Message 7 checks the device: while the connection is
 * not ready it reposts itself every 500 ms. Once the connection is settled, it reloads cards when
 * a sync is pending, refreshes the notification via 17, and asks for a refresh (5) or the wait
 * (8), no-SBX (9) or error (10) screen. Those screens, refresh 5 and the console-off screen 11
 * share the bottomBarEnabled and tabChangePending flags that decide whether initDataSource runs.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Reads and writes the service's fields directly, so retryCount, popupVisible, tabChangePending
 * and the other flags are state shared between this handler and the service.
 */
class ServiceMessageHandler extends Handler {
    final ConsoleService service;

    /**
     * The no-argument Handler constructor binds this handler to the Looper of the thread that
     * creates it, so every message below runs on that thread.
     */
    ServiceMessageHandler(ConsoleService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case 1: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_INIT_DATASOURCE]");
                // Reinitialises without looking at tabChangePending, unlike the screen messages.
                this.service.initDataSource(false);
                return;
            }
            // Conditions are tried in order. State 99 with an unset id, and state 2 without
            // isConnectedToSbx, keep polling while retryCount is below idleTimeout. Otherwise the
            // settled branches handle state 2, state 99 with an id above 0, state 1, and
            // everything else.
            case 7: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_CHECK_DEVICE]");
                // Device not ready yet: poll again every 500 ms until the timeout runs out
                if ((ConsoleState.connectionState == 99) && (SbxBluetoothManager.getDeviceId() == SbxBluetoothManager.unsetId) && (this.service.retryCount < this.service.idleTimeout)) {
                    // retryCount grows in 500 ms steps to match the repost delay. Starting from
                    // 0, the seventh poll reaches 3500, which passes the 3000 threshold and brings
                    // up the wait screen.
                    this.service.retryCount = this.service.retryCount + 500;
                    // Removing a queued 7 before reposting means a check already pending from
                    // elsewhere is replaced rather than doubled.
                    if (this.service.uiHandler != null) {
                        this.service.uiHandler.removeMessages(7);
                        this.service.uiHandler.sendEmptyMessageDelayed(7, 500L);
                    }
                    // Screen requests 8, 9 and 10 are cleared together so no older screen choice
                    // runs; below the threshold nothing new is sent and the current screen stays.
                    if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                        this.service.uiHandler.removeMessages(8);
                        this.service.uiHandler.removeMessages(9);
                        this.service.uiHandler.removeMessages(10);
                        // With an idleTimeout of 3000 or less, polling from 0 stops before
                        // retryCount can pass 3000, so the wait screen is not requested. For 3000,
                        // the last poll sets it to exactly 3000, which is not greater.
                        if (this.service.retryCount > 3000) {
                            this.service.uiHandler.sendEmptyMessage(8);
                        }
                    }
                } else {
                    // Once retryCount reaches idleTimeout, neither waiting branch matches, so a
                    // device that is still not ready falls through to the settled handling below.
                    // retryCount is not reset in this method.
                    if ((ConsoleState.connectionState == 2) && (!SbxBluetoothManager.isConnectedToSbx()) && (this.service.retryCount < this.service.idleTimeout)) {
                        this.service.retryCount = this.service.retryCount + 500;
                        if (this.service.uiHandler != null) {
                            this.service.uiHandler.removeMessages(7);
                            this.service.uiHandler.sendEmptyMessageDelayed(7, 500L);
                        }
                        if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                            this.service.uiHandler.removeMessages(8);
                            this.service.uiHandler.removeMessages(9);
                            this.service.uiHandler.removeMessages(10);
                            if (this.service.retryCount > 3000) {
                                this.service.uiHandler.sendEmptyMessage(8);
                            }
                        }
                    } else {
                        // Every settled branch first stores the state number as lastDeviceId and
                        // deviceAddress as lastDeviceName. State 2 also lands here after its wait
                        // times out.
                        if (ConsoleState.connectionState == 2) {
                            this.service.lastDeviceId = ConsoleState.connectionState;
                            this.service.lastDeviceName = ConsoleState.deviceAddress;
                            // syncPending is one-shot. It is cleared before the cards are
                            // reloaded and the session reset, so later checks skip this.
                            if (ConsoleState.syncPending) {
                                ConsoleState.syncPending = false;
                                DeviceManager.loadAllCards(this.service.mContext);
                                DeviceControl.clearPendingSync(this.service.mContext);
                            }
                            // Effects are committed only when DeviceControl reports a connection;
                            // the state 99 branch below skips this step entirely.
                            if (DeviceControl.isConnected()) {
                                DeviceManager.commitAllEffects(this.service.mContext);
                            }
                            DeviceControl.updateDevice(this.service.mContext);
                            // Replacing a queued 17 leaves one notification refresh pending.
                            if (this.service.uiHandler != null) {
                                this.service.uiHandler.removeMessages(17);
                                this.service.uiHandler.sendEmptyMessage(17);
                            }
                            // Only state 2 runs checkFirmwareUpdate and refreshDevice; the other
                            // settled branches call scheduleDelayedRequest(0) instead.
                            SbxBluetoothManager.checkFirmwareUpdate(this.service.mContext);
                            DeviceControl.refreshDevice();
                            // Picks a screen only when the popup is visible. Connected gives a
                            // refresh (5). Otherwise offlineMode gives the no-SBX screen (9) and no
                            // offlineMode gives the error screen (10).
                            if (this.service.popupVisible) {
                                // The connection is checked again here because a timed-out wait
                                // also reaches this branch.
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
                                        if (!this.service.offlineMode) {
                                            this.service.uiHandler.sendEmptyMessage(10);
                                        } else {
                                            this.service.uiHandler.sendEmptyMessage(9);
                                        }
                                    }
                                }
                            }
                        } else {
                            // State 99 with an id above 0 commits no effects. When the popup is
                            // visible, it asks for the no-SBX screen without checking
                            // isConnectedToSbx. A state 99 with an id of 0 or below ends in the
                            // last branch.
                            if ((ConsoleState.connectionState == 99) && (SbxBluetoothManager.getDeviceId() > 0)) {
                                this.service.lastDeviceId = ConsoleState.connectionState;
                                this.service.lastDeviceName = ConsoleState.deviceAddress;
                                if (ConsoleState.syncPending) {
                                    ConsoleState.syncPending = false;
                                    DeviceManager.loadAllCards(this.service.mContext);
                                    DeviceControl.clearPendingSync(this.service.mContext);
                                }
                                // updateDevice runs for state 99 as for state 2, but no firmware
                                // check or refreshDevice follows.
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
                                    // Screen 9 is requested here regardless of offlineMode, unlike
                                    // state 2.
                                    this.service.uiHandler.sendEmptyMessage(9);
                                }
                            } else {
                                // State 1 follows the same steps as state 2 but skips
                                // updateDevice and Bluetooth setup, and always requests a
                                // refresh (5).
                                if (ConsoleState.connectionState == 1) {
                                    this.service.lastDeviceId = ConsoleState.connectionState;
                                    this.service.lastDeviceName = ConsoleState.deviceAddress;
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
                                    // State 1 requests a refresh without checking
                                    // isConnectedToSbx, unlike state 2.
                                    if ((this.service.popupVisible) && (this.service.uiHandler != null)) {
                                        this.service.uiHandler.removeMessages(5);
                                        this.service.uiHandler.sendEmptyMessage(5);
                                    }
                                } else {
                                    // Any other state, or state 99 with an id of 0 or below, runs
                                    // the state-1 steps but asks for the no-SBX screen (9) instead
                                    // of a refresh.
                                    this.service.lastDeviceId = ConsoleState.connectionState;
                                    this.service.lastDeviceName = ConsoleState.deviceAddress;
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
                // bottomBarEnabled and clears tabChangePending, and later ones leave both flags
                // alone.
                if (!this.service.bottomBarEnabled) {
                    this.service.bottomBarEnabled = true;
                    this.service.tabChangePending = false;
                }
                // Each screen message passes its own code: 3 here, 2 for message 9, 0 for message
                // 8; refresh 5 also passes 2.
                this.service.updateOfflineMessage(3);
                // Once message 11 has set tabChangePending, the data source is not reinitialised.
                if (this.service.tabChangePending) return;
                this.service.initDataSource(false);
                return;
            }
            case 9: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_NOSBX_SCREEN]");
                if (!this.service.bottomBarEnabled) {
                    this.service.bottomBarEnabled = true;
                    this.service.tabChangePending = false;
                }
                this.service.updateOfflineMessage(2);
                if (this.service.tabChangePending) return;
                this.service.initDataSource(false);
                return;
            }
            case 17: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_FIRE_NOTIFICATION]");
                // The notification is updated first, then receivers in this app's package get a
                // REFRESH_NOTIFICATION broadcast.
                this.service.updateForegroundNotification();
                Intent intent = new Intent();
                intent.setPackage(this.service.getPackageName());
                intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION");
                this.service.sendBroadcast(intent);
                return;
            }
            case 8: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_WAIT_SCREEN]");
                if (!this.service.bottomBarEnabled) {
                    this.service.bottomBarEnabled = true;
                    this.service.tabChangePending = false;
                }
                this.service.updateOfflineMessage(0);
                if (this.service.tabChangePending) return;
                this.service.initDataSource(false);
                return;
            }
            case 6: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_REFRESH_DEVICE]");
                // refreshDataState runs before both the REFRESH_DEVICE broadcast and the
                // onDeviceChanged SDK callback, so they are sent after the service state is
                // refreshed.
                this.service.refreshDataState(false);
                Intent intent = new Intent();
                intent.setPackage(this.service.getPackageName());
                intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE");
                this.service.sendBroadcast(intent);
                SbxBluetoothManager.dispatchSdkCallback(ConsoleEventType.onDeviceChanged, null);
                return;
            }
            case 4: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_MEGAPHONE_TAB]");
                // A panelState above 0 is passed as the flag. Without viewPager, the
                // single-tab view is used instead.
                if (this.service.viewPager != null) {
                    this.service.showTabTwo(this.service.panelState > 0);
                    return;
                }
                this.service.showEmptyPanel(this.service.panelState > 0);
                return;
            }
            case 11: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_SBXOFF_SCREEN]");
                // Builds the console-off screen. Each view is null-checked on its own, so a
                // missing view is skipped and the rest are still set up.
                this.service.resetPanels();
                // emptyText is set to an empty string so any earlier text there is cleared.
                if (this.service.emptyTitle != null) this.service.emptyTitle.setText(R.string.console_off);
                if (this.service.emptyText != null) this.service.emptyText.setText("");
                if (this.service.emptyButton != null) {
                    this.service.emptyButton.setText(R.string.turn_on);
                    this.service.emptyButton.setVisibility(View.VISIBLE);
                    // setOnClickListener replaces the earlier listener, so repeating message 11
                    // leaves one RetryClickListener2 on the button.
                    this.service.emptyButton.setOnClickListener(new RetryClickListener2(this));
                }
                if (this.service.emptyView != null) {
                    // The empty view is shown and moved to the top of its parent's drawing order.
                    this.service.emptyView.setVisibility(View.VISIBLE);
                    this.service.emptyView.bringToFront();
                }
                if (this.service.mainPanelView != null) {
                    this.service.mainPanelView.setVisibility(View.INVISIBLE);
                    this.service.mainPanelView.bringToFront();
                }
                // The flag stays set until message 5 clears it or a screen message finds
                // bottomBarEnabled false.
                this.service.tabChangePending = true;
                return;
            }
            case 16: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SYNC_BUTTON_PROFILE]");
                // Profiles are synced before the Bluetooth layout is redrawn; message 13 does the
                // redraw alone.
                DeviceManager.syncButtonProfiles(this.service.mContext);
                this.service.refreshBluetoothLayout();
                return;
            }
            case 5: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_REFRESH]");
                // Clears tabChangePending before reinitialising so that later screen messages
                // reinitialise again.
                this.service.updateOfflineMessage(2);
                this.service.tabChangePending = false;
                this.service.initDataSource(false);
                return;
            }
            case 2: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_SPEAKER_TAB]");
                // Same routing as message 4, with the tab-zero methods; message 3 below uses the
                // tab-one ones.
                if (this.service.viewPager != null) {
                    this.service.showTabZero(this.service.panelState > 0);
                    return;
                }
                this.service.showSingleTabZero(this.service.panelState > 0);
                return;
            }
            case 3: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_SHOW_CRYSTALVOICE_TAB]");
                if (this.service.viewPager != null) {
                    this.service.showTabOne(this.service.panelState > 0);
                    return;
                }
                this.service.showSingleTabOne(this.service.panelState > 0);
                return;
            }
            case 12: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_CHANGE_BACKGROUND]");
                // Reads pendingTab when the message runs, so the field must be set before 12 is
                // sent.
                this.service.updateBackgroundTransition(this.service.pendingTab, true);
                return;
            }
            case 13: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_UPDATE_INDICATOR]");
                this.service.refreshBluetoothLayout();
                return;
            }
            case 14: {
                // Messages 14 and 15 skip logging and call straight into the service's bottom-bar
                // methods.
                this.service.updateBottomBar();
                return;
            }
            case 15: {
                this.service.blinkBottomBarIcon();
                return;
            }
            case 18: {
                SbxLog.logDebug("SbxConsole.ConsoleService", "[MSG_UPDATE_BATTERY]");
                // Rescheduling posts to this handler directly rather than service.uiHandler, so it
                // does not depend on uiHandler being set.
                DeviceControl.pollBattery();
                // Poll the battery level again in five minutes
                this.removeMessages(18);
                // Removing the queued 18 just before keeps one poll pending however often 18
                // arrives.
                this.sendEmptyMessageDelayed(18, 300000L);
                return;
            }
            case 19: {
                // Stops the service from inside its own handler; no other cleanup happens in this
                // case.
                this.service.stopSelf();
                return;
            }
            // Any other message number is ignored.
            default: {
                return;
            }
        }
    }
}
