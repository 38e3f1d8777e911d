/*
 * Connects the app to a Bluetooth speaker through a native command codec. Static methods queue
 * numbered requests on one worker HandlerThread, and native methods build the command bytes.
 * onPacketReceived splits incoming bytes into frames and passes each frame either to the native
 * decode or to the ProtocolManager. Replies come back through the private JNI callbacks and
 * handleProtocolEvent, which update ConsoleState, cache values in BtProtocolCache under deviceKey
 * and firmwareVersion, and notify DeviceControl listeners and remote SDK callbacks. All state is
 * static and shared by caller threads, the worker and the receive path, and the waitingForReply
 * and waitingForAck flags pair each write with its reply. init must run first so the handler,
 * adapter and protocol objects exist; until then, request methods that check the handler do
 * nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fennolor.ctprotocol.ByteUtils;
import com.fennolor.ctprotocol.MessageType;
import com.fennolor.ctprotocol.ProtocolEvent;
import com.fennolor.ctprotocol.ProtocolManager;
import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.speakeraddons.DeviceModeCommand;
import com.fennolor.speakeraddons.MemoryInfoCommand;
import com.fennolor.speakeraddons.PlayMode;
import com.fennolor.speakeraddons.PlaybackQuery;
import com.fennolor.speakeraddons.PlaybackSource;
import com.fennolor.speakeraddons.PresetCommand;
import com.fennolor.speakeraddons.ShortcutCommand;
import com.fennolor.speakeraddons.SpeakerAddonsCommand;
import com.fennolor.speakeraddons.VoiceFxScope;
import com.fennolor.speakeraddons.VoiceFxTarget;
import com.fennolor.speakeraddons.VoicePreviewCommand;
import com.fennolor.speakeraddons.VoicePreviewState;
import com.fennolor.speakeraddons.VoiceType;
import com.fennolor.util.BuildFlags;
import com.fennolor.util.FileUtils;
import com.fennolor.util.Interpolator;
import com.fennolor.console.IConsoleServiceCallback;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;

public class SbxBluetoothManager {

    /**
     * unsetId marks that no device id has been reported since a connect to a new address.
     * setDeviceId treats a report of defaultDeviceId differently depending on whether deviceId
     * still holds this value.
     */
    public static int unsetId = -1;
    public static int defaultDeviceId = 0;

    /**
     * The id constants feed isKnownSbxId and isDeviceIdValid. isDeviceIdValid accepts ids strictly
     * between defaultDeviceId and sbxIdLimit. For example 0x30C5 passes both tests, while 0x3300
     * is known but lies above 0x323A and so is not valid.
     */
    public static int sbxIdA = 0x30C2;
    public static int sbxIdB = 0x30C5;
    public static int sbxIdC = 0x30C6;
    public static int sbxIdLimit = 0x323A;

    public static int sbxIdD = 0x3300;
    public static int sbxIdE = 0x3301;
    public static int sbxIdF = 0x6005;
    public static int sbxIdG = 0x6005;

    /**
     * cmdStart and cmdCancel have the same values as the arg1 that installSpeakerAddons (1) and
     * cancelInstallSpeakerAddons (3) put on message 58, and the 1 is also the arg1 sendFirmware
     * puts on message 36.
     */
    public static int cmdIdle = 0;
    public static int cmdStart = 1;
    public static int cmdStop = 2;
    public static int cmdCancel = 3;

    /**
     * btAutoConnectCallback compares the reported value only with autoConnectOn, so any other
     * value, not just autoConnectOff, reads as disabled.
     */
    public static int autoConnectOn = 1;
    public static int autoConnectOff = 0;

    public static int maskAll = 0xFF;

    public static int addonChunkSize = 64;
    public static int addonChunkSizeMax = 64 + 1;

    public static int subStateNone = 0;
    public static int subStateOne = 1;
    public static int subStateTwo = 2;
    public static int subStateThree = 3;
    public static int subStateFour = 4;

    public static int ctrlIdle = 0;
    public static int ctrlActive = 1;
    public static int ctrlPending = 2;

    public static int audioNormal = 1;
    public static int audioDb = 2;

    public static final int NO_PROMPTS_MODE = 0;
    public static final int VOICE_PROMPTS_MODE = 1;
    public static final int PROMPTS_MODE = 2;

    /**
     * Application context kept by init. The callbacks use it for every BtProtocolCache access and
     * for starting ConsoleService, so it must be set before replies arrive.
     */
    static Context appContext = null;


    /**
     * Set only after init gets past its null-context check, so a call with a null context leaves
     * init able to run again later.
     */
    private static boolean initialized = false;
    /**
     * True while a callback is being replayed from BtProtocolCache values rather than driven by
     * the device. Callbacks skip their cache writes while it is set, so a replay never writes the
     * same values back.
     */
    private static boolean inCallback = false;
    /**
     * Copied from connectDevice's lastConnect argument. While it is true, initProtocol skips its
     * query batch and turns auto connect off instead.
     */
    static boolean forceConnect = false;

    public static boolean debugEnabled = false;

    private static BluetoothAdapter adapter = null;
    static BluetoothA2dp a2dpProfile = null;
    static BluetoothHeadset headsetProfile = null;

    private static String connectedDeviceName = null;
    private static String connectedDeviceAddress = null;
    /**
     * protocolHandler carries writes to the speaker and reports whether the link is up.
     * protocolClient gets the frames that the native decode does not handle.
     */
    static BtConnection protocolHandler = null;

    static ProtocolManager protocolClient = null;

    /**
     * Both listeners are created once with the class and registered by init: the observer on the
     * ProtocolManager, and the profile listener for the A2DP and headset proxies.
     */
    private static Observer protocolObserver = new BluetoothObserver();
    private static BluetoothProfile.ServiceListener profileListener = new BluetoothProfileListener();

    /**
     * The one worker thread and its handler, made by createWorkerThread. Numbered messages posted
     * by the request methods run on it in queue order, so front-of-queue posts are how urgent
     * requests overtake work already queued.
     */
    private static HandlerThread workerThread = null;
    public static Handler handler = null;

    /**
     * Address from the last connect request, compared ignoring case with
     * ConsoleState.deviceAddress.
     */
    static String lastConnectName = null;
    /**
     * Holds the same address as lastConnectName. Together with firmwareVersion it selects the
     * cache entry for every BtProtocolCache read and write in this class.
     */
    static String deviceKey = null;
    /**
     * Version of firmware cell 0 in the form fwInfoCallback builds. It is null until the first
     * cell-0 report and keeps its value across connects until cell 0 is reported again.
     */
    static String firmwareVersion = null;

    /**
     * Reset to unsetId by connectDevice when the address changes, then set through setDeviceId
     * when deviceInfoCallback reports.
     */
    static int deviceId = unsetId;
    /**
     * Cleared by connectDevice and set at the end of initProtocol's query batch, so the batch is
     * queued at most once between connect requests.
     */
    static boolean protocolInitDone = false;
    /**
     * Written by requestControlCallback. sendRequestControl returns this value rather than whether
     * a reply arrived.
     */
    static boolean controlGranted = false;

    /**
     * Starts at 16, and 16 is also the threshold. While the value is 16 or less, the
     * front-of-queue request methods also call requestMaxPayloadSize, and a cached size is used
     * only if it is at least 16.
     */
    static int maxPayloadSize = 16;
    /**
     * Audio domain reported by audioCtrlCallback. Level and range reports for any other domain are
     * ignored, and volume commands (message 71) carry this index as arg1.
     */
    static int speakerLevelIndex = 0;
    /**
     * When true the speaker reports levels in dB. The volume methods then send nothing, and
     * audioLvlCallback publishes volume 0.
     */
    static boolean speakerLevelIsDb = false;

    public static int firmwareCount = 0;
    /**
     * firmwareVersions gets firmwareCount slots, one per firmware cell, filled by fwInfoCallback
     * as major.minor.build strings.
     */
    public static String[] firmwareVersions = null;
    public static String firmwareVersionString = null;
    public static int firmwareSentCount = 0;
    public static boolean firmwareSending = false;
    /**
     * Percent of the firmware file sent so far, kept by the worker while message 36 runs.
     */
    public static int upgradeProgress = 0;

    public static int pendingOp = 0;

    /**
     * One-at-a-time flags for install, uninstall and packed-file fetch. The matching request
     * method refuses a second operation while its flag is set.
     */
    public static boolean addonsInstalling = false;
    public static boolean addonsUninstalling = false;
    public static boolean addonsFetching = false;

    /**
     * deviceModeReady and the sd...Set flags record which device-mode and SD card answers are
     * already known, so the matching request methods skip the query.
     */
    public static boolean deviceModeReady = false;
    public static boolean sdPlaybackFolderSet = false;
    public static boolean sdPlaybackFileSet = false;
    public static boolean sdRecordFolderSet = false;
    public static boolean sdRecordFileSet = false;
    public static boolean sdPlaybackModeSet = false;

    /**
     * Set while a dispatch loop holds the listener or callback list lock, and cleared by the
     * dispatcher when its loop ends.
     */
    public static boolean listenerDispatching = false;
    public static boolean sdkDispatching = false;

    /**
     * Run by both battery callbacks before listeners are notified. Exceptions thrown from it are
     * caught and logged.
     */
    private static Runnable batteryCallback = null;

    /**
     * Shared countdown for waitForReply and waitForAck. handleProtocolEvent may raise it to 8000
     * while a wait is running.
     */
    static int replyTimeoutMs = 0;
    /**
     * Set by the sender before a write and cleared on the receive path, so a wait loop can tell
     * when a reply has been handled.
     */
    static boolean waitingForReply = false;
    /**
     * Set by waitForAck and cleared when an acknowledgement frame or event arrives.
     */
    private static boolean waitingForAck = false;

    /**
     * Tail of a frame that was cut off at the end of the last buffer. onPacketReceived puts it in
     * front of the next buffer.
     */
    private static byte[] partialPacket = null;
    private static int partialPacketLen = 0;


    static {
        // The library is looked up by name on the library path first and then at a fixed system
        // path. If both fail only a warning is logged, and the native methods then throw
        // UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("sbxconsole_bluetoothmanager_jni");
        } catch (UnsatisfiedLinkError ex1) {
            try {
                System.load("/system/lib/libsbxconsole_bluetoothmanager_jni.so");
            } catch (UnsatisfiedLinkError ex2) {
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[JNI] Could not load libsbxconsole_bluetoothmanager_jni.so library.");
            }
        }
    }


    /**
     * Returns false in every case.
     */
    public static boolean isSimulated() {
        return false;
    }

    /**
     * Synchronized on the class and run once. The first call with a non-null context wires the
     * protocol objects, asks for the A2DP and headset profile proxies, and starts the worker
     * thread.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // Returning before initialized is set means a later call with a real context can still
        // finish the setup.
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();

        // The protocol manager is set up and observed first, so protocol events have a receiver
        // before the worker thread exists.
        protocolHandler = BtConnection.getInstance();
        protocolClient = ProtocolManager.getInstance();
        protocolClient.init2(appContext);
        protocolClient.addObserver(protocolObserver);

        try {
            // A device without Bluetooth gives a null adapter. init still completes, and the
            // methods that need the adapter then return null, false or an empty list.
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[init] NO BLUETOOTH.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (adapter != null) {
                // getProfileProxy does not return the proxy. The platform delivers it later to
                // profileListener, so a2dpProfile and headsetProfile can still be null right after
                // init.
                adapter.getProfileProxy(context.getApplicationContext(), profileListener, BluetoothProfile.A2DP);
                adapter.getProfileProxy(context.getApplicationContext(), profileListener, BluetoothProfile.HEADSET);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Each setup step has its own catch, so one failure does not stop the later steps.
            // initialized is set even if the worker could not be made; that leaves handler null,
            // and every request method that checks it then does nothing.
            createWorkerThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        initialized = true;

        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[init]");
    }

    /**
     * Runs init with the given context on first use. If that first context is null, the adapter is
     * still null and null is returned.
     */
    public static synchronized BluetoothAdapter getBluetoothAdapter(Context context) {
        if ( !initialized ) {
            init(context);
        }
        return adapter;
    }

    /**
     * Stores the device's name and address in memory and in AppPreferences, so getRemoteSbxDevice
     * and clearConnectedDevice can find it after a restart. A null device changes nothing.
     */
    public static synchronized void saveConnectedDevice(Context context, BluetoothDevice device) {
        if ( device != null ) {
            connectedDeviceName = device.getName();
            connectedDeviceAddress = device.getAddress();
            AppPreferences.saveBluetoothDeviceName(context, connectedDeviceName);
            AppPreferences.saveBluetoothDeviceAddress(context, connectedDeviceAddress);
        }
    }

    /**
     * The in-memory copy is reloaded from AppPreferences when it is empty, so the comparison below
     * also works after a restart.
     */
    public static synchronized void clearConnectedDevice(Context context, BluetoothDevice device) {
        if ( connectedDeviceAddress == null || connectedDeviceAddress.isEmpty() ) {
            connectedDeviceName = AppPreferences.getBluetoothDeviceName(context);
            connectedDeviceAddress = AppPreferences.getBluetoothDeviceAddress(context);
        }

        // The stored device is cleared only when the given device has the same address ignoring
        // case, or when no device is given. Example: stored 00:11:22:AA:BB:CC and a device
        // reporting 00:11:22:aa:bb:cc match and are cleared; any other address leaves the stored
        // device untouched.
        if ( device != null && device.getAddress() != null && device.getAddress().equalsIgnoreCase(connectedDeviceAddress) ) {
            connectedDeviceName = null;
            connectedDeviceAddress = null;
            AppPreferences.saveBluetoothDeviceName(context, connectedDeviceName);
            AppPreferences.saveBluetoothDeviceAddress(context, connectedDeviceAddress);
        } else if ( device == null ) {
            connectedDeviceName = null;
            connectedDeviceAddress = null;
            AppPreferences.saveBluetoothDeviceName(context, connectedDeviceName);
            AppPreferences.saveBluetoothDeviceAddress(context, connectedDeviceAddress);
        }
    }


    /**
     * Replaces any queued message 55 with one new request, so several calls made before the worker
     * runs send it once.
     */
    public static synchronized void startSdCardRecording() {
        if (handler != null) {
            handler.removeMessages(55);
            handler.sendEmptyMessage(55);
        }
    }

    /**
     * Tries getAliasName, then getAlias, then the public getName, and moves on whenever a step
     * throws or returns null. Because the first two are called through reflection, a method
     * missing on this platform only raises an exception, which is caught.
     */
    public static synchronized String getBluetoothFriendlyName(BluetoothDevice device) {
        String friendlyName = null;

        try {
            @SuppressWarnings("rawtypes")
            Class btClass = Class.forName("android.bluetooth.BluetoothDevice");

            @SuppressWarnings("unchecked")
            Method getAliasName = btClass.getMethod("getAliasName");
            friendlyName = (String) getAliasName.invoke(device);

            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[getBluetoothFriendlyName] getAliasName() " + friendlyName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if ( friendlyName == null ) {
            try {
                @SuppressWarnings("rawtypes")
                Class btClass = Class.forName("android.bluetooth.BluetoothDevice");

                @SuppressWarnings("unchecked")
                Method getAlias = btClass.getMethod("getAlias");
                friendlyName = (String) getAlias.invoke(device);

                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[getBluetoothFriendlyName] getAlias() " + friendlyName);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // With a null device every step throws and is caught, so the result is null.
        if ( friendlyName == null ) {
            try {
                friendlyName = device.getName();
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[getBluetoothFriendlyName] getName() " + friendlyName);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return friendlyName;
    }

    /**
     * Drops any pending message 6 and message 2, then queues message 2 after delay milliseconds. A
     * delay of zero or less queues it at once.
     */
    public static synchronized void scheduleDelayedRequest(int delay) {
        if (handler != null) {
            handler.removeMessages(6);
            handler.removeMessages(2);

            if (delay > 0) {
                handler.sendEmptyMessageDelayed(2, delay);
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Replaces a pending message with the same number and puts the new one at the front of the
     * queue, with arg as arg1. If the payload size is still 16 or less, or a size request (message
     * 7) is pending, requestMaxPayloadSize runs. When it has to ask the device it posts message 7
     * at the front as well, which puts the size request ahead of the message just posted.
     */
    public static synchronized void postPriorityMessage(int message, int arg) {
        if (handler != null) {
            handler.removeMessages(message);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(message, arg, 0));

            if (handler.hasMessages(7) || maxPayloadSize <= 16) {
                requestMaxPayloadSize();
            }
        }
    }

    public static synchronized void postPriorityMessageWithArgs(int message, int arg1, int arg2) {
        if (handler != null) {
            handler.removeMessages(message);

            // While a power-state or hardware-control-mode change from setPowerState or
            // setHwControlMode (messages 50 and 52) is waiting, the new message goes to the back
            // so it does not overtake them.
            if (handler.hasMessages(50) || handler.hasMessages(52)) {
                handler.sendMessage(handler.obtainMessage(message, arg1, arg2));
            } else {
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(message, arg1, arg2));

                if (handler.hasMessages(7) || maxPayloadSize <= 16) {
                    requestMaxPayloadSize();
                }
            }
        }
    }

    /**
     * Queues message 62 with an Object[4] holding the three ints and a copy of data. Each call
     * adds a new message rather than replacing one, so chunks keep their order. data must not be
     * null, since clone is called on it.
     */
    public static synchronized void postDataMessage(int left, int top, int right, byte[] data) {
        if (handler != null) {
            Object[] args = new Object[4];
            args[0] = left;
            args[1] = top;
            args[2] = right;
            // Cloning lets the caller refill its buffer at once without changing what the worker
            // will send.
            args[3] = data.clone();
            handler.sendMessage(handler.obtainMessage(62, args));
        }
    }

    /**
     * Same front-of-queue replacement as postPriorityMessage, but it carries obj instead of an int
     * argument.
     */
    public static synchronized void postObjectMessage(int message, Object obj) {
        if (handler != null) {
            handler.removeMessages(message);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(message, obj));

            if (handler.hasMessages(7) || maxPayloadSize <= 16) {
                requestMaxPayloadSize();
            }
        }
    }

    /**
     * Native encoders that return command bytes for one request. sendRequestControl below shows
     * how returned bytes are written through protocolHandler and matched with a wait for the
     * reply.
     */
    static native byte[] setFileSize(int fileSizeLow, int fileSizeHigh);

    static native byte[] getMaxPayloadSize();

    static native byte[] getFileDataBlk(byte[] buf, int startAddr, boolean bEof);

    static native byte[] setBtAutoConnect(int state);

    static native byte[] getBtAutoConnect();

    static native byte[] getGeneralInfo();

    static native byte[] getDeviceFwString();

    static native byte[] getFwInfo(int cellIndex);

    static native int getFileTransferMaxDataSize();

    static native byte[] commitSettings();

    static native byte[] cancelFileTransfer();

    static native byte[] getBatteryLevel();

    static native byte[] getBatteryLevelSupport();

    static native byte[] getBatteryStatus();

    static native byte[] getBatteryStatusSupport();

    static native byte[] getAudioLvlRange(int audioDomain);

    static native byte[] getAudioLvl(int audioDomain);

    static native byte[] getAudioCtrlInfo();

    static native byte[] setAudioLvl(int domainIndex, short level);

    static native byte[] hwBtnEnabled();

    static native byte[] getHwBtnStatusSupport();

    static native byte[] getHwBtn();

    static native byte[] getHwBtnSupport();

    static native byte[] setHwBtn(int buttonMask, int state);

    static native byte[] getProfileInfoRec();

    static native byte[] getActiveProfileMega();

    static native byte[] getActiveProfileRec();

    static native byte[] setActiveProfileMegaVoicePreview(int mode);

    static native byte[] setActiveProfileRecVoicePreview(int mode);

    static native byte[] setActiveProfileMega(int index);

    static native byte[] setActiveProfileRec(int index);

    static native byte[] getVoicePromptCtrl();

    static native byte[] setVoicePromptCtrl(int mode);

    static native byte[] setTime(int time);

    static native byte[] resetFactoryDefault();

    /**
     * Hands one whole frame to the native decoder. True means the native side handled it; false
     * makes onPacketReceived pass the frame to protocolClient instead. The private callbacks below
     * are the native side's way back into Java.
     */
    private static native boolean decode(byte[] packet, int packetLen);

    static native byte[] setMalcolmParam(int[] ids, int[] intParams, float[] floatParams, int paramCount, int[] options);

    /**
     * requestControl and releaseControl are reached only through sendRequestControl and
     * sendReleaseControl, which add the write and the wait.
     */
    private static native byte[] requestControl();

    private static native byte[] releaseControl();

    // JNI callbacks
    private static void deviceInfoCallback(int deviceId, int fwCount) {
        // Handles the device identity report. It records the id and the firmware cell count. For a
        // known id on a valid connection it then asks for firmware cell 0 ahead of everything else
        // (message 32, arg1 0), the same request refreshFirmwareInfo makes for cell 0.
        // fwInfoCallback for cell 0 is what starts initProtocol.
        boolean isSbxDevice = isKnownSbxId(deviceId);

        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "\n\n\n########################################################\n\n\n");
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "deviceInfoCallback in thread - " + Thread.currentThread().getId() + ", deviceId - " + deviceId +", is sbx - " + isSbxDevice + ", numFw - " + fwCount);

        if ( handler != null ) {
            // Any queued message 6 is dropped once the identity has arrived.
            handler.removeMessages(6);
        }

        // setDeviceId calls disconnectOnError for an id outside isKnownSbxId, which empties the
        // worker queue before the checks below run.
        setDeviceId(deviceId);
        firmwareCount = fwCount;
        // With fwCount 0 the previous firmwareVersions array is kept.
        if ( fwCount > 0 ) {
            firmwareVersions = new String[fwCount];
        }

        if ( isSbxDevice ) {
            // A connectionState of 99 is raised to STATE_CONNECTED here, so checkConnectionValid
            // passes for this callback and the ones that follow.
            if ( ConsoleState.connectionState == 99 ) {
                ConsoleState.connectionState = BluetoothAdapter.STATE_CONNECTED;
            }

            if ( checkConnectionValid() ) {
                if ( handler != null ) {
                    handler.sendMessageAtFrontOfQueue(handler.obtainMessage(32, 0, 0));
                }

                // A pending message 2 is moved forward to run now, unless a connect request
                // (message 1) is also waiting. initProtocol and setAutoConnectEnabled end with the
                // same step.
                if ( handler.hasMessages(2) ) {
                    if ( !handler.hasMessages(1) ) {
                        handler.removeMessages(2);
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }
    }

    /**
     * Builds the firmware string from the int array. The values up to the first 0 are narrowed to
     * bytes and read as UTF-8. Example: 65, 66, 0, 67 gives "AB". With no 0, the whole array is
     * used.
     */
    private static void devicefwStringCallback(int[] firmwareString) {
        StringBuilder log = new StringBuilder();
        for ( int cell : firmwareString ) {
            log.append(String.format("%02X ", cell));
        }
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "devicefwStringCallback - " + log);

        try {
            int strLen = 0;
            for ( int i = 0; i < firmwareString.length; i++ ) {
                if ( firmwareString[i] == 0 ) {
                    break;
                }
                strLen = strLen + 1;
            }

            byte[] stringBytes = new byte[strLen];
            for ( int i = 0; i < stringBytes.length; i++ ) {
                stringBytes[i] = (byte) firmwareString[i];
            }

            onFirmwareVersionString(new String(stringBytes, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the negotiated payload size and passes it to protocolClient.setMaxRetries. A size
     * that came from the device, not a replay, is also cached, so requestMaxPayloadSize can skip
     * the query after the next connect with the same address and firmware version.
     */
    private static void maxPlsCallback(int maxPls) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "maxPlsCallback in thread - " + Thread.currentThread().getId() + ", maxPls - " + maxPls);

        maxPayloadSize = maxPls;
        protocolClient.setMaxRetries(maxPayloadSize);

        if ( !inCallback ) {
            BtProtocolCache.setMaxPayloadSize(appContext, deviceKey, firmwareVersion, maxPayloadSize);
        }
    }

    /**
     * Fills one firmware slot as major.minor.build with a two-digit minor and build; for example
     * 1, 2, 7 gives "1.02.07". Cell 0 also becomes firmwareVersion, which is part of every later
     * cache key. The first cell-0 report starts initProtocol, so its cache lookups already use the
     * right version.
     */
    private static void fwInfoCallback(int cellIndex, int major, int minor, int build, int deviceType) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "fwInfoCallback index - " + cellIndex + ", major - " + major + ", minor - " + minor + ", build - " + build + ", mcu type - " + deviceType);

        if ( checkConnectionValid() ) {
            try {
                if ( firmwareVersions != null ) {
                    // An index at or past the array length, or a report that arrives before
                    // deviceInfoCallback made the array, is skipped. Listeners are still notified
                    // below.
                    if ( cellIndex < firmwareVersions.length ) {
                        firmwareVersions[cellIndex] = String.format("%d.%02d.%02d", major, minor, build);
                        if ( cellIndex == 0 ) {
                            ConsoleState.firmwareVersion = firmwareVersions[cellIndex];
                            firmwareVersion = ConsoleState.firmwareVersion;

                            if ( !protocolInitDone ) {
                                initProtocol();
                            }
                        }

                        if ( !inCallback ) {
                            int[] fw = { major, minor, build, deviceType };
                            // Stored as {major, minor, build, deviceType}. refreshFirmwareInfo
                            // later replays cells 1 and up from this entry when all four values
                            // are at least 0.
                            BtProtocolCache.setFirmwareInfo(appContext, deviceKey, firmwareVersion, cellIndex, fw);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            dispatchUpdateEvent(UpdateEvent.onUpdateFirmwareInfo, null);
            dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(4)).add((Bundle) null));
        }
    }


    /**
     * Takes the range only for speakerLevelIndex's domain: the dB bounds in dB mode, otherwise the
     * discrete min, max (the level argument) and step used for volume mapping. All six values are
     * cached whatever the mode. A replay from audioCtrlCallback therefore passes zeros for the set
     * it does not use, and writes nothing back.
     */
    private static void audioLvlRangeCallback(int domain, float dbMax, float dbMin, float dbStep, int level, int min, int step) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "audioLvlRangeCallback,  index - " +
                domain + ", max db - " + dbMax + ", min db - " + dbMin + ", step db - " + dbStep + ", max discrete - "
                + level + ", min discrete - " + min + ", step discrete - " + step);

        if ( !checkConnectionValid() ) {
            return;
        }

        if ( speakerLevelIndex == domain ) {
            if ( speakerLevelIsDb ) {
                ConsoleState.dbMin = dbMin;
                ConsoleState.dbMax = dbMax;
                ConsoleState.dbStep = dbStep;
            } else {
                // The discrete range drives Interpolator in audioLvlCallback and in the volume
                // methods. Until it is set, those mappings use whatever values ConsoleState
                // already holds.
                ConsoleState.volumeMinRange = min;
                ConsoleState.volumeMaxRange = level;
                ConsoleState.volumeStepRange = step;
            }

            if ( !inCallback ) {
                BtProtocolCache.setSpeakerLevelDbMin(appContext, deviceKey, firmwareVersion, dbMin);
                BtProtocolCache.setSpeakerLevelDbMax(appContext, deviceKey, firmwareVersion, dbMax);
                BtProtocolCache.setSpeakerLevelDbStep(appContext, deviceKey, firmwareVersion, dbStep);

                BtProtocolCache.setSpeakerLevelDiscreteMin(appContext, deviceKey, firmwareVersion, min);
                BtProtocolCache.setSpeakerLevelDiscreteMax(appContext, deviceKey, firmwareVersion, level);
                BtProtocolCache.setSpeakerLevelDiscreteStep(appContext, deviceKey, firmwareVersion, step);
            }
        }
    }

    /**
     * Converts the device level to a 0 to 100 volume using the discrete range from
     * audioLvlRangeCallback. It publishes the volume to listeners and as SDK code 2, adding the
     * mute state when the master mute button exists. In dB mode the published volume is 0.
     */
    private static void audioLvlCallback(int domain, float level, int discreteLevel) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "audioLvlCallback,  index - " + domain + ", db - " + level + ", discrete - " + discreteLevel);

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();

        if ( speakerLevelIndex == domain ) {
            int volume = 0;
            if ( !speakerLevelIsDb ) {
                volume = Interpolator.interpolate(discreteLevel,
                        ConsoleState.volumeMinRange,
                        ConsoleState.volumeMaxRange,
                        0,
                        100,
                        1);
            }

            ConsoleState.volumeLevel = volume;
            dispatchUpdateEvent(UpdateEvent.onUpdateVolume, new ObjectList().add(Integer.valueOf(0)));

            pack.putInt("volume_level", volume);

            if ( DeviceControl.hasButton(8) ) {
                pack.putInt("volume_mute", DeviceControl.isButtonActive(8) ? 1 : 0);
            }

            dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(2)).add(pack));
        }
    }

    private static void batteryLevelSupportCallback(int maxInfoSupport, int minInfoSupport, int levelSupport) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "batteryLevelSupportCallback, max - " + maxInfoSupport + ", min - " + minInfoSupport + ", step - " + levelSupport);
    }

    /**
     * Stores the level, runs the battery hook, tells listeners, and sends SDK code 14 with
     * battery_level. A report that arrives after the connection dropped is ignored.
     */
    private static void batteryLevelCallback(int batteryLevel) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "batteryLevelCallback, level - " + batteryLevel);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.batteryLevel = batteryLevel;

        try {
            if ( batteryCallback != null ) {
                batteryCallback.run();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        dispatchUpdateEvent(UpdateEvent.onUpdateBattery, null);

        Bundle pack = new Bundle();
        pack.putInt("battery_level", ConsoleState.batteryLevel);
        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(14)).add(pack));
    }

    private static void batteryStatusSupportCallback(boolean lowInfoSupport, boolean chargingInfoSupport) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "batteryStatusSupportCallback, low battery - " + lowInfoSupport + ", charging - " + chargingInfoSupport);
    }

    /**
     * Same flow as batteryLevelCallback, but it carries the charging and low flags, also under SDK
     * code 14.
     */
    private static void batteryStatusCallback(boolean lowBattery, boolean isCharging) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "batteryStatusCallback, low battery - " + lowBattery + ", charging - " + isCharging);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.batteryCharging = isCharging;
        ConsoleState.batteryLow = lowBattery;

        try {
            if ( batteryCallback != null ) {
                batteryCallback.run();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        dispatchUpdateEvent(UpdateEvent.onUpdateBattery, null);

        Bundle pack = new Bundle();
        pack.putInt("battery_charging", ConsoleState.batteryCharging ? 1 : 0);
        pack.putInt("battery_low", ConsoleState.batteryLow ? 1 : 0);
        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(14)).add(pack));
    }

    /**
     * Only the status support mask is kept; the per-feature flags are just logged.
     */
    private static void hwBtnStatusSupportCallback(int btnStatusSupportMask, boolean sbxStatusSupport, boolean voiceFocusStatusSupport, boolean roarStatusSupport, boolean vxxStatusSupport, boolean megaphoneStatusSupport, boolean micMuteStatusSupport, boolean masterMuteStatusSupport) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "hwBtnStatusSupportCallback btnStatusSupportMask - " +
                btnStatusSupportMask + ", sbx status - " + sbxStatusSupport + ", voice focus status - " +
                voiceFocusStatusSupport + ", roar status - " + roarStatusSupport + ", vxx status - "
                + vxxStatusSupport + ", megaphone status - " + megaphoneStatusSupport + ", mic mute status - "
                + micMuteStatusSupport + ", master mute status - " + masterMuteStatusSupport);

        ConsoleState.hwButtonStatusSupportMask = btnStatusSupportMask;
    }

    /**
     * The support mask is cached, so after the next connect initProtocol can replay it instead of
     * asking the device with message 21.
     */
    private static void hwBtnSupportCallback(int btnSupportMask, boolean sbxSupport, boolean voiceFocusSupport, boolean roarSupport, boolean vxxSupport, boolean megaphoneSupport, boolean micMuteSupport, boolean masterMuteSupport) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "hwBtnSupportCallback btnSupportMask - " + btnSupportMask + ", sbx support - " + sbxSupport + ", voice focus support - " + voiceFocusSupport + ", roar support - " + roarSupport + ", vxx support - " + vxxSupport + ", megaphone support - " + megaphoneSupport + ", mic mute support - " + micMuteSupport + ", master mute support - " + masterMuteSupport);

        ConsoleState.hwButtonSupportMask = btnSupportMask;

        if ( !inCallback ) {
            BtProtocolCache.setHwButtonSupport(appContext, deviceKey, firmwareVersion, btnSupportMask);
        }
    }

    /**
     * Records which hardware buttons are enabled and reports them as SDK code 1. For a device id
     * inside isDeviceIdValid's range the sbx flag sets sbxEnabled; otherwise the roar flag does. A
     * bundle key is added only for a button DeviceControl says exists, with 1 or 0 taken from
     * isButtonEnabled.
     */
    private static void hwBtnEnabledCallback(int btnEnableMask, boolean sbx, boolean voiceFocus, boolean roar, boolean vxx, boolean megaphone, boolean micMute, boolean masterMute) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "hwBtnEnabledCallback btnEnableMask - " + btnEnableMask + ", sbx - " + sbx + ", voice focus - " + voiceFocus + ", roar - " + roar + ", vxx - " + vxx + ", megaphone - " + megaphone + ", mic mute - " + micMute + ", master mute - " + masterMute);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.hwButtonEnableMask = btnEnableMask;

        ConsoleState.masterMuteEnabled = masterMute;
        ConsoleState.micMuteEnabled = micMute;

        if ( isDeviceIdValid() ) {
            ConsoleState.sbxEnabled = sbx;
            ConsoleState.voiceFocusEnabled = voiceFocus;
        } else {
            ConsoleState.sbxEnabled = roar;
            ConsoleState.voiceFocusEnabled = voiceFocus;
        }

        ConsoleState.megaphoneEnabled = megaphone;
        ConsoleState.vxxEnabled = vxx;

        dispatchUpdateEvent(UpdateEvent.onUpdateHwButton, null);


        Bundle pack = new Bundle();

        if ( DeviceControl.hasButton(19) ) {
            pack.putInt("button_roar", DeviceControl.isButtonEnabled(19) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(4) ) {
            pack.putInt("button_micbeam", DeviceControl.isButtonEnabled(4) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(5) ) {
            pack.putInt("button_mic_mute", DeviceControl.isButtonEnabled(5) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(8) ) {
            pack.putInt("button_master_mute", DeviceControl.isButtonEnabled(8) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(10) ) {
            pack.putInt("button_play", DeviceControl.isButtonEnabled(10) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(11) ) {
            pack.putInt("button_prev_track", DeviceControl.isButtonEnabled(11) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(12) ) {
            pack.putInt("button_next_track", DeviceControl.isButtonEnabled(12) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(13) ) {
            pack.putInt("button_prev_folder", DeviceControl.isButtonEnabled(13) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(14) ) {
            pack.putInt("button_next_folder", DeviceControl.isButtonEnabled(14) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(15) ) {
            pack.putInt("button_voice_playback", DeviceControl.isButtonEnabled(15) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(16) ) {
            pack.putInt("button_voice_record", DeviceControl.isButtonEnabled(16) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(18) ) {
            pack.putInt("button_megaphone", DeviceControl.isButtonEnabled(18) ? 1 : 0);
        }

        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(1)).add(pack));
    }

    /**
     * Counterpart of hwBtnEnabledCallback for button states. It makes the same sbx-or-roar choice,
     * notifies profile and button listeners, then sends SDK code 0 with isButtonActive values. The
     * track and folder keys are always 1 when their buttons exist, whatever the state.
     */
    private static void hwBtnCallback(int btnStateMask, boolean sbx, boolean voiceFocus, boolean roar, boolean vxx, boolean megaphone, boolean micMute, boolean masterMute) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "hwBtnCallback btnStateMask - " + btnStateMask + ", sbx - " + sbx + ", voice focus - " + voiceFocus + ", roar - " + roar + ", vxx - " + vxx + ", megaphone - " + megaphone + ", mic mute - " + micMute + ", master mute - " + masterMute);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.hwButtonMask = btnStateMask;

        ConsoleState.masterMuteState = masterMute;
        ConsoleState.micMuteState = micMute;

        if ( isDeviceIdValid() ) {
            ConsoleState.sbxButtonState = sbx;
            ConsoleState.voiceFocusState = voiceFocus;
        } else {
            ConsoleState.sbxButtonState = roar;
            ConsoleState.voiceFocusState = voiceFocus;
        }

        ConsoleState.megaphoneButtonState = megaphone;
        ConsoleState.vxxSelected = vxx;

        dispatchUpdateEvent(UpdateEvent.onUpdateProfiles, null);
        dispatchUpdateEvent(UpdateEvent.onUpdateHwButton, null);

        Bundle pack = new Bundle();

        if ( DeviceControl.hasButton(19) ) {
            pack.putInt("button_roar", DeviceControl.isButtonActive(19) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(4) ) {
            pack.putInt("button_micbeam", DeviceControl.isButtonActive(4) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(5) ) {
            pack.putInt("button_mic_mute", DeviceControl.isButtonActive(5) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(8) ) {
            pack.putInt("button_master_mute", DeviceControl.isButtonActive(8) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(10) ) {
            pack.putInt("button_play", DeviceControl.isButtonActive(10) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(11) ) {
            pack.putInt("button_prev_track", 1);
        }

        if ( DeviceControl.hasButton(12) ) {
            pack.putInt("button_next_track", 1);
        }

        if ( DeviceControl.hasButton(13) ) {
            pack.putInt("button_prev_folder", 1);
        }

        if ( DeviceControl.hasButton(14) ) {
            pack.putInt("button_next_folder", 1);
        }

        if ( DeviceControl.hasButton(15) ) {
            pack.putInt("button_voice_playback", DeviceControl.isButtonActive(15) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(16) ) {
            pack.putInt("button_voice_record", DeviceControl.isButtonActive(16) ? 1 : 0);
        }

        if ( DeviceControl.hasButton(18) ) {
            pack.putInt("button_megaphone", DeviceControl.isButtonActive(18) ? 1 : 0);
        }

        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(0)).add(pack));

        // let the service refresh its notification
        try {
            // An exception from startService is caught, so button handling still completes when
            // the service cannot be started.
            Context context = appContext;
            if ( context != null ) {
                Intent intent = new Intent(context, ConsoleService.class);
                intent.putExtra("notify", true);
                intent.putExtra("fire_notification", true);

                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records which audio domain carries the speaker level and whether it is in dB, and caches
     * both unless replaying. It then replays the matching range from the cache, or asks the device
     * for it with message 69. Message 70 is then queued with the domain as arg1 whenever the
     * handler exists.
     */
    private static void audioCtrlCallback(int domain, boolean isDb) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "audioCtrlCallback, speaker level index - " + domain + ", is db - " + isDb);

        if ( !checkConnectionValid() ) {
            return;
        }

        speakerLevelIndex = domain;
        speakerLevelIsDb = isDb;

        if ( !inCallback ) {
            BtProtocolCache.setSpeakerLevelIndex(appContext, deviceKey, firmwareVersion, speakerLevelIndex);
            BtProtocolCache.setSpeakerLevelInDb(appContext, deviceKey, firmwareVersion, speakerLevelIsDb ? 1 : 0);
        }

        if ( speakerLevelIsDb ) {
            float maxDb = BtProtocolCache.getSpeakerLevelDbMax(appContext, deviceKey, firmwareVersion);
            float minDb = BtProtocolCache.getSpeakerLevelDbMin(appContext, deviceKey, firmwareVersion);
            float stepDb = BtProtocolCache.getSpeakerLevelDbStep(appContext, deviceKey, firmwareVersion);
            // Each cached value must be 0 or more to be used. A missing entry, or any negative
            // bound, sends the range request instead.
            if ( maxDb >= 0 && minDb >= 0 && stepDb >= 0 ) {
                // The flag is set again here and cleared afterwards. During a replay from
                // initProtocol it is therefore already false for the rest of this method, where
                // only the queueing of message 70 follows.
                inCallback = true;
                audioLvlRangeCallback(speakerLevelIndex, maxDb, minDb, stepDb, 0, 0, 0);
                inCallback = false;
            } else if ( handler != null ) {
                handler.removeMessages(69);
                handler.sendMessage(handler.obtainMessage(69, speakerLevelIndex, 0));
            }
        } else {
            int maxDiscrete = BtProtocolCache.getSpeakerLevelDiscreteMax(appContext, deviceKey, firmwareVersion);
            int minDiscrete = BtProtocolCache.getSpeakerLevelDiscreteMin(appContext, deviceKey, firmwareVersion);
            int stepDiscrete = BtProtocolCache.getSpeakerLevelDiscreteStep(appContext, deviceKey, firmwareVersion);
            if ( maxDiscrete >= 0 && minDiscrete >= 0 && stepDiscrete >= 0 ) {
                inCallback = true;
                audioLvlRangeCallback(speakerLevelIndex, 0, 0, 0, maxDiscrete, minDiscrete, stepDiscrete);
                inCallback = false;
            } else if ( handler != null ) {
                handler.removeMessages(69);
                handler.sendMessage(handler.obtainMessage(69, speakerLevelIndex, 0));
            }
        }

        if ( handler != null ) {
            handler.removeMessages(70);
            handler.sendMessage(handler.obtainMessage(70, speakerLevelIndex, 0));
        }
    }

    private static void btAutoConnectCallback(int autoConnect) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "btAutoConnectCallback status - " + autoConnect);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.btAutoConnect = autoConnect == autoConnectOn;
        dispatchUpdateEvent(UpdateEvent.onUpdateSettings, null);

        Bundle pack = new Bundle();
        pack.putInt("settings_bt_auto_connect", ConsoleState.btAutoConnect ? 1 : 0);

        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(15)).add(pack));
    }

    /**
     * A refused or lost grant ends the session through disconnectOnError. A grant only updates
     * controlGranted, which sendRequestControl then returns.
     */
    private static void requestControlCallback(boolean status) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "requestControlCallback in thread - " + Thread.currentThread().getId() + ", granted - " + status);

        controlGranted = status;
        if ( !controlGranted ) {
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[requestControlCallback] control lost.");
            disconnectOnError();
        }
    }

    /**
     * This and the next three acknowledgement callbacks only log. None of them clears
     * waitingForAck; that happens in onPacketReceived, handleProtocolEvent and
     * handleSpeakerAddonsCtrl.
     */
    private static void pendingAckCallback(int packetId, int status, int wait) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "pendingAckCallback in thread - " + Thread.currentThread().getId() + ", cmdId - " + String.format("0x%02X", packetId) + ", status - " + status + ", wait time - " + wait);
    }

    private static void obsoleteAckCallback(int packetId, int status) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "obsoleteAckCallback in thread - " + Thread.currentThread().getId() + ", cmdId - " + String.format("0x%02X", packetId) + ", status - " + status);
    }

    private static void dataAckCallback(int packetId, int status, byte[] array) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "dataAckCallback in thread - " + Thread.currentThread().getId() + ", cmdId - " + String.format("0x%02X", packetId) + ", status - " + status);

        StringBuilder bytesHex = new StringBuilder();
        for ( byte arrayByte : array ) {
            bytesHex.append(String.format("%02X ", arrayByte));
        }
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "associated data - " + bytesHex);
    }

    private static void fileAckCallback(int packetId, int status, int fileType) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "fileAckCallback in thread - " + Thread.currentThread().getId() + ", cmdId - " + String.format("0x%02X", packetId) + ", status - " + status + ", type - " + fileType);
    }

    /**
     * Profile info reports are logged only and change no state.
     */
    private static void profileInfoRecFirstCallback(int numProfiles, int index, int type, boolean defaultProfile, int locale, boolean rtSwitching, boolean fileUpdate, int numOfPlugSettings, boolean exposeToUi) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "profileInfoRecFirstCallback total - " + numProfiles + ", index - " + index + ", type - " + type + ", isDefault - " + defaultProfile + ", subtype - " + locale + ", isAutoSave - " + rtSwitching + ", isUpdatable - " + fileUpdate + ", numParams - " + numOfPlugSettings + ", isCustomizable - " + exposeToUi);
    }

    private static void profileInfoRestCallback(int index, int type, boolean defaultProfile, int locale, boolean rtSwitching, boolean fileUpdate, int numOfPlugSettings, boolean exposeToUi) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "profileInfoRecRestCallback index - " + index + ", type - " + type + ", isDefault - " + defaultProfile + ", subtype - " + locale + ", isAutoSave - " + rtSwitching + ", isUpdatable - " + fileUpdate + ", numParams - " + numOfPlugSettings + ", isCustomizable - " + exposeToUi);
    }

    /**
     * Stores the active megaphone profile index and reports it as SDK effect code 3. The second
     * flag is only logged.
     */
    private static void activeProfileMegaCallback(int index, boolean exposeToUi) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "activeProfileMegaCallback index - " + index + ", isModified - " + exposeToUi);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.megaphoneProfile = index;
        dispatchUpdateEvent(UpdateEvent.onUpdateSelection, null);

        Bundle pack = new Bundle();
        pack.putInt("megaphonefx_index", ConsoleState.megaphoneProfile);

        dispatchSdkCallback(ConsoleEventType.onUpdateEffectData, new ObjectList().add(Integer.valueOf(3)).add(pack));
    }

    /**
     * Record-profile counterpart of activeProfileMegaCallback, reported as SDK effect code 2.
     */
    private static void activeProfileRecCallback(int index, boolean exposeToUi) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "activeProfileRecCallback index - " + index + ", isModified - " + exposeToUi);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.recordProfile = index;
        dispatchUpdateEvent(UpdateEvent.onUpdateSelection, null);

        Bundle pack = new Bundle();
        pack.putInt("voicefx_index", ConsoleState.recordProfile);

        dispatchSdkCallback(ConsoleEventType.onUpdateEffectData, new ObjectList().add(Integer.valueOf(2)).add(pack));
    }

    /**
     * Stores the prompt mode as reported and sends it under settings_audio_prompt with settings
     * code 15.
     */
    private static void voicePromptCtrlCallback(int mode) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "voicePromptCtrlCallback mode - " + mode);

        if ( !checkConnectionValid() ) {
            return;
        }

        ConsoleState.voicePromptMode = mode;
        dispatchUpdateEvent(UpdateEvent.onUpdateSettings, null);

        Bundle pack = new Bundle();
        pack.putInt("settings_audio_prompt", ConsoleState.voicePromptMode);
        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(15)).add(pack));
    }

    private static void sbxProfileDataCallback(int size) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "sbxProfileDataCallback filesize - " + size);
    }

    private static void sbxProfileInfoCallback(int revision, int version) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "sbxProfileInfoCallback type - " + revision + ", version - " + version);
    }

    // Device handling

    public static boolean checkConnectionValid() {
        // Used as a gate by the reply handlers: any state but STATE_CONNECTED drops the reply. It
        // also marks ConsoleState as disconnected with a reconnect pending, so the next
        // initProtocol that finds the link connected queues message 16.
        if ( ConsoleState.connectionState != BluetoothAdapter.STATE_CONNECTED ) {
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[checkConnectionValid] bluetooth sbx device disconnected.");
            ConsoleState.disconnected = true;
            ConsoleState.reconnectPending = true;
            ConsoleState.disconnectNotified = true;
            return false;
        }
        return true;
    }

    /**
     * Stops all queued work. It removes messages 0 through 80, puts a single message 2 at the
     * front, and reports error 0 to listeners and to SDK callbacks. It runs for an unknown device
     * id, for a refused or lost control grant, and for a control request that gets no reply.
     */
    private static void disconnectOnError() {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[disconnectOnError] speaker in use.");

        if ( handler != null ) {
            for ( int i = 0; i < 81; i++ ) {
                handler.removeMessages(i);
            }
            handler.removeMessages(6);
            handler.removeMessages(2);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(2));
        }

        dispatchUpdateEvent(UpdateEvent.onError, new ObjectList().add(Integer.valueOf(0)));
        dispatchSdkCallback(ConsoleEventType.onError, new ObjectList().add(Integer.valueOf(0)).add(null));
    }

    /**
     * Queues the first round of queries once firmware cell 0 is known. When the device is ready
     * and the connect was not forced, it requests the payload size, several direct queries and a
     * profile refresh, then turns auto connect on. Button support, audio control and firmware
     * details are replayed from BtProtocolCache where a value exists, and asked from the device
     * otherwise. In the other case only auto connect is turned off.
     */
    private static void initProtocol() {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[initProtocol]");

        if ( !checkConnectionValid() ) {
            return;
        }

        if ( DeviceControl.isReady(appContext) && !forceConnect ) {
            if ( !protocolInitDone ) {
                requestMaxPayloadSize();
                if ( handler != null ) {
                    handler.removeMessages(23);
                    handler.sendEmptyMessage(23);
                }
                if ( handler != null ) {
                    handler.removeMessages(42);
                    handler.sendEmptyMessage(42);
                }
                if ( handler != null ) {
                    handler.removeMessages(45);
                    handler.sendEmptyMessage(45);
                }
                if ( handler != null ) {
                    handler.removeMessages(49);
                    handler.sendEmptyMessage(49);
                }
                if ( handler != null ) {
                    handler.removeMessages(51);
                    handler.sendEmptyMessage(51);
                }
                if ( handler != null ) {
                    handler.removeMessages(47);
                    handler.sendEmptyMessage(47);
                }
                requestProfileRefresh();

                setAutoConnectEnabled(true);

                // A cached support mask of 0 or more is replayed with button flags taken from
                // DeviceControl. A negative value means nothing is cached, and message 21 asks the
                // device.
                int buttonSupport = BtProtocolCache.getHwButtonSupport(appContext, deviceKey, firmwareVersion);
                if ( buttonSupport >= 0 ) {
                    inCallback = true;
                    hwBtnSupportCallback(buttonSupport,
                            DeviceControl.hasButton(1),
                            DeviceControl.hasButton(4),
                            DeviceControl.hasButton(19),
                            DeviceControl.hasButton(20),
                            DeviceControl.hasButton(18),
                            DeviceControl.hasButton(5),
                            DeviceControl.hasButton(8));
                    inCallback = false;
                } else {
                    if ( handler != null ) {
                        handler.removeMessages(21);
                        handler.sendEmptyMessage(21);
                    }
                }
                if ( handler != null ) {
                    handler.removeMessages(24);
                    handler.sendEmptyMessage(24);
                }
                if ( handler != null ) {
                    handler.removeMessages(53);
                    handler.sendEmptyMessage(53);
                }

                // refreshFirmwareInfo(true) replays the firmware string and cells 1 and up from
                // the cache, while cell 0 is always asked for again.
                refreshFirmwareInfo(true);

                // Both cached values must be 0 or more to replay audioCtrlCallback; otherwise
                // message 68 asks the device.
                int levelIndex = BtProtocolCache.getSpeakerLevelIndex(appContext, deviceKey, firmwareVersion);
                int inDb = BtProtocolCache.getSpeakerLevelInDb(appContext, deviceKey, firmwareVersion);
                if ( levelIndex >= 0 && inDb >= 0 ) {
                    inCallback = true;
                    audioCtrlCallback(levelIndex, inDb != 0);
                    inCallback = false;
                } else {
                    if ( handler != null ) {
                        handler.removeMessages(68);
                        handler.sendEmptyMessage(68);
                    }
                }

                // Set only after the whole batch is queued. If checkConnectionValid failed above,
                // nothing was queued, and the next cell-0 report tries again.
                protocolInitDone = true;
            }
        } else {
            setAutoConnectEnabled(false);
        }

        // A reconnect flagged by a failed checkConnectionValid is answered once with message 16,
        // whether or not the batch ran.
        if ( ConsoleState.reconnectPending ) {
            ConsoleState.reconnectPending = false;
            if ( handler != null ) {
                handler.removeMessages(16);
                handler.sendEmptyMessage(16);
            }
        }

        if ( handler.hasMessages(2) ) {
            if ( !handler.hasMessages(1) ) {
                handler.removeMessages(2);
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Calls the listener method for event on each non-null listener in DeviceControl.listeners,
     * holding the list's lock and walking from the end. Events with arguments read them from args
     * by position: onUpdateProgress two Booleans and an Integer, onUpdateAddons three Integers and
     * an Object, onUpdateAddonsPostData four Integers and a byte[], SD times one Long, memory info
     * two Longs. Wrong or null args fail only inside that listener's catch, so the others still
     * run.
     */
    public static void dispatchUpdateEvent(UpdateEvent event, ObjectList args) {
        try {
            if ( DeviceControl.listeners != null ) {
                synchronized (DeviceControl.listeners) {
                    listenerDispatching = true;
                    for ( int i = DeviceControl.listeners.size() - 1; i >= 0; i-- ) {
                        try {
                            AboutEventListener listener = DeviceControl.listeners.get(i);

                            if ( listener != null ) {
                                switch (event) {
                                    case onDeviceChanged:
                                        listener.onDeviceChanged();
                                        break;

                                    case onUpdateSelection:
                                        listener.onUpdateSelection();
                                        break;

                                    case onUpdateProfiles:
                                        listener.onUpdateProfiles();
                                        break;

                                    case onUpdateHwButton:
                                        listener.onUpdateHwButton();
                                        break;

                                    case onUpdateSettings:
                                        listener.onUpdateSettings();
                                        break;

                                    case onUpdateFirmwareInfo:
                                        listener.onUpdateFirmwareInfo();
                                        break;

                                    case onUpdateProgress:
                                        listener.onProgressUpdated(((Boolean) args.get(0)), ((Boolean) args.get(1)), ((Integer) args.get(2)));
                                        break;

                                    case onUpdateBattery:
                                        listener.onUpdateBattery();
                                        break;

                                    case onUpdateVolume:
                                        listener.onUpdateVolume(((Integer) args.get(0)));
                                        break;

                                    case onError:
                                        listener.onError((Integer) args.get(0));
                                        break;

                                    case onUpdateAddons:
                                        listener.onAddonsUpdated(((Integer) args.get(0)), ((Integer) args.get(1)), ((Integer) args.get(2)), args.get(3));
                                        break;

                                    case onUpdateAddonsPostData:
                                        listener.onAddonsPostData(((Integer) args.get(0)), ((Integer) args.get(1)), ((Integer) args.get(2)), ((Integer) args.get(3)), ((byte[]) args.get(4)));
                                        break;

                                    case onUpdateDeviceMode:
                                        listener.onUpdateDeviceMode();
                                        break;

                                    case onUpdateSDCardPlaybackFolderName:
                                        listener.onUpdateSDCardPlaybackFolderName();
                                        break;

                                    case onUpdateSDCardPlaybackFileInfo:
                                        listener.onUpdateSDCardPlaybackFileInfo();
                                        break;

                                    case onUpdateSDCardRecordPlaybackFolderName:
                                        listener.onUpdateSDCardRecordPlaybackFolderName();
                                        break;

                                    case onUpdateSDCardRecordPlaybackFileInfo:
                                        listener.onUpdateSDCardRecordPlaybackFileInfo();
                                        break;

                                    case onUpdateSDCardPlaybackMode:
                                        listener.onUpdateSDCardPlaybackMode();
                                        break;

                                    case onUpdateSDCardPlaybackElapseTime:
                                        listener.onPlaybackElapsed(((Long) args.get(0)));
                                        break;

                                    case onUpdateSDCardRecordElapseTime:
                                        listener.onRecordElapsed(((Long) args.get(0)));
                                        break;

                                    case onUpdateSDCardRecordRemainingTime:
                                        listener.onRecordRemaining(((Long) args.get(0)));
                                        break;

                                    case onUpdateSDCardMemoryInfo:
                                        listener.onMemoryInfoUpdated(((Long) args.get(0)), ((Long) args.get(1)));
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    listenerDispatching = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards event to each remote SDK callback. onUpdateControlState becomes onComplete(code,
     * Bundle), onUpdateEffectData becomes onValueChanged, onError stays onError, and
     * onDeviceChanged becomes onDataChanged(null). A callback whose binder is dead, or that throws
     * DeadObjectException, is removed from the list.
     */
    public static void dispatchSdkCallback(ConsoleEventType event, ObjectList args) {
        try {
            if ( ConsoleServiceStub.callbacks != null ) {
                synchronized (ConsoleServiceStub.callbacks) {
                    sdkDispatching = true;
                    // Walking backwards keeps remove(i) from shifting entries that have not been
                    // visited yet.
                    for ( int i = ConsoleServiceStub.callbacks.size() - 1; i >= 0; i-- ) {
                        try {
                            IConsoleServiceCallback callback = ConsoleServiceStub.callbacks.get(i);

                            if ( callback != null && callback.asBinder().isBinderAlive() ) {
                                switch (event) {
                                    case onDeviceChanged:
                                        callback.onDataChanged(null);
                                        break;

                                    case onUpdateControlState:
                                        callback.onComplete(((Integer) args.get(0)), ((Bundle) args.get(1)));
                                        break;

                                    case onUpdateEffectData:
                                        callback.onValueChanged(((Integer) args.get(0)), (Bundle) args.get(1));
                                        break;

                                    case onError:
                                        callback.onError(((Integer) args.get(0)), ((Bundle) args.get(1)));
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                ConsoleServiceStub.callbacks.remove(i);
                                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[runSdkCallback] dead object callback removed.");
                            }
                        } catch (DeadObjectException e) {
                            ConsoleServiceStub.callbacks.remove(i);
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    sdkDispatching = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier hook; null removes it.
     */
    public static synchronized void setBatteryCallback(Runnable runnable) {
        batteryCallback = runnable;
    }

    public static void connect(final String address) {
        connectDevice(address, false);
    }

    /**
     * Starts a connection to address on the worker with message 1. It goes ahead only when
     * ConsoleState's current name and address pass isSbxDevice. Otherwise it reports
     * defaultDeviceId, which is ignored if an id is already set and otherwise ends in
     * disconnectOnError. Pending messages 6, 2 and 1 are dropped, so only this connect runs.
     */
    public static synchronized void connectDevice(final String address, final boolean lastConnect) {
        if ( ConsoleState.deviceName == null || !isSbxDevice(ConsoleState.deviceName, ConsoleState.deviceAddress) ) {
            setDeviceId(defaultDeviceId);
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[connect] bluetooth name is not sbx.");
            return;
        }

        if ( handler != null ) {
            handler.removeMessages(6);
            handler.removeMessages(2);
            handler.removeMessages(1);

            forceConnect = lastConnect;
            handler.sendMessage(handler.obtainMessage(1, address));
            // A different address, compared ignoring case, resets deviceId to unsetId, so the next
            // defaultDeviceId report is no longer ignored. Reconnecting to the same address keeps
            // the known id.
            if ( address != null && !address.equalsIgnoreCase(lastConnectName) ) {
                deviceId = unsetId;
            }
            // isConnectedToSbx matches the stored address against lastConnectName, and the cache
            // is keyed by deviceKey. A connect request runs the init sequence again.
            if ( address != null ) {
                lastConnectName = address;
                deviceKey = address;
            }
            protocolInitDone = false;
        }
    }

    /**
     * Clears messages 17 to 20, queues 18 every time, and queues 20 only when enabled is true. It
     * then moves a pending message 2 forward, as deviceInfoCallback does.
     */
    public static synchronized void setAutoConnectEnabled(boolean enabled) {
        if ( handler != null ) {
            handler.removeMessages(17);
            handler.removeMessages(18);
            handler.removeMessages(19);
            handler.removeMessages(20);

            handler.sendEmptyMessage(18);
            if ( enabled ) {
                handler.sendEmptyMessage(20);
            }

            if ( handler.hasMessages(2) ) {
                if ( !handler.hasMessages(1) ) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Exact matches against sbxIdA, sbxIdB, sbxIdC, sbxIdLimit, sbxIdD and sbxIdF. 0x6005 passes
     * through sbxIdF, which sbxIdG equals.
     */
    public static boolean isKnownSbxId(int id) {

        return id == sbxIdA || id == sbxIdB || id == sbxIdC || id == sbxIdLimit || id == sbxIdD || id == sbxIdF;
    }

    /**
     * Finds the remembered device: first among bonded devices by address ignoring case, then
     * through getRemoteDevice. It returns null when no address is stored, and on any failure,
     * including a null adapter.
     */
    public static synchronized BluetoothDevice getRemoteSbxDevice(Context context) {
        if ( connectedDeviceAddress == null || connectedDeviceAddress.isEmpty() ) {
            connectedDeviceName = AppPreferences.getBluetoothDeviceName(context);
            connectedDeviceAddress = AppPreferences.getBluetoothDeviceAddress(context);
        }

        if ( connectedDeviceAddress != null && !connectedDeviceAddress.isEmpty() ) {
            try {
                if ( adapter != null ) {
                    Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                    if ( bondedDevices != null && bondedDevices.size() > 0 ) {
                        for ( BluetoothDevice bondedDevice : bondedDevices ) {
                            String bondedName = bondedDevice.getName();
                            String bondedAddress = bondedDevice.getAddress();

                            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", bondedName + " - " + bondedAddress);

                            if ( bondedDevice != null ) {
                                if ( bondedDevice.getAddress() != null && bondedDevice.getAddress().equalsIgnoreCase(connectedDeviceAddress) ) {
                                    return bondedDevice;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String targetAddress = connectedDeviceAddress;
                // getRemoteDevice rejects lowercase hex, so an address that fails
                // checkBluetoothAddress is upper-cased first; for example 00:11:22:aa:bb:cc
                // becomes 00:11:22:AA:BB:CC. Any other invalid form throws and is caught.
                if ( !BluetoothAdapter.checkBluetoothAddress(targetAddress) ) {
                    targetAddress = targetAddress.toUpperCase();
                }

                BluetoothDevice device = adapter.getRemoteDevice(targetAddress);

                if ( device != null ) {
                    if ( device.getAddress() != null && device.getAddress().equalsIgnoreCase(connectedDeviceAddress) ) {
                        return device;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Publishes the firmware string to ConsoleState, to listeners, and as SDK code 4. The string
     * is cached under the current firmwareVersion unless it came from the cache.
     */
    private static void onFirmwareVersionString(String firmwareVersion) {
        try {
            firmwareVersionString = firmwareVersion;
            ConsoleState.firmwareVersionString = firmwareVersionString;

            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[devicefwStringCallback] firmware version string - " + firmwareVersionString);

            if ( !inCallback ) {
                BtProtocolCache.setFirmwareVersionString(appContext, deviceKey, SbxBluetoothManager.firmwareVersion, firmwareVersionString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dispatchUpdateEvent(UpdateEvent.onUpdateFirmwareInfo, null);
        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(4)).add((Bundle) null));
    }

    /**
     * With useCache, the firmware string and cells 1 and up come from BtProtocolCache where
     * present, and from the device otherwise: message 39 for the string, message 32 with the cell
     * index as arg1 for cells. Cell 0 is always asked for. Without useCache, only cell 0 is asked
     * for. Example: firmwareCount 3 with only cell 2 cached posts 32 for cells 0 and 1 and replays
     * cell 2.
     */
    public static synchronized void refreshFirmwareInfo(boolean useCache) {
        if ( useCache ) {
            String cachedString = BtProtocolCache.getFirmwareVersionString(appContext, deviceKey, firmwareVersion);
            if ( cachedString != null ) {
                inCallback = true;
                onFirmwareVersionString(cachedString);
                inCallback = false;
            } else if ( handler != null ) {
                handler.sendEmptyMessage(39);
            }

            // A firmwareCount of 0 queues no cell requests at all.
            for ( int i = 0; i < firmwareCount; i++ ) {
                if ( i == 0 ) {
                    if ( handler != null ) {
                        handler.sendMessage(handler.obtainMessage(32, 0, 0));
                    }
                } else {
                    int[] fw = BtProtocolCache.getFirmwareInfo(appContext, deviceKey, firmwareVersion, i);
                    if ( fw != null && fw.length >= 4 && fw[0] >= 0 && fw[1] >= 0 && fw[2] >= 0 && fw[3] >= 0 ) {
                        inCallback = true;
                        fwInfoCallback(i, fw[0], fw[1], fw[2], fw[3]);
                        inCallback = false;
                    } else if ( handler != null ) {
                        handler.sendMessage(handler.obtainMessage(32, i, 0));
                    }
                }
            }
        } else if ( handler != null ) {
            handler.sendMessage(handler.obtainMessage(32, 0, 0));
        }
    }

    /**
     * Returns the first A2DP-connected device with a non-null address. Until the profile proxy has
     * arrived it calls init and returns null. init does nothing once it has run, so callers must
     * simply ask again later.
     */
    public static synchronized BluetoothDevice getConnectedA2dpDevice(Context context) {
        if ( a2dpProfile == null ) {
            init(context);
            return null;
        }

        BluetoothDevice connectedDevice = null;

        try {
            if ( a2dpProfile != null ) {
                List<BluetoothDevice> connectedDevices = a2dpProfile.getConnectedDevices();
                if ( connectedDevices != null && connectedDevices.size() > 0 ) {
                    for ( BluetoothDevice device : connectedDevices ) {
                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", device.getName() + " - " + device.getAddress());

                        if ( device != null ) {
                            if ( device.getAddress() != null ) {
                                return device;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connectedDevice;
    }

    /**
     * Headset-profile counterpart of getConnectedA2dpDevice, with the same null result before the
     * proxy exists.
     */
    public static synchronized BluetoothDevice getConnectedHeadsetDevice(Context context) {
        if ( headsetProfile == null ) {
            init(context);
            return null;
        }

        BluetoothDevice connectedDevice = null;

        try {
            if ( headsetProfile != null ) {
                List<BluetoothDevice> connectedDevices = headsetProfile.getConnectedDevices();
                if ( connectedDevices != null && connectedDevices.size() > 0 ) {
                    for ( BluetoothDevice device : connectedDevices ) {
                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", device.getName() + " - " + device.getAddress());

                        if ( device != null ) {
                            if ( device.getAddress() != null ) {
                                return device;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connectedDevice;
    }

    /**
     * Lists bonded devices whose name and address pass isSbxDevice. It returns an empty list, not
     * null, when there is no adapter or an error occurs.
     */
    public static synchronized ArrayList<BluetoothDevice> getBondedSbxDevices() {
        ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();

        try {
            if ( adapter != null ) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                if ( devices != null && devices.size() > 0 ) {
                    for ( BluetoothDevice device : devices ) {
                        String name = device.getName();
                        String addr = device.getAddress();
                        if ( name != null && isSbxDevice(name, addr) ) {
                            bondedDevices.add(device);
                            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[SBX Bluetooth] " + name + " - " + addr);
                        } else {
                            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[Bluetooth] " + name + " - " + addr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bondedDevices;
    }

    /**
     * A defaultDeviceId report is ignored once a real id is set, so a generic report cannot
     * overwrite a known speaker. Any other id is stored, and so is defaultDeviceId while deviceId
     * is still unsetId. Ids outside isKnownSbxId, defaultDeviceId included, end the session.
     * Example: deviceId 0x30C2 and a report of 0 keep 0x30C2; deviceId unsetId and a report of 0
     * store 0 and disconnect.
     */
    public static synchronized void setDeviceId(int id) {
        if ( id == defaultDeviceId && deviceId != unsetId ) {
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[setDeviceId] This is a known speaker.");
            return;
        }

        deviceId = id;
        if ( !isKnownSbxId(id) ) {
            disconnectOnError();
        }
    }

    public static synchronized int getDeviceId() {
        return deviceId;
    }

    public static synchronized boolean isControlGranted() {
        return controlGranted;
    }

    public static synchronized boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True only when all of these hold: the current address matches the last connected one
     * ignoring case; no message 2 is pending, unless a connect (message 1) is also pending; and
     * the protocol link reports connected. handler must already exist, since it is not
     * null-checked here.
     */
    public static synchronized boolean isConnectedToSbx() {
        String address = ConsoleState.deviceAddress;
        return address != null && address.equalsIgnoreCase(lastConnectName)
                && (!handler.hasMessages(2) || handler.hasMessages(1))
                && protocolHandler != null && protocolHandler.isConnected();
    }

    /**
     * A name qualifies only if the address is null or starts with 00:02:3C, compared in upper
     * case. With BuildFlags.nativeSupport, only names equal to or ending in the single token
     * tested are accepted. Otherwise the name may start with any listed prefix, end in that token,
     * or follow the WO rule.
     */
    public static boolean isSbxDevice(String name, String address) {
        if ( name != null && (address == null || address.toUpperCase(Locale.ENGLISH).startsWith("00:02:3C")) ) {
            if ( BuildFlags.nativeSupport ) {
                if ( name.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("IROAR") ||
                        name.toUpperCase(Locale.ENGLISH).endsWith("IROAR") ) {
                    return true;
                }
            } else if ( name.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTERAXX") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("SB AXX") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTER X7") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("SB AXX 800") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("SBX 800") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("SBX ROAR") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("SBX ") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("IROAR") ||
                        name.toUpperCase(Locale.ENGLISH).endsWith("IROAR") ||
                        name.toUpperCase(Locale.ENGLISH).startsWith("WO 6P") ||
                        (name.toUpperCase(Locale.ENGLISH).startsWith("WO") &&
                                name.length() == 12 &&
                                name.matches("WO(\\w{3})-(\\w{6})"))) {             // WOxxx-yyyyyy

                // The WO rule needs exactly 12 characters matching WO, three word characters, a
                // dash and six word characters, and the regex runs on the name as given. So
                // WO123-ABC456 passes, but wo123-abc456 passes the upper-cased startsWith and then
                // fails the match.
                return true;
            }
        }

        return false;
    }

    /**
     * Name-only test with no address or build-flag check. It accepts a shorter prefix list than
     * isSbxDevice, with the same WO rule.
     */
    public static boolean isSbxName(String name) {
        return name != null && (name.toUpperCase(Locale.ENGLISH).startsWith("SB AXX 800") ||
                name.toUpperCase(Locale.ENGLISH).startsWith("SBX 800") ||
                name.toUpperCase(Locale.ENGLISH).startsWith("SBX ROAR") ||
                name.toUpperCase(Locale.ENGLISH).startsWith("SBX ") ||
                name.toUpperCase(Locale.ENGLISH).startsWith("IROAR") ||
                name.toUpperCase(Locale.ENGLISH).endsWith("IROAR") ||
                name.toUpperCase(Locale.ENGLISH).startsWith("WO 6P") ||
                (name.toUpperCase(Locale.ENGLISH).startsWith("WO") &&
                        name.length() == 12 &&
                        name.matches("WO(\\w{3})-(\\w{6})")));
    }

    public static synchronized boolean isNfcEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Picks between the sbx and roar flags in the button callbacks, and gates setPowerState and
     * setHwControlMode, which act only when this is false.
     */
    public static synchronized boolean isDeviceIdValid() {
        return deviceId > defaultDeviceId && deviceId < sbxIdLimit;
    }

    public static synchronized void requestSpeakerAddonsList() {
        if ( handler != null ) {
            handler.removeMessages(15);
            handler.sendEmptyMessage(15);
        }
    }

    /**
     * Only one uninstall can be queued at a time: addonsUninstalling is set before the message is
     * sent, and a second call while it is set is only logged. clone makes a shallow copy, so later
     * changes to the caller's list do not reach the worker.
     */
    public static synchronized void uninstallSpeakerAddons(ArrayList<AddonPackage> addons) {
        if ( addonsUninstalling ) {
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[uninstallSpeakerAddons] still in progress. ignore...");
        } else {
            if ( handler != null ) {
                handler.removeMessages(59);
                Message message = handler.obtainMessage(59, addons.clone());
                addonsUninstalling = true;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Like postPriorityMessage, but it keeps normal queue order and does not touch the payload
     * size.
     */
    public static synchronized void postMessageNoFront(int message, int arg) {
        if ( handler != null ) {
            handler.removeMessages(message);
            handler.sendMessage(handler.obtainMessage(message, arg, 0));
        }
    }

    /**
     * Unlike the other posts, it keeps earlier messages with the same number, so every call is
     * delivered.
     */
    public static synchronized void postMessageWithArgs(int message, int arg1, int arg2) {
        if ( handler != null ) {
            handler.sendMessage(handler.obtainMessage(message, arg1, arg2));
        }
    }

    /**
     * Queues message 58 with arg1 1, arg2 appId and a new AddonPackage, and resets the shared
     * AddonPackage.scale and scratchCount first. addonsInstalling blocks a second install.
     * handleProtocolEvent clears it on a failed acknowledgement, and so does
     * cancelInstallSpeakerAddons.
     */
    public static synchronized void installSpeakerAddons(int appId, String version) {
        if ( addonsInstalling ) {
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[installSpeakerAddons] still in progress. ignore...");
        } else {
            if ( handler != null ) {
                handler.removeMessages(58);

                Message message = handler.obtainMessage(58, 1, appId, new AddonPackage(appId, version));
                addonsInstalling = true;
                AddonPackage.scale = 0.0f;
                AddonPackage.scratchCount = 0;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Replaces any queued list send with a shallow copy of addonsPackages.
     */
    public static synchronized void sendSpeakerAddonsList(ArrayList<AddonPackage> addonsPackages) {
        if ( handler != null ) {
            handler.removeMessages(60);

            Message message = handler.obtainMessage(60, addonsPackages.clone());
            handler.sendMessage(message);
        }
    }

    /**
     * Queues message 57 carrying {fileType, appId, version}. Packed-file requests are limited to
     * one at a time through addonsFetching and reset the AddonPackage progress fields; other file
     * types are not held back by that flag.
     */
    public static synchronized void requestSpeakerAddons(int fileType, int appId, int version) {
        if ( fileType == AddonFileType.PACKED_FILE.getCode() ) {
            if ( addonsFetching ) {
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[getSpeakerAddons] still in progress. ignore...");
                return;
            }
        }

        if ( handler != null ) {
            int[] address = { fileType, appId, version };
            Message message = handler.obtainMessage(57, address);
            if ( handler.hasMessages(57, address) ) {
                handler.removeMessages(57);
            }

            if ( fileType == AddonFileType.PACKED_FILE.getCode() ) {
                addonsFetching = true;
                AddonPackage.scale = 0.0f;
                AddonPackage.scratchCount = 0;
            }

            handler.sendMessage(message);
        }
    }

    /**
     * Waits up to timeoutMs, in 200 ms sleeps, for queued data messages (62) to drain, then drops
     * any that remain. Example: 1000 allows five sleeps, while 0 or less drops them at once. The
     * method is not synchronized, so other synchronized calls can run while it sleeps.
     */
    public static void clearSpeakerAddonData(int timeoutMs) {
        while ( handler != null && handler.hasMessages(62) && timeoutMs > 0 ) {
            timeoutMs -= 200;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }

        if ( handler != null ) {
            handler.removeMessages(62);
        }
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[clearSpeakerAddonData] post addons data cleared.");
    }

    /**
     * Only clears addonsFetching; no message is removed or posted.
     */
    public static synchronized void cancelSpeakerAddonsFetch() {
        addonsFetching = false;
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[getSpeakerAddonsCancel] cancel.");
    }

    /**
     * Drops any queued install and queues message 58 with arg1 3 in its place. The flag is cleared
     * at once, so a new install can be queued.
     */
    public static synchronized void cancelInstallSpeakerAddons() {
        if ( handler != null ) {
            handler.removeMessages(58);
            handler.sendMessage(handler.obtainMessage(58, 3, 0));

            addonsInstalling = false;
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[installSpeakerAddonsCancel] cancel.");
        }
    }

    public static synchronized void requestHwInfo() {
        if ( handler != null ) {
            handler.removeMessages(61);
            handler.sendEmptyMessage(61);
        }
    }

    /**
     * Asks for the playback folder only while none is known, and returns true if a request was
     * queued. handleSdcardPlaybackRecordInfo sets the flag for a non-blank answer, and
     * handleDeviceModeCtrl clears it when SD playback is unavailable.
     */
    public static synchronized boolean requestSdPlaybackFolder() {
        if ( handler != null ) {
            if ( !sdPlaybackFolderSet ) {
                handler.removeMessages(72);
                handler.sendEmptyMessage(72);
                return true;
            }
        }

        return false;
    }

    /**
     * Same ask-once pattern for the playback file info (message 73).
     */
    public static synchronized boolean requestSdPlaybackFile() {
        if ( handler != null ) {
            if ( !sdPlaybackFileSet ) {
                handler.removeMessages(73);
                handler.sendEmptyMessage(73);
                return true;
            }
        }

        return false;
    }

    /**
     * Same ask-once pattern for the recording folder (message 74).
     */
    public static synchronized boolean requestRecordFolder() {
        if ( handler != null ) {
            if ( !sdRecordFolderSet ) {
                handler.removeMessages(74);
                handler.sendEmptyMessage(74);
                return true;
            }
        }

        return false;
    }

    /**
     * Same ask-once pattern for the recording file info (message 75).
     */
    public static synchronized boolean requestRecordFile() {
        if ( handler != null ) {
            if ( !sdRecordFileSet ) {
                handler.removeMessages(75);
                handler.sendEmptyMessage(75);
                return true;
            }
        }

        return false;
    }

    public static synchronized void requestPlaybackElapse() {
        if ( handler != null ) {
            handler.removeMessages(76);
            handler.sendEmptyMessage(76);
        }
    }

    public static synchronized void requestRecordElapse() {
        if ( handler != null ) {
            handler.removeMessages(77);
            handler.sendEmptyMessage(77);
        }
    }

    public static synchronized void requestRecordRemaining() {
        if ( handler != null ) {
            handler.removeMessages(78);
            handler.sendEmptyMessage(78);
        }
    }

    /**
     * Same ask-once pattern for the playback mode (message 79). Its flag is set only for a SHUFFLE
     * or REPEAT answer.
     */
    public static synchronized boolean requestPlaybackMode() {
        if ( handler != null ) {
            if ( !sdPlaybackModeSet ) {
                handler.removeMessages(79);
                handler.sendEmptyMessage(79);
                return true;
            }
        }

        return false;
    }

    public static synchronized void requestSdMemoryInfo() {
        if ( handler != null ) {
            handler.removeMessages(80);
            handler.sendEmptyMessage(80);
        }
    }

    /**
     * Posts message 66 at the front only while deviceModeReady is false, that is, before
     * handleDeviceModeCtrl has handled a mode report. After that it returns false and sends
     * nothing.
     */
    public static synchronized boolean requestPlaybackStart() {
        if ( handler != null ) {
            if ( !deviceModeReady ) {
                handler.removeMessages(66);
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(66, null));

                if ( handler.hasMessages(7) || maxPayloadSize <= 16 ) {
                    requestMaxPayloadSize();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Asks for firmware cell 0 again, bypassing the cache, then replaces any queued message 40
     * with one that carries context.
     */
    public static synchronized void checkFirmwareUpdate(Context context) {
        refreshFirmwareInfo(false);

        if ( handler != null ) {
            handler.removeMessages(40);
            handler.sendMessage(handler.obtainMessage(40, context));
        }
    }

    /**
     * A send already in progress is cancelled first, which queues message 38 ahead of the new
     * message 36 in normal order. The counters are then reset, and firmwareSending is set before
     * posting.
     */
    public static synchronized void sendFirmware(String path) {
        if ( firmwareSending ) {
            cancelFirmwareSend();
        }

        if ( handler != null ) {
            handler.removeMessages(36);
            Message message = handler.obtainMessage(36, path);
            message.arg1 = 1;
            firmwareSentCount = 0;
            upgradeProgress = 0;
            firmwareSending = true;
            handler.sendMessage(message);
        }
    }

    /**
     * 36 to 38 are cleared and one 38 is queued, so only a single cancel is pending. FirmwareSender
     * is reset and firmwareSending is cleared right away.
     */
    public static synchronized void cancelFirmwareSend() {
        if ( handler != null ) {
            handler.removeMessages(36);
            handler.removeMessages(37);
            handler.removeMessages(38);

            handler.sendEmptyMessage(38);
            FirmwareSender.reset();
            firmwareSending = false;
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[sendFirmwareCancel] cancel.");
        }
    }

    /**
     * Front-of-queue replacement like postPriorityMessage, with mode as arg1 of message 67.
     */
    public static synchronized void setPreviewState(int mode) {
        if ( handler != null ) {
            handler.removeMessages(67);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(67, mode, 0));

            if ( handler.hasMessages(7) || maxPayloadSize <= 16 ) {
                requestMaxPayloadSize();
            }
        }
    }

    /**
     * A cached size of 16 or more is applied through maxPlsCallback with no traffic. Otherwise any
     * pending message 7 is replaced by one at the front of the queue, so the device is asked
     * before anything already queued.
     */
    public static synchronized void requestMaxPayloadSize() {
        int maxPls = BtProtocolCache.getMaxPayloadSize(appContext, deviceKey, firmwareVersion);
        if ( maxPls >= 16 ) {
            inCallback = true;
            maxPlsCallback(maxPls);
            inCallback = false;
        } else if ( handler != null ) {
            handler.removeMessages(7);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(7, null));
        }
    }

    /**
     * Only volType 1 in discrete mode does anything. Interpolator maps the 0 to 100 level onto
     * volumeMinRange to volumeMaxRange with volumeStepRange. Message 71 carries speakerLevelIndex
     * and that device value, replacing any pending volume change at the front. volumeLevel is not
     * changed here; audioLvlCallback updates it when the device reports.
     */
    public static synchronized void setVolume(int volType, int level) {
        if ( handler != null ) {
            switch (volType) {
                case 1:
                    if ( !speakerLevelIsDb ) {
                        int volLevel = Interpolator.interpolate(level,
                                0,
                                100,
                                ConsoleState.volumeMinRange,
                                ConsoleState.volumeMaxRange,
                                ConsoleState.volumeStepRange);
                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[setVolume] - minRange: " + ConsoleState.volumeMinRange
                                + " maxRange: " + ConsoleState.volumeMaxRange
                                + " stepRange: " + ConsoleState.volumeStepRange);
                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[setVolume] - level: " + level
                                + " + volLevel: " + volLevel);

                        Message message = handler.obtainMessage(71,
                                speakerLevelIndex,
                                volLevel);
                        handler.removeMessages(71);
                        handler.sendMessageAtFrontOfQueue(message);

                        if ( handler.hasMessages(7) || maxPayloadSize <= 16 ) {
                            requestMaxPayloadSize();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves up one device step from the current volume. Example: mapped value 28, step 2 and max
     * 30 sends 30, while mapped value 30 gives 32, which is above 30, so nothing is sent. Unlike
     * setVolume, it updates volumeLevel right away from the new device value.
     */
    public static synchronized void increaseVolume(int volType) {
        if ( handler != null ) {
            int level = ConsoleState.volumeLevel;
            switch (volType) {
                case 1:
                    if ( !speakerLevelIsDb ) {
                        int incr = Interpolator.interpolate(level,
                                0,
                                100,
                                ConsoleState.volumeMinRange,
                                ConsoleState.volumeMaxRange,
                                ConsoleState.volumeStepRange) + ConsoleState.volumeStepRange;
                        if ( incr > ConsoleState.volumeMaxRange ) {
                            SbxLog.logInfo("SbxConsole.SbxBluetoothManager", "[increaseVolume] - Volume level already max!");
                            return;
                        }

                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[setVolume] - minRange: " + ConsoleState.volumeMinRange
                                + " maxRange: " + ConsoleState.volumeMaxRange
                                + " stepRange: " + ConsoleState.volumeStepRange);
                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[setVolume] - level: " + level
                                + " + volLevel: " + incr);

                        Message message = handler.obtainMessage(71,
                                speakerLevelIndex,
                                incr);
                        ConsoleState.volumeLevel = Interpolator.interpolate(incr,
                                ConsoleState.volumeMinRange,
                                ConsoleState.volumeMaxRange,
                                0,
                                100,
                                1);

                        handler.removeMessages(71);
                        handler.sendMessageAtFrontOfQueue(message);

                        if ( handler.hasMessages(7) || maxPayloadSize <= 16 ) {
                            requestMaxPayloadSize();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counterpart of increaseVolume that steps down; a result below volumeMinRange returns without
     * sending. volumeLevel is updated only for a result above 0, so stepping down to exactly 0
     * sends the command but leaves volumeLevel unchanged until the device reports.
     */
    public static synchronized void decreaseVolume(int volType) {
        if ( handler != null ) {
            int level = ConsoleState.volumeLevel;
            switch (volType) {
                case 1:
                    if ( !speakerLevelIsDb ) {
                        int decr = Interpolator.interpolate(level,
                                0,
                                100,
                                ConsoleState.volumeMinRange,
                                ConsoleState.volumeMaxRange,
                                ConsoleState.volumeStepRange) - ConsoleState.volumeStepRange;
                        if ( decr < ConsoleState.volumeMinRange ) {
                            SbxLog.logInfo("SbxConsole.SbxBluetoothManager", "[decreaseVolume] - Volume level already min!");
                            return;
                        }

                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[setVolume] - minRange: " + ConsoleState.volumeMinRange
                                + " maxRange: " + ConsoleState.volumeMaxRange
                                + " stepRange: " + ConsoleState.volumeStepRange);
                        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[setVolume] - level: " + level
                                + " + volLevel: " + decr);

                        Message message = handler.obtainMessage(71,
                                speakerLevelIndex,
                                decr);
                        if ( decr > 0 ) {
                            ConsoleState.volumeLevel = Interpolator.interpolate(decr,
                                    ConsoleState.volumeMinRange,
                                    ConsoleState.volumeMaxRange,
                                    0,
                                    100,
                                    1);
                        }

                        handler.removeMessages(71);
                        handler.sendMessageAtFrontOfQueue(message);

                        if ( handler.hasMessages(7) || maxPayloadSize <= 16 ) {
                            requestMaxPayloadSize();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queues message 56 at the front. A pending profile refresh (65) is then moved to the front
     * after it, so 65 runs first, and a payload size request, if needed, goes ahead of both.
     */
    public static synchronized void requestSpeakerStatus() {
        if ( handler != null ) {
            handler.removeMessages(56);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(56, null));

            if ( handler.hasMessages(65) ) {
                handler.removeMessages(65);
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(65, null));
            }

            if ( handler.hasMessages(7) || maxPayloadSize <= 16 ) {
                requestMaxPayloadSize();
            }
        }
    }

    public static synchronized void requestProfileRefresh() {
        if ( handler != null ) {
            handler.removeMessages(65);
            handler.sendEmptyMessage(65);
        }
    }

    public static synchronized void setSpeakerMode(int mode) {
        if ( handler != null ) {
            handler.removeMessages(64);
            handler.sendMessage(handler.obtainMessage(64, mode, 0));
        }
    }

    /**
     * Acts only for device ids outside isDeviceIdValid's range; for ids inside it nothing is sent.
     */
    public static synchronized void setPowerState(boolean powerOn) {
        if ( !isDeviceIdValid() ) {
            if ( handler != null ) {
                handler.removeMessages(50);
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(50, powerOn ? 1 : 0, 0));
            }
        }
    }

    /**
     * Same id gate as setPowerState, for message 52.
     */
    public static synchronized void setHwControlMode(boolean hwControl) {
        if ( !isDeviceIdValid() ) {
            if ( handler != null ) {
                handler.removeMessages(52);
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(52, hwControl ? 1 : 0, 0));
            }
        }
    }

    /**
     * Asks the speaker to return to its factory settings.
     */
    public static synchronized void resetDefaults() {
        if ( handler != null ) {
            handler.removeMessages(25);
            handler.sendEmptyMessage(25);
        }
    }

    /**
     * Creates the single worker once; later calls change nothing. getLooper blocks until the
     * thread's looper is ready. protocolHandler gets the handler only if it already exists, which
     * init ensures by creating it first.
     */
    public static synchronized void createWorkerThread() {
        if ( workerThread == null ) {
            workerThread = new HandlerThread("SbxConsole.SbxBluetoothManager");
            workerThread.start();

            Looper looper = workerThread.getLooper();
            handler = new MessageHandler(looper);
            if ( protocolHandler != null ) {
                protocolHandler.setHandler(handler);
            }
        }
    }

    // Bluetooth event handling
    static void handleProtocolEvent(ProtocolEvent event) {
        // Handles one ProtocolEvent. Control code 2 is an acknowledgement that also ends
        // waitForAck. Codes 154 and 156 to 160 go to the handlers below. Any exception, including
        // a cast of an unexpected argument, is caught here.
        try {
            if ( event.getType() == MessageType.PROTOCOL_INPUTSTREAM ) {
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "Pass 2 Decode Done!! - Set Reply False");
                // Any input-stream event ends the current waitForReply, whatever its control code.
                waitingForReply = false;

                int controlCode = (Integer) event.getArg(0);
                switch (controlCode) {
                    case 2:
                        waitingForAck = false;
                        int packetId = (Integer) event.getArg(1);
                        int status = (Integer) event.getArg(2);

                        // Packet 154 (0x9A) checks the add-on operation in argument 4. A status of
                        // 1 on a data post is only logged. A status of 1 on an install clears
                        // addonsInstalling, as does any status of 128 or more, so
                        // installSpeakerAddons can be called again.
                        if ( packetId == 154 ) {
                            int addonCode = (Integer) event.getArg(4);
                            if ( addonCode == SpeakerAddonsCommand.POST_SPEAKER_ADDONS_DATA.getCode() && status == 1 ) {
                                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[handleProtocolEvent] post addons data - ACK FAIL.");
                                break;
                            }
                            if ( addonCode == SpeakerAddonsCommand.INSTALL_SPEAKER_ADDONS.getCode() && status == 1 ) {
                                if ( addonsInstalling ) {
                                    addonsInstalling = false;
                                    SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[handleProtocolEvent] install addons - ACK FAIL.");
                                }
                                break;
                            }
                            if ( status >= 128 && addonsInstalling ) {
                                addonsInstalling = false;
                                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[handleProtocolEvent] install addons - ACK FAIL.");
                            }
                        }
                        break;

                    case 154:
                        handleSpeakerAddonsCtrl(event);
                        break;

                    case 156:
                        handleDeviceModeCtrl(event);
                        break;

                    case 157:
                        handleSdcardPlaybackRecordInfo(event);
                        break;

                    case 158:
                        handleSdcardMemoryInfo(event);
                        break;

                    case 159:
                        // Control code 159 carries either preset or voice preview results, told
                        // apart by the type of the second argument.
                        if ( event.getArg(1) instanceof PresetCommand ) {
                            handleAudioPresetCtrl(event);
                        } else if ( event.getArg(1) instanceof VoicePreviewCommand ) {
                            handleVoicePreviewCtrl(event);
                        }
                        break;

                    case 160:
                        handleMegaphoneCtrl(event);
                        break;

                    default:
                        break;
                }
            } else if ( event.getType() == MessageType.EXTEND_TIMEOUT ) {
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "EXTEND_TIMEOUT!!");
                // 8000 restarts the countdown of the wait in progress; it does not add to the time
                // that was left.
                replyTimeoutMs = 8000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one add-on reply to ConsoleState and reports it through onUpdateAddons. The first
     * argument says what changed: 0 list, 1 manifest, 2 packed file, 3 memory, 4 active id, 5
     * status mask, 6 to 8 install status groups.
     */
    private static void handleSpeakerAddonsCtrl(ProtocolEvent event) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[speakerAddonsCtrlCallback]");

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();
        SpeakerAddonsCommand operation = (SpeakerAddonsCommand) event.getArg(1);

        switch (operation) {
            case GET_ACTIVE_SPEAKER_ADDONS:
                int appId = (Integer) event.getArg(2);
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[speakerAddonsCtrlCallback] active addon id - " + appId);

                ConsoleState.activeAddonId = appId;
                dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(4)).add(Integer.valueOf(appId)).add(Integer.valueOf(0)).add(null));
                break;

            case GET_SPEAKER_ADDONS_STATUS:
                int statusMask = (Integer) event.getArg(2);
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[speakerAddonsCtrlCallback] active addon statusMask - " + statusMask);

                ConsoleState.addonStatusMask = statusMask;
                dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(5)).add(Integer.valueOf(statusMask)).add(Integer.valueOf(0)).add(null));
                break;

            case GET_SPEAKER_ADDONS_LIST:
                ArrayList packages = (ArrayList) event.getArg(2);

                // The shared list is rebuilt under its own lock and skips null entries, so a
                // reader that also locks it never sees a half-filled list.
                synchronized (ConsoleState.speakerAddons) {
                    ConsoleState.speakerAddons.clear();
                    for ( int i = 0; i < packages.size(); i++ ) {
                        AddonPackage addonPackage = (AddonPackage) packages.get(i);
                        if ( addonPackage != null ) {
                            ConsoleState.speakerAddons.add(addonPackage);
                        }
                    }
                }

                dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(0)).add(Integer.valueOf(0)).add(Integer.valueOf(0)).add(null));
                break;

            case GET_SPEAKER_ADDONS:
                AddonFileType fileType = (AddonFileType) event.getArg(2);
                AddonPackage addonPackage = (AddonPackage) event.getArg(3);

                synchronized (ConsoleState.speakerAddons) {
                    // Only the first entry with a matching appId is updated. A reply for an add-on
                    // that is not in the list is dropped without any event.
                    for ( int i = 0; i < ConsoleState.speakerAddons.size(); i++ ) {
                        AddonPackage current = ConsoleState.speakerAddons.get(i);
                        if ( current != null && current.appId == addonPackage.appId ) {
                            if ( fileType == AddonFileType.MANIFEST ) {
                                current.manifestBytes = addonPackage.manifestBytes;
                                try { // cache manifest file
                                    if ( current.manifestBytes != null ) {
                                        String manifestFilePath = AddOnsManager.getManifestFilePath(current.appId, current.version);
                                        FileUtils.writeBytes(current.manifestBytes, current.manifestBytes.length, new File(manifestFilePath));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(1)).add(Integer.valueOf(0)).add(Integer.valueOf(0)).add(null));
                            } else if ( fileType == AddonFileType.PACKED_FILE ) {
                                current.packedBytes = addonPackage.packedBytes;
                                current.manifestBytes = addonPackage.manifestBytes;
                                try { // cache packed file
                                    if ( current.packedBytes != null ) {
                                        String packedFilePath = AddOnsManager.getPackedFilePath(current.appId, current.version);
                                        // When the manifest gives both a non-empty appid and
                                        // version, the packed file is named from those instead of
                                        // the list entry's appId and version.
                                        String appIdFromManifest = AddOnsManager.getManifestValue(current.manifestBytes, "appid");
                                        String appVersionFromManifest = AddOnsManager.getManifestValue(current.manifestBytes, "version");
                                        if ( appIdFromManifest != null && appIdFromManifest.length() > 0
                                                && appVersionFromManifest != null && appVersionFromManifest.length() > 0 ) {
                                            packedFilePath = AddOnsManager.getPackedFilePathByName(appIdFromManifest, appVersionFromManifest);
                                        }

                                        FileUtils.writeBytes(current.packedBytes, current.packedBytes.length, new File(packedFilePath));
                                        Context context = appContext;
                                        if ( context != null ) {
                                            // The media scanner broadcast makes the saved file
                                            // visible to other apps.
                                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + packedFilePath)));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(2)).add(Integer.valueOf(0)).add(Integer.valueOf(0)).add(null));
                            }
                            break;
                        }
                    }
                }
                break;

            case INSTALL_SPEAKER_ADDONS:
                // The install reply counts as the acknowledgement, so it also ends a running
                // waitForAck.
                waitingForAck = false;

                int status = (Integer) event.getArg(2);
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[speakerAddonsCtrlCallback] INSTALL_SPEAKER_ADDONS status - " + String.format("0x%02X", status));

                // Install statuses are grouped for listeners: 154 and 157 give 6; 155, 156 and 148
                // give 7; 149, 150 and any other value above 144 give 8; 144 or less gives no
                // event. Example: 146 gives 8, 148 gives 7, 140 gives nothing.
                if ( status == 154 || status == 157 ) {
                    dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(6)).add(Integer.valueOf(status)).add(Integer.valueOf(0)).add(null));
                } else if ( status == 155 || status == 156 || status == 148 ) {
                    dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(7)).add(Integer.valueOf(status)).add(Integer.valueOf(0)).add(null));
                } else if ( status == 149 || status == 150 ) {
                    dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(8)).add(Integer.valueOf(status)).add(Integer.valueOf(0)).add(null));
                } else if ( status > 144 ) {
                    dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(8)).add(Integer.valueOf(status)).add(Integer.valueOf(0)).add(null));
                }
                break;

            case GET_SPEAKER_ADDONS_MEM_INFO:
                int memTotal = (Integer) event.getArg(2);
                int memFree = (Integer) event.getArg(3);
                // Used space is derived; for example total 1024 and free 256 give 768.
                int memUsed = memTotal - memFree;

                ConsoleState.memoryTotal = memTotal;
                ConsoleState.memoryUsed = memUsed;
                ConsoleState.memoryFree = memFree;

                dispatchUpdateEvent(UpdateEvent.onUpdateAddons, new ObjectList().add(Integer.valueOf(3)).add(Integer.valueOf(memUsed)).add(Integer.valueOf(memFree)).add(null));
                break;

            case POST_SPEAKER_ADDONS_DATA:
                int commandCode = (Integer) event.getArg(2);
                int transIndex = (Integer) event.getArg(3);
                int bytesWritten = (Integer) event.getArg(4);
                int progress = (Integer) event.getArg(5);
                byte[] buffer = (byte[]) event.getArg(6);

                dispatchUpdateEvent(UpdateEvent.onUpdateAddonsPostData, new ObjectList().add(Integer.valueOf(commandCode)).add(Integer.valueOf(transIndex)).add(Integer.valueOf(bytesWritten)).add(Integer.valueOf(progress)).add(buffer));
                break;
            default:
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[speakerAddonsCtrlCallback] - Unknown Speaker Addons Operation in callback: " + operation.name());
                break;
        }
    }

    /**
     * Handles the device-mode report. It stores the active source and mode mask, and clears SD
     * state for any source that is unavailable so the SD request methods will ask again. It then
     * reports mode 1, 2 or 3 (0 for unknown), with an availability flag per source, as SDK code 3.
     */
    private static void handleDeviceModeCtrl(ProtocolEvent event) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[deviceModeCtrlCallback]");

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();
        DeviceModeCommand operation = (DeviceModeCommand) event.getArg(1);
        switch (operation) {
            case GET_DEVICE_MODE:
                PlaybackSource mode = (PlaybackSource) event.getArg(2);
                // Parsing toString accepts the mask whether the event carries it as a number or as
                // text.
                int modeMask = Integer.parseInt(event.getArg(3).toString());

                ConsoleState.activeDeviceMode = mode;
                ConsoleState.deviceModeMask = modeMask;

                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[deviceModeCtrlCallback] active device mode - " + mode);
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[deviceModeCtrlCallback] device mode list mask - " + modeMask);

                if ( !DeviceControl.isModeAvailable(PlaybackSource.SD_PLAYBACK) ) {
                    sdPlaybackFolderSet = false;
                    sdPlaybackFileSet = false;

                    sdPlaybackModeSet = false;

                    ConsoleState.playbackFolderName = "";
                    ConsoleState.playbackFileInfo = "";
                }
                if ( !DeviceControl.isModeAvailable(PlaybackSource.SD_PLAYBACK_RECORDING) ) {
                    sdRecordFolderSet = false;
                    sdRecordFileSet = false;

                    // sdPlaybackModeSet is cleared when either SD source is missing.
                    sdPlaybackModeSet = false;

                    ConsoleState.recordFolderName = "";
                    ConsoleState.recordFileInfo = "";
                }

                switch (mode) {
                    case BLUETOOTH:
                        pack.putInt("active_device_mode", 1);
                        break;

                    case SD_PLAYBACK:
                        pack.putInt("active_device_mode", 2);
                        break;

                    case SD_PLAYBACK_RECORDING:
                        pack.putInt("active_device_mode", 3);
                        break;

                    default:
                        pack.putInt("active_device_mode", 0);
                        SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "deviceModeCtrlCallback() - Unknown Active Device Mode in callback: " + mode);
                        break;
                }

                pack.putInt("device_mode_bluetooth", DeviceControl.isModeAvailable(PlaybackSource.BLUETOOTH) ? 1 : 0);
                pack.putInt("device_mode_sdcard_playback", DeviceControl.isModeAvailable(PlaybackSource.SD_PLAYBACK) ? 1 : 0);
                pack.putInt("device_mode_sdcard_recording_playback", DeviceControl.isModeAvailable(PlaybackSource.SD_PLAYBACK_RECORDING) ? 1 : 0);
                // Once set, deviceModeReady stops requestPlaybackStart from posting message 66
                // again.
                deviceModeReady = true;
                dispatchUpdateEvent(UpdateEvent.onUpdateDeviceMode, null);
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(3)).add(pack));
                break;

            default:
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[deviceModeCtrlCallback] - Unknown Device Mode Operation in callback: " + operation.name());
                break;
        }
    }

    /**
     * Stores each SD card playback or recording detail and reports it under its own SDK code, from
     * 5 to 12. The folder and file flags are set only for non-blank text, so a blank answer lets
     * the matching request method ask again.
     */
    private static void handleSdcardPlaybackRecordInfo(ProtocolEvent event) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[sdcardPlaybackRecordInfoCallback]");

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();
        PlaybackQuery operation = (PlaybackQuery) event.getArg(1);

        switch (operation) {
            case GET_PLAYBACK_FOLDER_NAME:
                String playbackFolderName = (String) event.getArg(2);

                ConsoleState.playbackFolderName = playbackFolderName;
                pack.putString("sdcard_playback_folder_name", playbackFolderName);
                sdPlaybackFolderSet = !playbackFolderName.trim().isEmpty();

                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardPlaybackFolderName, null);
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(5)).add(pack));
                break;

            case GET_PLAYBACK_FILE_INFO:
                String playbackFileInfo = "";
                playbackFileInfo = (String) event.getArg(2);

                ConsoleState.playbackFileInfo = playbackFileInfo;
                pack.putString("sdcard_playback_file_info", playbackFileInfo);
                sdPlaybackFileSet = !playbackFileInfo.trim().isEmpty();

                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardPlaybackFileInfo, null);
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(6)).add(pack));
                break;

            case GET_RECORD_PLAYBACK_FOLDER_NAME:
                String recordFolderName = (String) event.getArg(2);

                ConsoleState.recordFolderName = recordFolderName;
                pack.putString("sdcard_recording_playback_folder_name", recordFolderName);
                sdRecordFolderSet = !recordFolderName.trim().isEmpty();

                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardRecordPlaybackFolderName, null);
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(7)).add(pack));
                break;

            case GET_RECORD_PLAYBACK_FILE_INFO:
                String recordFileInfo = (String) event.getArg(2);

                ConsoleState.recordFileInfo = recordFileInfo;
                pack.putString("sdcard_recording_playback_file_info", recordFileInfo);
                sdRecordFileSet = !recordFileInfo.trim().isEmpty();

                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardRecordPlaybackFileInfo, null);
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(8)).add(pack));
                break;

            case GET_PLAYBACK_ELAPSE_TIME:
                long playbackElapse = (Long) event.getArg(2);

                pack.putLong("sdcard_playback_elapse_time", playbackElapse);
                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardPlaybackElapseTime, new ObjectList().add(Long.valueOf(playbackElapse)));
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(9)).add(pack));
                break;

            case GET_RECORD_ELAPSE_TIME:
                long recordElapse = (Long) event.getArg(2);

                pack.putLong("sdcard_record_elapse_time", recordElapse);
                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardRecordElapseTime, new ObjectList().add(Long.valueOf(recordElapse)));
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(10)).add(pack));
                break;

            case GET_RECORD_REMAINING_TIME:
                long recordRemaining = (Long) event.getArg(2);

                pack.putLong("sdcard_record_remaining_time", recordRemaining);
                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardRecordRemainingTime, new ObjectList().add(Long.valueOf(recordRemaining)));
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(11)).add(pack));
                break;

            case GET_PLAYBACK_MODE:
                PlayMode playbackMode = (PlayMode) event.getArg(2);
                ConsoleState.playbackMode = playbackMode;

                // Only SHUFFLE (0) and REPEAT (1) are reported. Any other mode returns before
                // sdPlaybackModeSet is set, so requestPlaybackMode keeps asking.
                switch (playbackMode) {
                    case SHUFFLE:
                        pack.putInt("sdcard_record_playback_mode", 0);
                        break;

                    case REPEAT:
                        pack.putInt("sdcard_record_playback_mode", 1);
                        break;

                    default:
                        SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "sdcardPlaybackRecordInfoCallback() - Unknown Playback Mode in callback: " + playbackMode);
                        return;
                }

                sdPlaybackModeSet = true;

                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardPlaybackMode, null);
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(12)).add(pack));
                break;

            default:
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[sdcardPlaybackRecordInfoCallback] - Unknown Operation in callback: " + operation.name());
                break;
        }
    }

    /**
     * Reports SD card used and free space as SDK code 13, with used computed as total minus free.
     * ConsoleState is not updated here.
     */
    private static void handleSdcardMemoryInfo(ProtocolEvent event) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[sdcardMemoryInfoCallback]");

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();
        MemoryInfoCommand operation = (MemoryInfoCommand) event.getArg(1);
        switch (operation) {
            case GET_MEMORY_INFO:
                long memoryTotal = (Long) event.getArg(2);
                long memoryFree = (Long) event.getArg(3);
                long memoryUsed = memoryTotal - memoryFree;

                pack.putLong("sdcard_memory_space_used", memoryUsed);
                pack.putLong("sdcard_memory_space_free", memoryFree);
                dispatchUpdateEvent(UpdateEvent.onUpdateSDCardMemoryInfo, new ObjectList().add(Long.valueOf(memoryUsed)).add(Long.valueOf(memoryFree)));
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(13)).add(pack));
                break;

            default:
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[sdcardMemoryInfoCallback] - Unknown Operation in callback: " + operation.name());
                break;
        }
    }

    /**
     * Routes the active preset code to the recording or megaphone state and events, as
     * activeProfileRecCallback and activeProfileMegaCallback do. Supported-preset replies are
     * ignored.
     */
    private static void handleAudioPresetCtrl(ProtocolEvent event) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[audioPresetCallback]");

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();
        PresetCommand operation = (PresetCommand) event.getArg(1);
        switch (operation) {
            case GET_ACTIVE_PRESET:
                VoiceFxScope type = (VoiceFxScope) event.getArg(2);
                VoiceType index = (VoiceType) event.getArg(3);
                switch (type) {
                    case VOICEFX_FOR_RECORDING:
                        // The SDK code, 2 or 3, tells recording and megaphone presets apart.
                        ConsoleState.recordProfile = index.getCode();
                        dispatchUpdateEvent(UpdateEvent.onUpdateSelection, null);

                        pack.putInt("voicefx_index", ConsoleState.recordProfile);
                        dispatchSdkCallback(ConsoleEventType.onUpdateEffectData, new ObjectList().add(Integer.valueOf(2)).add(pack));
                        break;

                    case VOICEFX_FOR_MEGAPHONE:
                        ConsoleState.megaphoneProfile = index.getCode();
                        dispatchUpdateEvent(UpdateEvent.onUpdateSelection, null);

                        pack.putInt("megaphonefx_index", ConsoleState.megaphoneProfile);
                        dispatchSdkCallback(ConsoleEventType.onUpdateEffectData, new ObjectList().add(Integer.valueOf(3)).add(pack));
                        break;

                    default:
                        SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[audioPresetCallback] - Unknown Type in callback: " + type.name());
                        break;
                }
                break;

            case GET_SUPPORTED_PRESETS:
                break;

            default:
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[audioPresetCallback] - Unknown Operation in callback: " + operation.name());
                break;
        }
    }

    /**
     * Stores the preview on or off code for recording or megaphone and reports it under settings
     * code 15.
     */
    private static void handleVoicePreviewCtrl(ProtocolEvent event) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[voicePreviewCallback]");

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();
        VoicePreviewCommand previewOperation = (VoicePreviewCommand) event.getArg(1);
        switch (previewOperation) {
            case GET_VOICE_PREVIEW_ENABLE_STATE:
                VoiceFxTarget type = (VoiceFxTarget) event.getArg(2);
                VoicePreviewState state = (VoicePreviewState) event.getArg(3);
                switch (type) {
                    case VOICEFX_FOR_RECORDING:
                        ConsoleState.recordPreview = state.getCode();
                        dispatchUpdateEvent(UpdateEvent.onUpdateSettings, null);

                        pack.putInt("settings_voicefx_preview", ConsoleState.recordPreview);
                        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(15)).add(pack));
                        break;

                    case VOICEFX_FOR_MEGAPHONE:
                        ConsoleState.megaphonePreview = state.getCode();
                        dispatchUpdateEvent(UpdateEvent.onUpdateSettings, null);

                        pack.putInt("settings_megaphonefx_preview", ConsoleState.megaphonePreview);
                        dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(15)).add(pack));
                        break;

                    default:
                        SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[voicePreviewCallback] - Unknown Type in callback: " + type.name());
                        break;
                }
                break;

            default:
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[voicePreviewCallback] - Unknown Operation in callback: " + previewOperation.name());
                break;
        }
    }

    /**
     * Stores the megaphone shortcut preset code and reports it under settings code 15.
     */
    private static void handleMegaphoneCtrl(ProtocolEvent event) {
        SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[megaphoneCtrlCallback]");

        if ( !checkConnectionValid() ) {
            return;
        }

        Bundle pack = new Bundle();
        ShortcutCommand operation = (ShortcutCommand) event.getArg(1);
        switch (operation) {
            case GET_SHORTCUT_PRESET:
                VoiceType index = (VoiceType) event.getArg(2);

                ConsoleState.shortcutPreset = index.getCode();
                dispatchUpdateEvent(UpdateEvent.onUpdateSettings, null);

                pack.putInt("settings_megaphonefx_shortcut_index", ConsoleState.shortcutPreset);
                dispatchSdkCallback(ConsoleEventType.onUpdateControlState, new ObjectList().add(Integer.valueOf(15)).add(pack));
                break;

            default:
                SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[megaphoneCtrlCallback] - Unknown Operation in callback: " + operation.name());
                break;
        }
    }

    /**
     * Busy-polls every 10 ms until another thread clears waitingForReply or replyTimeoutMs runs
     * out. A 3000 ms wait is at most 300 polls. handleProtocolEvent can set replyTimeoutMs to 8000
     * during the wait, which restarts the budget from that moment. The result is true only if the
     * flag was cleared. An interrupt ends the wait early, and the flag's state then decides the
     * result. The caller sets waitingForReply before it writes the request, so a reply that comes
     * back before this wait starts is not missed.
     */
    static boolean waitForReply(int waitTime) {
        replyTimeoutMs = waitTime;

        while (waitingForReply) {
            if ( replyTimeoutMs <= 0 ) {
                break;
            }

            replyTimeoutMs = replyTimeoutMs - 10;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }

        if ( waitingForReply ) {
            SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[waitForReply] - Timed Out!!");
        }

        // The 50 ms pause runs after every wait, whether the reply came or not, before the flag is
        // read.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }

        boolean received = !waitingForReply;
        // The flag is reset before returning, so the next sender always starts from false.
        waitingForReply = false;
        return received;
    }

    /**
     * Same polling as waitForReply, but on waitingForAck, which it sets itself at the start, and
     * with no trailing 50 ms pause. The flag is cleared by control-code-2 events, by the add-on
     * install reply, and by acknowledgement frames in onPacketReceived.
     */
    static boolean waitForAck(int waitTime) {

        waitingForAck = true;
        replyTimeoutMs = waitTime;
        while (waitingForAck) {
            if ( replyTimeoutMs <= 0 ) {
                break;
            }

            replyTimeoutMs = replyTimeoutMs - 10;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }

        if ( waitingForAck ) {
            SbxLog.logWarning("SbxConsole.SbxBluetoothManager", "[waitForAck] - Timed Out!!");
        }

        boolean received = !waitingForAck;
        waitingForAck = false;

        return received;
    }

    /**
     * Writes the native control request and waits up to 3000 ms. The result is controlGranted as
     * set by requestControlCallback, not whether the wait succeeded. With no reply and no earlier
     * grant, the session ends through disconnectOnError. Null or empty command bytes write nothing
     * and return the current controlGranted.
     */
    static boolean sendRequestControl() {
        boolean granted = false;

        try {
            byte[] data = requestControl();
            if ( data != null ) {
                StringBuilder bytesString = new StringBuilder();
                for ( byte token : data ) {
                    bytesString.append(String.format("%02X ", token));
                }
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "request ctrl - " + bytesString);
            }

            if ( data != null && data.length > 0 ) {
                waitingForReply = true;
                protocolHandler.write(data);
                granted = waitForReply(3000);
                if ( !granted && !controlGranted ) {
                    SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[sendRequestCtrl] control lost.");
                    disconnectOnError();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return controlGranted;
    }

    /**
     * Same write-and-wait as sendRequestControl. The wait result is not used, and controlGranted
     * is left unchanged.
     */
    static void sendReleaseControl() {
        try {
            byte[] data = releaseControl();
            if ( data != null ) {
                StringBuilder bytesString = new StringBuilder();
                for ( byte token : data ) {
                    bytesString.append(String.format("%02X ", token));
                }
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "release ctrl - " + bytesString);
            }

            if ( data != null && data.length > 0 ) {
                waitingForReply = true;
                protocolHandler.write(data);
                waitForReply(3000);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Splits the incoming stream into frames (sync byte 0x5A, payload length at offset 2);
    // an incomplete tail is kept and joined with the next call.
    public static void onPacketReceived(byte[] packet, int packetLen) {
        // Each frame is three header bytes plus the value of its length byte. Example: an 8-byte
        // buffer 5A 02 03 x x x 5A y holds one 6-byte frame; at index 6 the length byte is
        // missing, so 5A y becomes partialPacket. A byte other than 0x5A where a frame should
        // start ends the loop, and the bytes from there on are not kept.
        byte[] cmdPacket = null;
        byte[] incomingPacket = packet;
        int incomingLength = packetLen;

        // The saved tail is joined only when new data arrives; a call with a null or empty packet
        // leaves it in place.
        if (incomingPacket != null && incomingLength > 0 && partialPacketLen > 0 && partialPacket != null) {
            byte[] joinedPacket = new byte[partialPacketLen + packetLen];
            System.arraycopy(partialPacket, 0, joinedPacket, 0, partialPacketLen);
            System.arraycopy(packet, 0, joinedPacket, partialPacketLen, packetLen);

            incomingPacket = joinedPacket;
            incomingLength = partialPacketLen + packetLen;

            partialPacket = null;
            partialPacketLen = 0;
        }

        int idx = 0;
        while (idx < incomingLength && ByteUtils.toUnsignedByte(incomingPacket[idx]) == 0x5A) {
            int dataLen = idx + 2 < incomingLength ? ByteUtils.toUnsignedByte(incomingPacket[idx + 2]) : -1;
            if (dataLen >= 0 && (idx + 3 + dataLen) <= incomingLength) {
                cmdPacket = new byte[3 + dataLen];
                System.arraycopy(incomingPacket, idx, cmdPacket, 0, 3 + dataLen);

                try {
                    boolean decoded = decode(cmdPacket, cmdPacket.length);
                    if (decoded) {
                        // After the native side handles the exact 6-byte frame 5A 02 03 98 01 x,
                        // this thread pauses 100 ms before the next frame.
                        if ( cmdPacket.length == 6 && cmdPacket[0] == 0x5A && cmdPacket[1] == 0x02 && cmdPacket[2] == 0x03
                                && cmdPacket[3] == (byte) 0x98 && cmdPacket[4] == 0x01 ) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }

                        // Frames whose second byte is 0x02 also end a pending acknowledgement
                        // wait, and every natively decoded frame ends a reply wait.
                        if (cmdPacket.length >= 2 && cmdPacket[0] == 0x5A && cmdPacket[1] == 0x02) {
                            waitingForAck = false;
                            waitingForReply = false;
                        }

                        waitingForReply = false;
                    } else {
                        // Frames the native decoder does not handle go to protocolClient instead.
                        protocolClient.postReceivedBytes(cmdPacket, cmdPacket.length);

                        // Two 6-byte frames, 5A 02 03 9A 03 x and 5A 02 03 9A 07 x, are also
                        // followed by a 100 ms pause.
                        if ( cmdPacket.length == 6 && cmdPacket[0] == 0x5A && cmdPacket[1] == 0x02 && cmdPacket[2] == 0x03
                                && cmdPacket[3] == (byte) 0x9A && cmdPacket[4] == 0x03 ) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        if ( cmdPacket.length == 6 && cmdPacket[0] == 0x5A && cmdPacket[1] == 0x02 && cmdPacket[2] == 0x03
                                && cmdPacket[3] == (byte) 0x9A && cmdPacket[4] == 0x07 ) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }

                        // Short 3- or 4-byte frames with 0x9A as their second byte end both waits.
                        // 0x9A is 154, the value handleProtocolEvent checks as packet and control
                        // code.
                        if (cmdPacket.length == 3 && cmdPacket[0] == 0x5A && cmdPacket[1] == (byte) 0x9A) {
                            waitingForAck = false;
                            waitingForReply = false;
                        }
                        if (cmdPacket.length == 4 && cmdPacket[0] == 0x5A && cmdPacket[1] == (byte) 0x9A) {
                            waitingForAck = false;
                            waitingForReply = false;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The index moves past the whole frame even when decoding threw, so one bad frame
                // does not stall the rest of the buffer.
                idx += (3 + dataLen);
            } else {
                SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[recv] incoming packet not complete.");
                partialPacketLen = incomingLength - idx;
                partialPacket = new byte[partialPacketLen];
                System.arraycopy(incomingPacket, idx, partialPacket, 0, partialPacketLen);
                break;
            }
        }
    }
}
