/*
 * Receives add-on events from the listener base class and routes them into AddOnsDetailsActivity.
 * Most events become ActivityHandler message codes or Runnables posted on uiHandler, so the
 * activity work runs on that handler's thread; status and error events also write activity fields
 * directly. Every use of the handler checks uiHandler for null first, so events that arrive
 * without a handler are dropped. pendingAction links an earlier user action to the error events
 * that report its failure.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

class AddOnsCallback extends AboutEventListener
{
    final AddOnsDetailsActivity activity;

    AddOnsCallback(AddOnsDetailsActivity addonsactivity)
    {
        super();
        activity = addonsactivity;
    }

    @Override
    public void onProgressUpdated(boolean flag, boolean flag1, int i)
    {
    }

    @Override
    public void onUpdateSelection()
    {
        // Setting the package limits the REFRESH_VIEW broadcast to receivers in this app.
        Intent intent = new Intent();
        intent.setPackage(activity.getPackageName());
        intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
        activity.sendBroadcast(intent);
    }

    @Override
    public void onError(int error)
    {
        SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onError]");
        // Only error code 0 leaves the screen: it sets the static ConsoleActivity.addonsError flag
        // and then returns to the console; other codes are ignored.
        if (error == 0) {
            ConsoleActivity.addonsError = true;
            activity.returnToConsole();
        }
    }

    @Override
    public void onAddonsPostData(final int addonId, final int transactionId, final int dataType, final int statusCode, final byte data[])
    {
        SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData]");
        try
        {
            // Replies for other add-ons are dropped by comparing addonId; a matching reply goes to
            // PostAddonDataRunnable, which hands it to the page's JavaScript on the handler's
            // thread.
            if (addonId == activity.addonId && activity.uiHandler != null)
                activity.uiHandler.post(new PostAddonDataRunnable(this, dataType, data, transactionId, statusCode));
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void onUpdateProfiles()
    {
        if (activity.uiHandler != null)
        {
            // Removing before sending keeps at most one profile sync pending, however many updates
            // arrive.
            activity.uiHandler.removeMessages(9);
            activity.uiHandler.sendEmptyMessage(9);
        }
    }

    @Override
    public void onAddonsUpdated(int event, int value1, int value2, Object extra)
    {
        if (event == 0) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_LIST");

            if (activity.uiHandler != null) {
                // A new add-on list also drops any pending file-list query (code 2) and queues
                // only the app-list query (code 1).
                activity.uiHandler.removeMessages(1);
                activity.uiHandler.removeMessages(2);
                activity.uiHandler.sendEmptyMessage(1);
            }
        } else if (event == 1) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_MANIFEST");
        } else if (event == 2) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_PACKED_FILE");

            if (activity.uiHandler != null) {
                // Code 2 is replaced rather than stacked, so repeated packed-file events run
                // queryFileList once.
                activity.uiHandler.removeMessages(2);
                activity.uiHandler.sendEmptyMessage(2);
            }
        } else if (event == 3) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_MEM_INFO");
        } else if (event == 4) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ACTIVE");
        } else if (event == 5) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS");
            boolean previousFeatureEnabled = activity.featureEnabled;
            // The feature counts as enabled only when the device reports add-ons enabled and
            // ConsoleState.deviceName passes isSbxName; for example, true with a name that fails
            // isSbxName gives false.
            boolean enabled = DeviceControl.isAddonsEnabled();

            if (enabled && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                enabled = true;
            } else {
                enabled = false;
            }

            activity.featureEnabled = enabled;
            activity.installEnabled = DeviceControl.isInstallEnabled();
            activity.sdcardInitializing = DeviceControl.isSdcardInitializing();
            // Static flag set on every status event and never cleared here.
            AddOnsManager.statusReady = true;
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", (new StringBuilder()).append("[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS feature enabled - ").append(activity.featureEnabled).toString());
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", (new StringBuilder()).append("[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS install enabled - ").append(activity.installEnabled).toString());
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", (new StringBuilder()).append("[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS sdcard initializing - ").append(activity.sdcardInitializing).toString());

            // A change in the enabled state, for example from false to true, sends the user back
            // to the console; an unchanged state only queues a refresh (code 6) of the current
            // bar.
            if (activity.featureEnabled != previousFeatureEnabled) {
                activity.returnToConsole();
            } else if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(6);
                activity.uiHandler.sendEmptyMessage(6);
            }
        } else if (event == 6) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ERROR_AMX");
            // Error events 6, 7 and 8 follow one pattern: show an alert with their own message,
            // report the pending install, uninstall or copy (pendingAction 1, 2 or 3) to analytics
            // with result 1, then clear pendingAction.
            activity.showAlert(R.string.error, activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert), activity.getResources().getString(R.string.addons_error_amx));

            try {
                if (activity.pendingAction == 1) {
                    AnalyticsUtils.trackAddonInstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                } else if (activity.pendingAction == 2) {
                    AnalyticsUtils.trackAddonUninstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                } else if (activity.pendingAction == 3) {
                    AnalyticsUtils.trackAddonCopy((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // Resetting to 0 means a later error event with no new action is not reported again.
            activity.pendingAction = 0;
        } else if (event == 7) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ERROR_MEMORY");
            activity.showAlert(R.string.error, activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert), activity.getResources().getString(R.string.addons_error_memory));

            try {
                if (activity.pendingAction == 1) {
                    AnalyticsUtils.trackAddonInstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                } else if (activity.pendingAction == 2) {
                    AnalyticsUtils.trackAddonUninstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                } else if (activity.pendingAction == 3) {
                    AnalyticsUtils.trackAddonCopy((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            activity.pendingAction = 0;
        } else if (event == 8) {
            SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_ERROR_INVALID");
            activity.showAlert(R.string.error, activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert), activity.getResources().getString(R.string.addons_error_invalid));

            try {
                if (activity.pendingAction == 1) {
                    AnalyticsUtils.trackAddonInstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                } else if (activity.pendingAction == 2) {
                    AnalyticsUtils.trackAddonUninstall((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                } else if (activity.pendingAction == 3) {
                    AnalyticsUtils.trackAddonCopy((SbxApplication)activity.getApplication(), activity.addonItem.name, 1);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            activity.pendingAction = 0;
        }

    }

    @Override
    public void onUpdateHwButton() {
        if (activity.uiHandler != null) {
            // Hardware button changes queue code 8, which only sends the refresh broadcast.
            activity.uiHandler.removeMessages(8);
            activity.uiHandler.sendEmptyMessage(8);
        }
    }

    @Override
    public void onUpdateSettings() {
        if (activity.uiHandler != null) {
            // The options menu is invalidated through the handler rather than directly from this
            // callback.
            activity.uiHandler.post(new InvalidateMenuRunnable(this));
        }
    }

}
