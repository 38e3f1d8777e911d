/*
 * Dispatches the console activity's UI messages by code and changes the activity's fields
 * directly. Code 1 reloads the data source and codes 2 to 4 update layout. Codes 8 and 9 form a
 * connection polling loop, and codes 10 to 13 choose a status screen. Codes 14 to 20 refresh the
 * background, indicators, bottom bar, blink, profiles and progress spinner. Message 8 resets the
 * poll counter and schedules 9. Each 9 either reschedules itself after 500 ms, adding 500 to
 * currentMode2 until it reaches timeoutMillis, or settles on the connection state and posts 5, 11
 * or 12.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ConsoleHandler extends Handler {

   /**
    * The activity whose fields each case reads and writes; TurnOnClickListener also reaches the
    * activity through this field.
    */
   final ConsoleActivity activity;

   ConsoleHandler(ConsoleActivity activity) {
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message msg) {
      switch (msg.what) {
         case 1:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_INIT_DATASOURCE]");
            activity.initDataSource(false);
            break;
         case 2:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_SPEAKER_TAB]");
            // Layout updates are skipped until viewPager exists; activeMode > 0 is passed as the
            // flag, and cases 3 and 4 follow the same rule.
            if (activity.viewPager != null) {
               activity.updateLayout(activity.activeMode > 0);
            }
            break;
         case 3:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_CRYSTALVOICE_TAB]");
            if (activity.viewPager != null) {
               activity.applyPanelLayout(activity.activeMode > 0);
            }
            break;
         case 4:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_ADDONS_TAB]");
            if (activity.viewPager != null) {
               activity.applyLayoutState(activity.activeMode > 0);
            }
            break;
         case 5:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_REFRESH]");
            // Refresh shows status mode 2 and clears hasShownCards before reloading the data
            // source.
            activity.updateStatusForMode(2);
            activity.hasShownCards = false;
            activity.initDataSource(false);
            break;
         case 6:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_REFRESH_DEVICE]");
            activity.refreshState(false);
            break;
         case 7:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_REFRESH_DEVICE_OPEN_DRAWER]");
            if (activity.drawerLayout != null) {
               // Sets lock mode 2 on drawerPanel; syncState keeps the toggle icon in step with the
               // drawer.
               activity.drawerLayout.setDrawerLockMode(2, activity.drawerPanel);
               activity.updateActionBar(false, false);
               if (activity.drawerToggle != null) {
                  activity.drawerToggle.syncState();
               }
            }
            break;
         case 8:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_REFRESH_DEVICE_CLOSE_DRAWER]");
            // Clears isPaused, closes the drawer and sets lock mode 0 before the device poll is
            // scheduled.
            activity.isPaused = false;
            if (activity.drawerLayout != null) {
               activity.drawerLayout.closeDrawer(activity.drawerPanel);
               activity.drawerLayout.setDrawerLockMode(0, activity.drawerPanel);
               if (activity.drawerToggle != null) {
                  activity.drawerToggle.syncState();
               }
            }

            // connectWait holds when the state is 2 but isConnectedToSbx returns false; it selects
            // a slower first poll below.
            boolean connectWait = ConsoleState.connectionState == 2 && !SbxBluetoothManager.isConnectedToSbx();
            // Resets the elapsed counter and sets the default limit that message 9 compares
            // against. At 500 per poll, 25000 allows 50 polls (0, 500, ... 24500) before the state
            // is settled.
            activity.currentMode2 = 0;
            activity.timeoutMillis = 25000;
            if (activity.uiHandler != null) {
               // Drops any queued 9 so only one poll chain runs.
               activity.uiHandler.removeMessages(9);
               // First delay: 200 ms when not waiting; while waiting, 1200 ms with a 10000 ms
               // limit (20 polls) in bluetoothOfflineMode, otherwise 1000 ms; 500 ms when the
               // state is neither 1 nor 2 and offline browsing is off.
               if (ConsoleState.connectionState == 2 || ConsoleState.connectionState == 1 || activity.offlineBrowsingMode) {
                  if (!connectWait) {
                     activity.uiHandler.sendEmptyMessageDelayed(9, 200L);
                  } else if (activity.bluetoothOfflineMode) {
                     activity.timeoutMillis = 10000;
                     activity.uiHandler.sendEmptyMessageDelayed(9, 1200L);
                  } else {
                     activity.uiHandler.sendEmptyMessageDelayed(9, 1000L);
                  }
               } else {
                  activity.uiHandler.sendEmptyMessageDelayed(9, 500L);
               }
            }
            break;
         case 9:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_CHECK_DEVICE]");
            // Keeps polling while state 99 has no device id yet, meaning getDeviceId still equals
            // unsetId, and the limit is not reached.
            if (ConsoleState.connectionState == 99 && SbxBluetoothManager.getDeviceId() == SbxBluetoothManager.unsetId && activity.currentMode2 < activity.timeoutMillis) {
               activity.currentMode2 += 500;
               if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(9);
                  activity.uiHandler.sendEmptyMessageDelayed(9, 500L);
               }

               // Each poll cancels queued status screens. Once more than 3000 ms is counted, the
               // wait screen (10) is posted. Example: the seventh poll raises currentMode2 to
               // 3500, the first value above 3000.
               if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(10);
                  activity.uiHandler.removeMessages(11);
                  activity.uiHandler.removeMessages(12);
                  if (activity.currentMode2 > 3000) {
                     activity.uiHandler.sendEmptyMessage(10);
                  }
               }
            } else if (ConsoleState.connectionState == 2 && !SbxBluetoothManager.isConnectedToSbx() && activity.currentMode2 < activity.timeoutMillis) {
               activity.currentMode2 += 500;
               if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(9);
                  activity.uiHandler.sendEmptyMessageDelayed(9, 500L);
               }

               if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(10);
                  activity.uiHandler.removeMessages(11);
                  activity.uiHandler.removeMessages(12);
                  if (activity.currentMode2 > 3000) {
                     activity.uiHandler.sendEmptyMessage(10);
                  }
               }
            } else if (ConsoleState.connectionState == 2) {
               activity.deviceType = ConsoleState.connectionState;
               activity.deviceAddress = ConsoleState.deviceAddress;
               // syncPending is cleared before loading, so a later settled poll does not load the
               // cards again.
               if (ConsoleState.syncPending) {
                  ConsoleState.syncPending = false;
                  DeviceManager.loadAllCards(activity.context);
                  DeviceControl.clearPendingSync(activity.context);
               }

               if (DeviceControl.isConnected()) {
                  DeviceManager.commitAllEffects(activity.context);
               }

               DeviceControl.updateDevice(activity.context);
               SbxBluetoothManager.checkFirmwareUpdate(activity.context);
               DeviceControl.refreshDevice();
               // A live connection goes to refresh (5). Reached after the limit without one, it
               // shows no-SBX (11) in bluetoothOfflineMode, otherwise the Bluetooth error screen
               // (12).
               if (SbxBluetoothManager.isConnectedToSbx()) {
                  if (activity.uiHandler != null) {
                     activity.uiHandler.removeMessages(5);
                     activity.uiHandler.sendEmptyMessage(5);
                  }
               } else if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(10);
                  activity.uiHandler.removeMessages(11);
                  activity.uiHandler.removeMessages(12);
                  if (activity.bluetoothOfflineMode) {
                     activity.uiHandler.sendEmptyMessage(11);
                  } else {
                     activity.uiHandler.sendEmptyMessage(12);
                  }
               }
            } else if (ConsoleState.connectionState == 99 && SbxBluetoothManager.getDeviceId() > 0) {
               activity.deviceType = ConsoleState.connectionState;
               activity.deviceAddress = ConsoleState.deviceAddress;
               if (ConsoleState.syncPending) {
                  ConsoleState.syncPending = false;
                  DeviceManager.loadAllCards(activity.context);
                  DeviceControl.clearPendingSync(activity.context);
               }

               DeviceControl.updateDevice(activity.context);
               SbxBluetoothManager.scheduleDelayedRequest(0);
               if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(10);
                  activity.uiHandler.removeMessages(11);
                  activity.uiHandler.removeMessages(12);
                  activity.uiHandler.sendEmptyMessage(11);
               }
            } else if (ConsoleState.connectionState == 1) {
               activity.deviceType = ConsoleState.connectionState;
               activity.deviceAddress = ConsoleState.deviceAddress;
               if (ConsoleState.syncPending) {
                  ConsoleState.syncPending = false;
                  DeviceManager.loadAllCards(activity.context);
                  DeviceControl.clearPendingSync(activity.context);
               }

               if (DeviceControl.isConnected()) {
                  DeviceManager.commitAllEffects(activity.context);
               }

               SbxBluetoothManager.scheduleDelayedRequest(0);
               if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(5);
                  activity.uiHandler.sendEmptyMessage(5);
               }
            } else {
               activity.deviceType = ConsoleState.connectionState;
               activity.deviceAddress = ConsoleState.deviceAddress;
               if (ConsoleState.syncPending) {
                  ConsoleState.syncPending = false;
                  DeviceManager.loadAllCards(activity.context);
                  DeviceControl.clearPendingSync(activity.context);
               }

               if (DeviceControl.isConnected()) {
                  DeviceManager.commitAllEffects(activity.context);
               }

               SbxBluetoothManager.scheduleDelayedRequest(0);
               if (activity.uiHandler != null) {
                  activity.uiHandler.removeMessages(10);
                  activity.uiHandler.removeMessages(11);
                  activity.uiHandler.removeMessages(12);
                  activity.uiHandler.sendEmptyMessage(11);
               }
            }
            break;
         case 10:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_WAIT_SCREEN]");
            // Cases 10 to 12 clear hasShownCards on the first switch into offlineBrowsingMode, so
            // initDataSource runs. While already offline they reload only if hasShownCards is
            // still false.
            if (!activity.offlineBrowsingMode) {
               activity.offlineBrowsingMode = true;
               activity.hasShownCards = false;
            }

            // The wait screen uses status mode 0; 11 uses 2 and 12 uses 3.
            activity.updateStatusForMode(0);
            if (!activity.hasShownCards) {
               activity.initDataSource(false);
            }
            break;
         case 11:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_NOSBX_SCREEN]");
            if (!activity.offlineBrowsingMode) {
               activity.offlineBrowsingMode = true;
               activity.hasShownCards = false;
            }

            activity.updateStatusForMode(2);
            if (!activity.hasShownCards) {
               activity.initDataSource(false);
            }
            break;
         case 12:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_BTERROR_SCREEN]");
            if (!activity.offlineBrowsingMode) {
               activity.offlineBrowsingMode = true;
               activity.hasShownCards = false;
            }

            activity.updateStatusForMode(3);
            if (!activity.hasShownCards) {
               activity.initDataSource(false);
            }
            break;
         case 13:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_SBXOFF_SCREEN]");
            // Off screen: resets state, shows the console-off title and a Turn On button wired to
            // TurnOnClickListener, and puts detailView in front of an invisible homeView.
            activity.resetState();
            activity.updateActionBar(false, true);
            if (activity.emptyTitle != null) {
               activity.emptyTitle.setText(R.string.console_off);
            }

            if (activity.emptyText != null) {
               activity.emptyText.setText("");
            }

            if (activity.emptyButton != null) {
               activity.emptyButton.setText(R.string.turn_on);
               activity.emptyButton.setVisibility(View.VISIBLE);
               activity.emptyButton.setOnClickListener(new TurnOnClickListener(this));
            }

            if (activity.detailView != null) {
               activity.detailView.setVisibility(View.VISIBLE);
               activity.detailView.bringToFront();
            }

            if (activity.homeView != null) {
               activity.homeView.setVisibility(View.INVISIBLE);
               activity.homeView.bringToFront();
            }

            // Marks the cards as shown, so cases 10 to 12 skip initDataSource until the flag is
            // cleared, as cases 5 and 10 to 12 do.
            activity.hasShownCards = true;
            break;
         case 14:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_CHANGE_BACKGROUND]");
            activity.crossfadeBackground(activity.currentMode, true);
            break;
         case 15:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_UPDATE_INDICATOR]");
            activity.refreshViews();
            break;
         case 16:
            activity.updateBottomBar();
            break;
         case 17:
            activity.startBlink();
            break;
         case 18:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SYNC_BUTTON_PROFILE]");
            // Button profiles are synced before refreshViews so the redrawn views reflect them.
            DeviceManager.syncButtonProfiles(activity.context);
            activity.refreshViews();
            break;
         case 19:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_SHOW_PROGRESS]");
            activity.setProgressBarIndeterminateVisibility(true);
            break;
         case 20:
            SbxLog.logDebug("SbxConsole.ConsoleActivity", "[MSG_HIDE_PROGRESS]");
            activity.setProgressBarIndeterminateVisibility(false);
      }

   }
}
