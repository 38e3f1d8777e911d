/*
 * Checks on its own thread whether newer firmware is offered for the current product. run holds a
 * wake lock, clears the shared FirmwareInfo fields, downloads and parses the default JSON, and may
 * wait briefly for the connected device to report its firmware version. If the offered version is
 * newer, it follows the minVersion chain through version-specific JSON files until the running
 * version meets the minimum. It then stores the upgrade info, sets
 * ConsoleState.firmwareUpdateState to 1 and starts ConsoleService; otherwise it sets the state to
 * 0 and starts the service the same way. Every exit goes through finally, which clears running,
 * releases the wake lock and reports to the listener.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

final class FirmwareCheckThread extends TrackedThread
{
    /**
     * context serves the wake lock, every JSON download and the ConsoleService start.
     * userInitiated and listener are handed, together with this thread, to each download call, and
     * listener also receives the final callback.
     */
    final Context context;
    final boolean userInitiated;
    final FirmwareCheckListener listener;

    FirmwareCheckThread(Context context, boolean userInitiated,
                        FirmwareCheckListener listener)
    {
        super();

        this.context = context;
        this.userInitiated = userInitiated;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[CheckFirmwareThread] start.");
        // running is set again here, so it is true even when run is called directly instead of
        // through start.
        running = true;
        PowerManager.WakeLock wakeLock = null;
        try
        {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // The lock is reference counted and acquired once. finally releases it once if it is
            // still held, which balances this acquire on every exit.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                                        | PowerManager.ON_AFTER_RELEASE,
                                        "SbxConsole.SbxFirmwareUpgradeManager");

            if (wakeLock != null)
            {
                wakeLock.setReferenceCounted(true);
                wakeLock.acquire();
            }

            // reset firmware info
            FirmwareInfo.productName = "";
            FirmwareInfo.version = "";
            FirmwareInfo.minVersion = "";
            FirmwareInfo.downloadUrl = "";
            FirmwareInfo.checksum = "";
            FirmwareInfo.fileSize = 0;
            FirmwareInfo.releaseNotes = "";
            FirmwareInfo.buildNumber = 0;

            String productName = FirmwareManager.getProductName();
            // The product name fills both %2$s slots, so with base B and product P the URL is
            // B/P/P_default.json.
            String jsonUrl = String.format("%1$s/%2$s/%2$s_default.json",
                                           FirmwareManager.getVersionUrl(),
                                           productName);

            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread.run> default jsonUrl: " + jsonUrl);

            String jsonData = FirmwareManager.downloadFirmwareJsonFile(
                                context, userInitiated, listener, this, jsonUrl);

            // A missing download or a failed parse marks the run failed and returns; finally then
            // passes failed true to the listener.
            if (jsonData == null)
            {
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager",
                        "[CheckFirmwareThread] no json data file.");
                failed = true;
                return;
            }

            FirmwareInfo2 firmwareInfo = new FirmwareInfo2();
            if (!FirmwareManager.parseJsonFile(jsonData, firmwareInfo))
            {
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager",
                        "[CheckFirmwareThread] json data is invalid.");
                failed = true;
                return;
            }

            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> <------- Default json file ------->");
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> ProductName: " + firmwareInfo.productName);
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> Version: " + firmwareInfo.version);
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> MinVersion: " + firmwareInfo.minVersion);

            // Thread.interrupted() clears the interrupt flag as it reads it. An interrupt without
            // cancelRequested returns with cancelled and failed both false in the final callback.
            if (Thread.interrupted() || cancelRequested)
            {
                return;
            }

            // The device is asked for its version only in connection state 2, while connected, and
            // with no version known. The loop then polls up to 25 times at 200 ms, about 5
            // seconds, and stops early once a version arrives or on cancel or interrupt.
            if (ConsoleState.connectionState == 2
                    && SbxBluetoothManager.isConnectedToSbx()
                    && ConsoleState.firmwareVersion == null)
            {
                SbxBluetoothManager.refreshFirmwareInfo(false);

                int sleepCount = 0;
                while (ConsoleState.firmwareVersion == null && sleepCount < 25)
                {
                    sleepCount++;

                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (java.lang.InterruptedException e)
                    {
                        // An interrupt during the sleep ends the run without setting failed.
                        return;
                    }

                    if (Thread.interrupted() || cancelRequested)
                    {
                        return;
                    }
                }
            }

            if (Thread.interrupted() || cancelRequested)
            {
                return;
            }

            // ConsoleState.firmwareVersion can still be null here, either when the wait ran out or
            // when its condition was false; the comparison gets whatever value is held.
            if (FirmwareManager.isVersionNewer(firmwareInfo.version,
                                                      ConsoleState.firmwareVersion))
            {
                // get version jsonUrl, check min_version requirement and repeat if needed
                do
                {
                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                            "CheckFirmwareThread> has newer firmware, but need to check if min version requirement is met first...");
                    // The loop ends only through a return. Either the running version meets
                    // minVersion and the update is announced, or the next version-specific JSON is
                    // loaded into the same firmwareInfo object and its minVersion is tested on the
                    // next pass.
                    if (FirmwareManager.isVersionNewer(firmwareInfo.minVersion,
                                                              ConsoleState.firmwareVersion))
                    {
                        // min version > running version
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                                "CheckFirmwareThread> min version requirement NOT met, look for the min version json and repeat...");

                        // minVersion becomes the file suffix, so with base B, product P and
                        // minVersion 1.2 the URL is B/P/P_1.2.json.
                        jsonUrl = String.format("%1$s/%2$s/%2$s_%3$s.json",
                                                FirmwareManager.getVersionUrl(),
                                                productName,firmwareInfo.minVersion);

                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread.run> Version jsonUrl: " + jsonUrl);

                        jsonData = FirmwareManager.downloadFirmwareJsonFile(
                                context, userInitiated, listener, this, jsonUrl);

                        if (jsonData == null)
                        {
                            SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager",
                                    "[CheckFirmwareThread] no json data file.");
                            failed = true;
                            return;
                        }

                        // The new file is parsed into the same firmwareInfo object that the next
                        // pass compares.
                        if (!FirmwareManager.parseJsonFile(jsonData, firmwareInfo))
                        {
                            SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager",
                                    "[CheckFirmwareThread] json data is invalid.");
                            failed = true;
                            return;
                        }

                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> <------- Version json file ------->");
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> ProductName: " + firmwareInfo.productName);
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> Version: " + firmwareInfo.version);
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "CheckFirmwareThread> MinVersion: " + firmwareInfo.minVersion);

                        if (Thread.interrupted() || cancelRequested)
                        {
                            return;
                        }
                    }
                    else
                    {
                        // min version <= running version
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                                "CheckFirmwareThread> min version requirement met, proceed to show user");
                        // The info handed over is the last one parsed. After one or more passes,
                        // that is a version-specific file rather than the default one.
                        FirmwareManager.updateUpgradeFirmwareInfo(firmwareInfo,
                                                                         productName);

                        // The state is written before startService, so it already holds 1 when the
                        // service start is requested.
                        ConsoleState.firmwareUpdateState = 1;

                        Intent i = new Intent(context, ConsoleService.class);
                        i.putExtra("notify", true);
                        i.putExtra("fire_notification", true);
                        context.startService(i);
                        return;
                    }
                }
                while(true);
            }

            // no newer firmware
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                    "CheckFirmwareThread> no newer firmware!");

            // This point is reached when the default version is not newer. The service gets the
            // same extras as in the newer case, with the state at 0.
            ConsoleState.firmwareUpdateState = 0;

            Intent i = new Intent(context, ConsoleService.class);
            i.putExtra("notify", true);
            i.putExtra("fire_notification", true);
            context.startService(i);
        }
        catch (Throwable ex)
        {
            // Any throwable from the steps above is printed, marked failed and logged, and the
            // return still runs finally first.
            ex.printStackTrace();
            failed = true;
            SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "[CheckFirmwareThread] error - " + ex);
            return;
        }
        finally
        {
            // finally runs on every return and after the catch. Each run therefore ends with
            // running false, the wake lock released if held, and one onCheckFinished call when a
            // listener is set.
            running = false;
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[CheckFirmwareThread] thread exit.");
            if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
            }
            if (listener != null)
            {
                listener.onCheckFinished(this, cancelRequested, failed);
            }
        }
    }
}
