/*
 * Checks for and installs device firmware updates by running a check thread and an upgrade thread,
 * at most one of each at a time, and supplies the download, parsing, version and locale helpers
 * they use. startFirmwareCheck and startUpgrade cancel any earlier thread kept in the static
 * fields before starting a new one, and cancelling sets that thread's cancelRequested flag and
 * interrupts it. downloadFirmwareJsonFile fetches the version JSON into a temporary file in the
 * cache folder and renames it over the cached copy, or reuses that copy while it is recent.
 * parseJsonFile fills a FirmwareInfo2, and updateUpgradeFirmwareInfo copies it into FirmwareInfo's
 * static fields with a localized description URL. A flag file in the external storage root
 * switches the version server to a test server.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the running threads and the temp-file counter are shared by every
 * caller in the process.
 */
public class FirmwareManager {
    private static boolean stagingFlag = false;
    /**
     * Appended to every temporary name so two names made in the same millisecond still differ.
     */
    private static int tempFileCounter = 0;

    /**
     * The check currently running; startFirmwareCheck replaces it and cancelCheck clears it to
     * null.
     */
    private static TrackedThread checkThread = null;
    private static TrackedThread upgradeThread = null;

    /**
     * Returns null when no device name is known, so callers must handle a missing product name.
     */
    public static String getProductName() {
        String productName = null;

        if (ConsoleState.deviceName == null) {
            SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "getProductName> BT device name is null!");
        } else {
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "getProductName> BT device name: "
                    + ConsoleState.deviceName);

            productName = ConsoleState.deviceName.toLowerCase();

            // The fixed brand word is removed wherever it appears, and trimming comes before the
            // space replacement so only inner spaces become underscores: "<brand> Sound Box 2"
            // gives "sound box 2" and then "sound_box_2".
            productName = productName.replace("acmeaudio", "").trim();
            productName = productName.replace(' ', '_');

            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "getProductName> filtered product name: "
                    + productName);
        }

        return productName;
    }

    public static String createTempFileName(String fileName) {
        // The name is appended straight to the cache folder string with no separator added, giving
        // "<cache>t<millis>_3<fileName>" when the counter is 3.
        String tempFilePath = getCacheFolder() + "t" + System.currentTimeMillis() + "_" + tempFileCounter++ + fileName;
        return tempFilePath;
    }

    /**
     * Any earlier upgrade is cancelled even when context is null, in which case no new thread
     * starts and upgradeThread stays null.
     */
    public synchronized static void startUpgrade(Context context, FirmwareCheckListener listener) {
        if (upgradeThread != null) {
            cancelUpgrade();
        }

        if (context != null) {
            upgradeThread = new FirmwareUpgradeThread(context, listener);

            try {
                if (upgradeThread != null)
                    upgradeThread.start();
            } catch (Throwable e) {
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "[UpgradeFirmwareThread] start thread error.");
            }
        }
    }

    public synchronized static void startFirmwareCheck(Context context, boolean onBoot, FirmwareCheckListener listener) {
        if (checkThread != null) {
            TrackedThread t = checkThread;
            // A boot-time request never disturbs a check that is still running; any other request
            // cancels the old check and starts a fresh one.
            if (onBoot && t != null && t.running)
                return;
            cancelCheck();
        }

        if (context != null) {
            checkThread = new FirmwareCheckThread(context, onBoot, listener);

            try {
                if (checkThread != null)
                    checkThread.start();
            } catch (Throwable e) {
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "[CheckFirmwareThread] start thread error.");
            }
        }
    }

    /**
     * The flag file's contents are never read; isTestMode only checks that it exists. The result
     * is true whenever storage is mounted writable, since write errors are caught inside and
     * delete's result is not checked.
     */
    public static boolean useStaging(boolean toggle) {
        boolean resultSuccess = false;

        try {
            String state = Environment.getExternalStorageState();
            // A read-only mount fails here, although isTestMode accepts one.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "useStaging> internal memory not found!");
            } else {
                File root = Environment.getExternalStorageDirectory();
                File stagingFlagFile = new File(root, ".sbx_test");
                if (toggle) {
                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                            "useStaging> marking staging file in internal memory");

                    FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(stagingFlagFile);
                        fout.write(1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                            "useStaging> deleting staging file in internal memory");
                    stagingFlagFile.delete();
                }
                resultSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultSuccess;
    }

    public static String getVersionUrl() {
        String urlPart = "http://www.acmeaudio.example/fwupdate/version_2";

        if (isTestMode()) {
            urlPart = "http://203.0.113.10/update/version_2";
        }

        // The system property sbxconsole.firmware.host (host[:port]) points either server at
        // another host, such as a local test server; the path stays.
        String host = System.getProperty("sbxconsole.firmware.host");
        if (host != null && host.length() > 0) {
            // The regex replaces the first "//" and everything up to the next "/", so only the
            // scheme and path of the chosen URL survive.
            urlPart = urlPart.replaceFirst("//[^/]+", "//" + host);
        }

        return urlPart;
    }

    /**
     * Returns the path of the cached JSON in the cache folder, or null. A null caused by an HTTP
     * error, a missing file or an exception also sets pending.failed, while a null caused by
     * cancellation leaves failed untouched. goOnline lets a recent cached file stand in for a
     * download; otherwise the server is always asked after a short random pause.
     */
    static String downloadFirmwareJsonFile(Context context, boolean goOnline,
                                           FirmwareCheckListener listener, TrackedThread pending,
                                           String url) {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection connection = null;
        String tempFile = null;
        String json1 = null;
        String json2 = null;

        try {
            createCacheFolder();

            Uri uri = Uri.parse(url);
            String fileName = uri.getLastPathSegment();
            // The cached copy is named after the URL's last path segment, so each URL keeps its
            // own cache file.
            json2 = getCacheFolder() + fileName;

            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> firmware url " + url);

            // Cancellation is checked before any file or network work, and again after every slow
            // step below.
            if (Thread.interrupted() || pending.cancelRequested) {
                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> cancel...");
                return null;
            }

            boolean hasValidCache = false;
            boolean cacheExists = false;

            if (goOnline) {
                if (json2 != null && fileExists(json2)) {
                    cacheExists = true;

                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                            "downloadFirmwareJsonFile> cached json available - " + json2);

                    // Set before checking the cache's age, so if the network is down later, even
                    // an old cached file is returned.
                    json1 = json2;
                }

                // The cached file is reused for up to 72 hours after the last check.
                if (cacheExists) {
                    long now = System.currentTimeMillis();
                    long checkTime = AppPreferences.getCheckFirmwareTime(context);

                    // 72 * 60 * 60 * 1000 is 259,200,000 ms, which fits in an int. A check ten
                    // hours ago keeps the cache, eighty hours ago forces a download, and a stored
                    // time later than now (a clock set back) also forces one.
                    if ((now > checkTime) && ((now - checkTime) < (72 * 60 * 60 * 1000))) {
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                                "downloadFirmwareJsonFile> cached json is valid.");

                        hasValidCache = true;
                    }
                }
            } else {
                Random random = new Random();
                // Gives a pause of 500 to 1499 ms before a manual check; an interrupt during the
                // sleep counts as a cancel.
                int delay = random.nextInt(1000) + 500;

                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                        "downloadFirmwareJsonFile> manual check... " + delay);

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> cancel...");
                    return null;
                }

                if (Thread.interrupted() || pending.cancelRequested) {
                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> cancel...");
                    return null;
                }
            }

            // With no network and no cached file json1 stays null, which is reported as a failure
            // further down.
            if (hasValidCache == false && Utils.isNetworkAvailable(context)) {
                URL downloadURL = new URL(url);
                connection = (HttpURLConnection) downloadURL.openConnection();
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager",
                            "downloadFirmwareJsonFile> Server returned HTTP " + connection.getResponseCode() + " "
                                    + connection.getResponseMessage());

                    // A non-200 response is a failure, and any older cached file is not returned
                    // in that case.
                    pending.failed = true;
                    return null;
                }

                if (Thread.interrupted() || pending.cancelRequested) {
                    SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> cancel...");
                    return null;
                }

                int total = connection.getContentLength();
                long contentLength = 0;

                tempFile = createTempFileName(fileName);

                File jsonFile = new File(tempFile);
                // Clears a leftover file with the same name so the download starts from an empty
                // file.
                jsonFile.delete();

                jsonFile.createNewFile();

                is = connection.getInputStream();
                os = new FileOutputStream(jsonFile);

                byte data[] = new byte[4096];
                int count;

                while ((count = is.read(data)) != -1) {
                    if (Thread.interrupted() || pending.cancelRequested) {
                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> cancel...");

                        return null;
                    }

                    contentLength += count;
                    os.write(data, 0, count);

                    // getContentLength returns -1 when the server sends no length, and then no
                    // progress is reported. With 2048 of 8192 bytes read, percent is 2048 * 100 /
                    // 8192 = 25.
                    if (total > 0) {
                        long percent = contentLength * 100 / total;
                        if (listener != null) {
                            listener.onProgress(pending, 0, contentLength, (int) percent);
                        }

                        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> downloading... "
                                + (int) percent + "%");
                    }
                }

                // The output is closed before the rename below so all bytes are written. Setting
                // the stream to null stops the finally block from closing it a second time.
                if (os != null) {
                    try {
                        os.close();
                        os = null;
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }

                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager",
                        "downloadFirmwareJsonFile> downloaded json file " + tempFile);

                json1 = tempFile;
            }

            if (Thread.interrupted() || pending.cancelRequested) {
                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> cancel...");
                return null;
            }

            if (json1 == null) {
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> no json file.");
                pending.failed = true;
                return null;
            }

            if (Thread.interrupted() || pending.cancelRequested) {
                SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> cancel...");
                return null;
            }

            // Only a fresh download differs from the cache path. It replaces the cached file and
            // becomes the new start of the 72-hour window; reusing the cache leaves the saved time
            // unchanged.
            if (json1 != null && json1.contentEquals(json2) == false) {
                try {
                    File f2 = new File(json2);
                    f2.delete();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                try {
                    File f1 = new File(json1);
                    // The result of renameTo is not checked, and json1 becomes the cache path
                    // whether the rename worked or not.
                    f1.renameTo(new File(json2));
                    json1 = json2;
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                AppPreferences.saveCheckFirmwareFile(context, json2);
                AppPreferences.saveFirmwareCheckTime(context, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            pending.failed = true;
            SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager", "downloadFirmwareJsonFile> error - " + e);
            // Any exception, including a malformed URL or a file error, makes the method return
            // null.
            json1 = null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

            // The temporary download is removed; after a successful rename it no longer exists.
            if (tempFile != null) {
                try {
                    File file = new File(tempFile);
                    if (file != null) {
                        file.delete();
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }

        return json1;
    }

    /**
     * The path argument fills both %2$s slots: path "sbx", locale "fr" and version "1.2.0" give
     * "<base>/sbx/locale/fr/sbx_1.2.0.html".
     */
    static void updateUpgradeFirmwareInfo(FirmwareInfo2 info, String path) {
        FirmwareInfo.productName = info.productName;
        FirmwareInfo.version = info.version;

        FirmwareInfo.descUrl = String.format("%1$s/%2$s/locale/%3$s/%2$s_%4$s.html", getVersionUrl(), path,
                getLocale(), info.version);
        SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "updateUpgradeFirmwareInfo> firmware desc URL: "
                + FirmwareInfo.descUrl);

        // buildNumber holds the JSON "Filesize" value and revisionNumber holds "BatteryLevel-NoDc"
        // (see parseJsonFile), so these two lines carry those values through.
        FirmwareInfo.fileSize = info.buildNumber;
        FirmwareInfo.batteryLevel = info.revisionNumber;
    }

    /**
     * Existence is tested by opening the file for reading, so a directory or an unreadable file
     * also yields false.
     */
    public static boolean fileExists(String path) {
        boolean fileExists = false;

        if (path != null) {
            try {
                FileInputStream fis = new FileInputStream(path);
                fis.close();
                fileExists = true;
            } catch (FileNotFoundException e) {
                // File does not exist
            } catch (Exception e) {
                // Other exceptions
            }
        }

        return fileExists;
    }

    static boolean parseJsonFile(String path, FirmwareInfo2 info) {
        boolean success = false;

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(path));

            String line;
            String json = "";
            // Lines are joined without newlines, which the JSON parser does not need.
            while ((line = reader.readLine()) != null) {
                json += line;
            }

            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "parseJsonFile> " + json);

            JSONObject jObj = new JSONObject(json);
            // Every key is required. A missing key or a wrong type throws JSONException and the
            // method returns false, leaving any fields already set in info.
            info.productName = jObj.getString("ProductName");
            info.version = jObj.getString("Version");
            info.minVersion = jObj.getString("MinVersion");
            info.buildNumber = jObj.getInt("Filesize");
            info.revisionNumber = jObj.getInt("BatteryLevel-NoDc");

            success = true;
        } catch (FileNotFoundException ignore) {
            ignore.printStackTrace();
        } catch (IOException ignore) {
            ignore.printStackTrace();
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Missing trailing parts count as zero, so "1.2" and "1.2.0" are equal and the result is
     * false. A part that is not a number throws, which is caught and also gives false, as does a
     * null argument.
     */
    static boolean isVersionNewer(String newVersion, String oldVersion) {
        boolean newer = false;

        try {
            if (newVersion != null && oldVersion != null) {
                // Compared number by number ("10.00.00" is newer than "9.00.00").
                String[] newParts = newVersion.trim().split("\\.");
                String[] oldParts = oldVersion.trim().split("\\.");
                for (int i = 0; i < newParts.length || i < oldParts.length; i++) {
                    int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
                    int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i]) : 0;
                    if (newPart != oldPart) {
                        newer = newPart > oldPart;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return newer;
    }

    public static boolean isTestMode() {
        try {
            String state = Environment.getExternalStorageState();
            // A read-only mount is enough here, since the flag file only needs to be seen.
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                File root = Environment.getExternalStorageDirectory();
                File stagingFlagFile = new File(root, ".sbx_test");
                return stagingFlagFile.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized static void createCacheFolder() {
        String path = FirmwareManager.getCacheFolder();
        File f = new File(path);
        // Does nothing when the folder already exists. mkdirs reports failure by returning false,
        // which is ignored here.
        if (f != null && !f.isDirectory()) {
            try {
                f.mkdirs();
            } catch (Exception ignore) {
                SbxLog.logWarning("SbxConsole.SbxFirmwareUpgradeManager",
                        "[createCacheFolder] mkdirs error " + path);
            }
        }
    }

    public static String getCacheFolder() {
        return Utils.getCacheDirectory();
    }

    /**
     * Maps the default locale to one of the language folders used by updateUpgradeFirmwareInfo.
     * Chinese becomes zh_tw only for Taiwan and zh_cn for every other country, and an unlisted
     * language falls back to "en".
     */
    public static String getLocale() {
        String locale = "en";

        try {
            String language = Locale.getDefault().getLanguage();
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[getLocale] language " + language);

            String country = Locale.getDefault().getCountry();
            SbxLog.logDebug("SbxConsole.SbxFirmwareUpgradeManager", "[getLocale] country " + country);

            if (language.equalsIgnoreCase("zh")) {
                if (country.equalsIgnoreCase("TW")) {
                    locale = "zh_tw";
                } else {
                    locale = "zh_cn";
                }
            } else if (language.contentEquals("fr")) {
                locale = "fr";
            } else if (language.contentEquals("de")) {
                locale = "de";
            } else if (language.contentEquals("it")) {
                locale = "it";
            } else if (language.contentEquals("pl")) {
                locale = "pl";
            } else if (language.contentEquals("es")) {
                locale = "es";
            } else if (language.contentEquals("ja")) {
                locale = "ja";
            } else if (language.contentEquals("ru")) {
                locale = "ru";
            } else {
                locale = "en";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return locale;
    }

    /**
     * Sets cancelRequested, which the download loop polls, and interrupts the thread to break out
     * of its sleep. Clearing the field means a later start does not cancel the same thread again.
     */
    public static void cancelCheck() {
        try {
            TrackedThread t = checkThread;

            if (t != null) {
                checkThread.cancelRequested = true;

                if (checkThread != null) {
                    checkThread.interrupt();
                }

                if (checkThread != null) {
                    checkThread.interrupt();
                }

                if (checkThread != null) {
                    checkThread.interrupt();
                }

                checkThread = null;
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Same steps as cancelCheck, applied to the upgrade thread; startUpgrade calls it while
     * holding the class lock.
     */
    public static void cancelUpgrade() {
        try {
            TrackedThread t = upgradeThread;

            if (t != null) {
                upgradeThread.cancelRequested = true;

                if (upgradeThread != null) {
                    upgradeThread.interrupt();
                }

                if (upgradeThread != null) {
                    upgradeThread.interrupt();
                }

                if (upgradeThread != null) {
                    upgradeThread.interrupt();
                }

                upgradeThread = null;
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }
}
