/*
 * Runs a firmware upgrade on a background thread: it keeps the device awake, downloads a firmware
 * image over HTTP into a temporary cache file, then passes that file to SbxBluetoothManager and
 * polls its progress until sending ends. Progress goes to the listener as stage 1 for the download
 * and stage 2 for the install, and onCheckFinished is reported from the outer finally with the
 * cancel and failure flags. The running, cancelRequested and failed fields are inherited from
 * TrackedThread, and cancellation is checked between steps so another thread can stop the work.
 * The downloaded file is deleted on every exit path.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class FirmwareUpgradeThread extends TrackedThread {

    final Context context;
    /**
     * May be null; every callback below checks for that first.
     */
    final FirmwareCheckListener listener;

    FirmwareUpgradeThread(Context context, FirmwareCheckListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Downloads the firmware image to a local file, then hands it to the
     * Bluetooth manager for installation while reporting progress.
     */
    @Override
    public void run() {
        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] start.");
        this.running = true;
        PowerManager.WakeLock wakeLock = null;
        try {
            // The lock keeps the screen on, dimmed, during the whole upgrade, and ON_AFTER_RELEASE
            // keeps it on briefly after release; being reference counted, this single acquire is
            // matched by the single release in the outer finally.
            wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                            "SbxConsole.SbxFirmwareUpgradeManager");
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(true);
                wakeLock.acquire();
            }
            // The stored firmware size is only a fallback, used when the server sends no usable
            // Content-Length.
            int totalSize = 0;
            try {
                totalSize = FirmwareInfo.fileSize;
            } catch (Exception e) {
                e.printStackTrace();
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;
            String filePath = null;
            String installFilePath = null;
            try {
                FirmwareManager.createCacheFolder();
                String modelName = FirmwareManager.getProductName();
                // The URL has the form base/model/model_version.zif, so model X at version 1.2
                // gives base/X/X_1.2.zif and a temp file named after X_1.2.zif.
                String format = String.format("%1$s/%2$s/%2$s_%3$s.zif", FirmwareManager.getVersionUrl(), modelName, FirmwareInfo.version);
                filePath = FirmwareManager.createTempFileName(Uri.parse(format).getLastPathSegment());
                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "UpgradeFirmwareThread> firmware url " + format);
                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "UpgradeFirmwareThread> firmware file " + filePath);
                // Returning here still runs both finally blocks, so cleanup and the finish
                // callback happen on cancel too.
                if (Thread.interrupted() || this.cancelRequested) {
                    return;
                }
                connection = (HttpURLConnection) new URL(format).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.connect();
                // Any status other than 200 marks the run failed without reading the body.
                if (connection.getResponseCode() != 200) {
                    SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    this.failed = true;
                    return;
                }
                if (Thread.interrupted() || this.cancelRequested) {
                    return;
                }
                int contentLength = connection.getContentLength();
                // A positive server length wins; with length -1 and a stored size of 5000, 5000 is
                // kept, and if both are non-positive totalSize ends at or below zero and no
                // percentages are reported.
                if (contentLength > 0 || totalSize <= 0) {
                    totalSize = contentLength;
                }
                inputStream = connection.getInputStream();
                File file = new File(filePath);
                // Removes any leftover file of the same name before writing.
                file.delete();
                file.createNewFile();
                outputStream = new FileOutputStream(file);

                byte[] buffer = new byte[8192];
                long downloaded = 0L;
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // The check follows the read, so a chunk read just before cancelling is
                    // dropped and the partial file is deleted in the finally.
                    if (Thread.interrupted() || this.cancelRequested) {
                        return;
                    }
                    downloaded += read;
                    outputStream.write(buffer, 0, read);
                    if (totalSize > 0) {
                        // Long arithmetic avoids int overflow on large images; 4096 of 8192 bytes
                        // gives 50.
                        int percent = (int) (100L * downloaded / totalSize);
                        if (this.listener != null) {
                            this.listener.onProgress(this, 1, downloaded, percent);
                        }
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] downloading... " + percent + "%");
                    }
                }
                // Streams are closed before installing so the whole image is flushed to disk
                // first, and set to null so the finally does not close them again.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if (Thread.interrupted() || this.cancelRequested) {
                    return;
                }
                installFilePath = filePath;
                if (Thread.interrupted() || this.cancelRequested) {
                    return;
                }

                // Sending runs outside this thread; this loop polls the firmwareSending flag every
                // 500 ms and, on cancel, asks the manager to stop before returning.
                SbxBluetoothManager.sendFirmware(filePath);
                while (SbxBluetoothManager.firmwareSending) {
                    if (Thread.interrupted() || this.cancelRequested) {
                        SbxBluetoothManager.cancelFirmwareSend();
                        return;
                    }
                    int progress = SbxBluetoothManager.upgradeProgress;
                    if (this.listener != null) {
                        // For stage 2 the same upgradeProgress value is passed as both amount and
                        // percent.
                        this.listener.onProgress(this, 2, progress, progress);
                    }
                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] installing... " + progress + "%");
                    try {
                        // An interrupt arriving during the sleep is consumed here, so stopping
                        // then depends on cancelRequested or a later interrupt.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                }
                // One more report after sending ends, so the listener receives the last progress
                // value the manager left.
                int progress = SbxBluetoothManager.upgradeProgress;
                if (this.listener != null) {
                    this.listener.onProgress(this, 2, progress, progress);
                }
                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] installing... " + progress + "%");
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            } catch (Throwable th) {
                // Any exception during download or install marks the run failed; the inner finally
                // still releases the connection and files.
                th.printStackTrace();
                this.failed = true;
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] error - " + th);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                // The firmware file is removed whether the install finished, failed or was
                // cancelled.
                if (filePath != null) {
                    try {
                        new File(filePath).delete();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if (installFilePath != null) {
                    try {
                        new File(installFilePath).delete();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            this.failed = true;
            SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] error - " + th);
        } finally {
            // running is cleared before the listener is told, so the callback sees the thread as
            // no longer running.
            this.running = false;
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] thread exit.");
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (this.listener != null) {
                // A cancel reports cancelRequested true with failed unchanged, while an HTTP error
                // or exception reports failed true.
                this.listener.onCheckFinished(this, this.cancelRequested, this.failed);
            }
        }
    }
}
