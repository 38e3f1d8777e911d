/*
 * Process-wide device state kept in public static fields with no locking, so every reader sees the
 * last value written. The connection fields describe what is attached. The hwButton masks and the
 * enabled and state booleans mirror the speaker's buttons. The rest hold volume ranges, battery,
 * add-on, memory and playback values. DeviceControl's checks derive all their answers from these
 * fields and never ask the speaker, so they are only as fresh as the last report. speakerAddons is
 * the only collection, and FileQueryThread locks on it while reading.
 */
package com.fennolor.apps.sbxconsole;

import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.speakeraddons.PlayMode;
import com.fennolor.speakeraddons.PlaybackSource;

import java.util.ArrayList;

/**
 * The device state shared by the whole console, one static field per value. DeviceControl writes
 * the connection fields; SbxBluetoothManager writes what the speaker reports.
 */
public class ConsoleState {

    /**
     * What the console is attached to: 0 nothing, 1 the phone's own XFiAudio effect, 2 a supported
     * speaker, 99 another speaker of the family. SbxBluetoothManager raises 99 to 2
     * (BluetoothAdapter.STATE_CONNECTED) when the device reports a known id.
     */
    public static int connectionState = 0;
    /**
     * DeviceControl.refreshState sets these three fields together. They stay null unless a family
     * device gave state 2 or 99, so they are null for states 0 and 1.
     */
    public static String deviceName = null;
    public static String deviceAliasName = null;
    public static String deviceAddress = null;
    /**
     * Set when the device changes; the first check afterwards reloads the cards and clears it.
     */
    public static boolean syncPending = false;

    public static boolean disconnected = false;
    public static boolean reconnectPending = false;
    public static boolean disconnectNotified = false;

    public static String firmwareVersion = null;
    public static String firmwareVersionString = null;
    /**
     * 1 while the firmware server offers a newer version, else 0.
     */
    public static int firmwareUpdateState = 0;

    public static int volumeLevel = 0;
    public static int volumeMinRange = 0;
    public static int volumeMaxRange = 0;
    public static int volumeStepRange = 0;
    public static float dbMin = 0;
    public static float dbMax = 0;
    public static float dbStep = 0;

    public static int batteryLevel = 0;
    public static boolean batteryCharging = false;
    public static boolean batteryLow = false;

    /**
     * Button masks, one bit per button id (1 << id): 1 SBX, 4 voice focus (mic beam), 5 mic mute,
     * 8 master mute, 10 to 16 play, track, folder and voice buttons, 18 megaphone, 19 roar, 20 vxx.
     */
    public static int hwButtonSupportMask = 0;
    public static int hwButtonStatusSupportMask = 0;
    /**
     * DeviceControl.isButtonEnabled tests hwButtonEnableMask and isButtonActive tests
     * hwButtonMask, each with 1 << id; for example, mic mute is id 5, so it is bit value 32 in
     * both.
     */
    public static int hwButtonEnableMask = 0;
    public static int hwButtonMask = 0;

    public static boolean masterMuteEnabled = false;
    public static boolean micMuteEnabled = false;
    public static boolean sbxEnabled = false;
    public static boolean voiceFocusEnabled = false;
    public static boolean megaphoneEnabled = false;
    public static boolean vxxEnabled = false;

    public static boolean masterMuteState = false;
    public static boolean micMuteState = false;
    public static boolean sbxButtonState = false;
    public static boolean voiceFocusState = false;
    public static boolean megaphoneButtonState = false;
    public static boolean vxxSelected = false;

    public static boolean btAutoConnect = false;
    /**
     * -1 until the speaker reports it; then NO_PROMPTS_MODE, VOICE_PROMPTS_MODE or PROMPTS_MODE.
     */
    public static int voicePromptMode = -1;
    public static int recordProfile = 0;
    public static int megaphoneProfile = 0;
    public static int recordPreview = 0;
    public static int megaphonePreview = 0;
    public static int shortcutPreset = 0;

    public static int activeAddonId = 0;
    /**
     * Read only through DeviceControl's add-on checks; for example, a value of 3 means add-ons are
     * supported and install is allowed, with no SD card initializing.
     */
    public static int addonStatusMask = 0;
    /**
     * FileQueryThread walks this list inside synchronized (speakerAddons). It skips null entries
     * and any add-on already found as a file on the phone.
     */
    public static ArrayList<AddonPackage> speakerAddons = new ArrayList<AddonPackage>();
    public static int memoryTotal = 0;
    public static int memoryUsed = 0;
    public static int memoryFree = 0;

    public static PlaybackSource activeDeviceMode = PlaybackSource.UNKNOWN;
    /**
     * DeviceModeMask is tested by DeviceControl.isModeAvailable at bit (code - 1): a mode with
     * code 3 needs bit value 4. A code of 0 or less is never available.
     */
    public static int deviceModeMask = 0;
    public static String playbackFolderName = "";
    public static String playbackFileInfo = "";
    public static String recordFolderName = "";
    public static String recordFileInfo = "";
    public static PlayMode playbackMode = PlayMode.UNKNOWN;
}
