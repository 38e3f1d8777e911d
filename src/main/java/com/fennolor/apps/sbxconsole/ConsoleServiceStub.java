/*
 * Serves the console service interface by turning integer type codes and Bundle keys into reads
 * and writes of static state in ConsoleState, DeviceControl and SbxBluetoothManager. Getters build
 * a new Bundle on each call and fill only the keys that apply, and setters act only on the keys
 * present in the Bundle they are given. Every public method is synchronized on the stub and
 * catches Throwable, so a failure gives a partial or empty Bundle, false, or no effect, never an
 * exception. connectionState 2 gates setParameters, the connect in registerCallback, isReady and
 * release, and setOptions(80004) changes what the next registerCallback does.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.os.Bundle;

import com.fennolor.console.IConsoleService;
import com.fennolor.console.IConsoleServiceCallback;
import com.fennolor.speakeraddons.PlaybackSource;

import java.util.ArrayList;

public class ConsoleServiceStub extends com.fennolor.console.ConsoleServiceStub {
    //=========================================================================================
    // Members
    //=========================================================================================

    private Context context = null;

    /**
     * Holds the same object as context, cast to ConsoleService when the stub is built.
     */
    private ConsoleService service = null;

    /**
     * Static, so every stub instance shares one list; the synchronized methods lock only their own
     * stub, so registration and removal also lock the list itself.
     */
    public static ArrayList<IConsoleServiceCallback> callbacks = new ArrayList<IConsoleServiceCallback>();

    /**
     * True except between setOptions(80004) and the next non-null registerCallback, which reads it
     * and then sets it back to true.
     */
    private boolean syncEnabled = true;

    //=========================================================================================
    // Constructors
    //=========================================================================================

    public ConsoleServiceStub(Context context) {
        this.context = context;
        // The cast throws ClassCastException unless the context passed in is a ConsoleService, so
        // the stub can only be built with that service as its context.
        service = (ConsoleService) context;
    }

    /**
     * Returns the first entry of firmwareVersions, or null when the array is null, is empty or
     * reading it throws; getConfig stores that null under device_firmware_ver.
     */
    private String getFirmwareVersion() {
        try {
            if (SbxBluetoothManager.firmwareVersions != null && SbxBluetoothManager.firmwareVersions.length > 0) {
                return SbxBluetoothManager.firmwareVersions[0];
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the field through as it is, without the null and empty checks that getFirmwareVersion
     * makes.
     */
    private String getFirmwareVersionDesc() {
        return SbxBluetoothManager.firmwareVersionString;
    }

    @Override
    public int getVersion() {
        return -94;
    }

    /**
     * Reports the cached effect indexes without contacting the device and without the connection
     * check that setParameters makes: type 2 fills voicefx_index from recordProfile, type 3 fills
     * megaphonefx_index from megaphoneProfile, and any other type returns an empty Bundle.
     */
    @Override
    public synchronized Bundle getParameters(int type) {
        Bundle bundle = new Bundle();
        try {
            switch (type) {
                case 2:
                    bundle.putInt("voicefx_index", ConsoleState.recordProfile);
                    break;
                case 0:
                case 1:
                    break;
                case 3:
                    bundle.putInt("megaphonefx_index", ConsoleState.megaphoneProfile);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Stores the chosen effect index in ConsoleState and then posts it to the device as a priority
     * message, 43 for type 2 and 46 for type 3; types 0, 1 and any others do nothing.
     */
    @Override
    public synchronized void setParameters(int type, Bundle bundle) {
        try {
            // Nothing is stored or sent unless a Bundle is given and connectionState is 2, so
            // while disconnected the cached index keeps its old value.
            if (bundle == null || ConsoleState.connectionState != 2) {
                return;
            }
            switch (type) {
                case 2:
                    // Starting from the cached index means a Bundle without voicefx_index resends
                    // the current value: with recordProfile 4 and an empty Bundle, 4 is written
                    // back and posted again with message 43.
                    int index = ConsoleState.recordProfile;
                    if (bundle.containsKey("voicefx_index")) {
                        index = bundle.getInt("voicefx_index");
                    }
                    // Assigned before the post, so getParameters reports the new index even if
                    // posting throws.
                    ConsoleState.recordProfile = index;
                    SbxBluetoothManager.postPriorityMessageWithArgs(43, index, 0);
                    break;
                case 0:
                    break;
                case 3:
                    int fxindex = ConsoleState.megaphoneProfile;
                    if (bundle.containsKey("megaphonefx_index")) {
                        fxindex = bundle.getInt("megaphonefx_index");
                    }
                    ConsoleState.megaphoneProfile = fxindex;
                    SbxBluetoothManager.postPriorityMessageWithArgs(46, fxindex, 0);
                    break;
                case 1:
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a new callback once, tells it the debug state through event 80001, and may then connect
     * to the current device.
     */
    @Override
    public synchronized void registerCallback(IConsoleServiceCallback callback) {
        // A null callback returns at once, without connecting and without resetting syncEnabled.
        if (callback != null) {
            try {
                if (callbacks != null) {
                    synchronized (callbacks) {
                        // contains compares callback objects with equals, while unregisterCallback
                        // matches by binder; a callback already in the list gets no 80001 event,
                        // but the connect step below still runs.
                        if (!callbacks.contains(callback)) {
                            callbacks.add(callback);
                            // Both branches send the same event 80001; only the
                            // progress_sending_indeterminate flag differs, and it copies
                            // SbxBluetoothManager.debugEnabled.
                            if (SbxBluetoothManager.debugEnabled) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("progress_sending_indeterminate", true);
                                // If onComplete throws, the callback stays registered, and the
                                // connect and syncEnabled reset below are skipped.
                                callback.onComplete(80001, bundle);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("progress_sending_indeterminate", false);
                                callback.onComplete(80001, bundle);
                            }
                        }
                    }
                }
                // Connect to the current SBX device unless option 80004 asked to skip it once
                if (ConsoleState.connectionState == 2 && syncEnabled) {
                    SbxBluetoothManager.connect(ConsoleState.deviceAddress);
                }
                // Reset on every non-null call, including a duplicate registration or a call while
                // disconnected, so one setOptions(80004) suppresses at most one connect.
                syncEnabled = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes device state for either value of enabled; only true, while connectionState is 0,
     * also updates the device.
     */
    @Override
    public synchronized void setEnabled(boolean enabled) {
        try {
            DeviceControl.refreshState(context);
            if (enabled) {
                try {
                    // The inner try keeps an updateDevice failure separate from the refresh, which
                    // has already run by then.
                    if (ConsoleState.connectionState == 0) {
                        DeviceControl.updateDevice(context);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each type reads a different part of the state; a type with no case here, such as 4, 9, 10,
     * 11 or 13, comes back as an empty Bundle.
     */
    @Override
    public synchronized Bundle getOptions(int type) {
        Bundle bundle = new Bundle();
        try {
            // Types 0 and 1 use the same keys: type 0 reports isButtonActive and type 1 reports
            // isButtonEnabled, each as 0 or 1, and a key is left out when hasButton is false for
            // that button.
            switch (type) {
                case 0:
                    if (DeviceControl.hasButton(19)) {
                        bundle.putInt("button_roar", (DeviceControl.isButtonActive(19) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(4)) {
                        bundle.putInt("button_micbeam", (DeviceControl.isButtonActive(4) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(5)) {
                        bundle.putInt("button_mic_mute", (DeviceControl.isButtonActive(5) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(8)) {
                        bundle.putInt("button_master_mute", (DeviceControl.isButtonActive(8) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(10)) {
                        bundle.putInt("button_play", (DeviceControl.isButtonActive(10) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(11)) {
                        // Under type 0 the track and folder buttons report a constant 1 whenever
                        // they are present, with no active-state lookup.
                        bundle.putInt("button_prev_track", 1);
                    }
                    if (DeviceControl.hasButton(12)) {
                        bundle.putInt("button_next_track", 1);
                    }
                    if (DeviceControl.hasButton(13)) {
                        bundle.putInt("button_prev_folder", 1);
                    }
                    if (DeviceControl.hasButton(14)) {
                        bundle.putInt("button_next_folder", 1);
                    }

                    if (DeviceControl.hasButton(15)) {
                        bundle.putInt("button_voice_playback", (DeviceControl.isButtonActive(15) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(16)) {
                        bundle.putInt("button_voice_record", (DeviceControl.isButtonActive(16) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(18)) {
                        bundle.putInt("button_megaphone", (DeviceControl.isButtonActive(18) ? 1 : 0));
                    }
                    break;
                case 1:
                    if (DeviceControl.hasButton(19)) {
                        bundle.putInt("button_roar", (DeviceControl.isButtonEnabled(19) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(4)) {
                        bundle.putInt("button_micbeam", (DeviceControl.isButtonEnabled(4) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(5)) {
                        bundle.putInt("button_mic_mute", (DeviceControl.isButtonEnabled(5) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(8)) {
                        bundle.putInt("button_master_mute", (DeviceControl.isButtonEnabled(8) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(10)) {
                        bundle.putInt("button_play", (DeviceControl.isButtonEnabled(10) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(11)) {
                        bundle.putInt("button_prev_track", (DeviceControl.isButtonEnabled(11) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(12)) {
                        bundle.putInt("button_next_track", (DeviceControl.isButtonEnabled(12) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(13)) {
                        bundle.putInt("button_prev_folder", (DeviceControl.isButtonEnabled(13) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(14)) {
                        bundle.putInt("button_next_folder", (DeviceControl.isButtonEnabled(14) ? 1 : 0));
                    }

                    if (DeviceControl.hasButton(15)) {
                        bundle.putInt("button_voice_playback", (DeviceControl.isButtonEnabled(15) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(16)) {
                        bundle.putInt("button_voice_record", (DeviceControl.isButtonEnabled(16) ? 1 : 0));
                    }
                    if (DeviceControl.hasButton(18)) {
                        bundle.putInt("button_megaphone", (DeviceControl.isButtonEnabled(18) ? 1 : 0));
                    }
                    break;
                case 2:
                    bundle.putInt("volume_level", ConsoleState.volumeLevel);
                    // volume_mute reads button 8, the same button reported as button_master_mute
                    // under type 0.
                    if (DeviceControl.hasButton(8)) {
                        bundle.putInt("volume_mute", (DeviceControl.isButtonActive(8) ? 1 : 0));
                    }
                    break;
                case 3:
                    // The Bundle is filled only when requestPlaybackStart returns false; when it
                    // returns true, this type comes back empty.
                    if (!SbxBluetoothManager.requestPlaybackStart()) {
                        // Maps BLUETOOTH to 1, SD_PLAYBACK to 2 and SD_PLAYBACK_RECORDING to 3,
                        // the reverse of setOptions type 3; any other mode reports 0, which
                        // setOptions does not accept.
                        switch (ConsoleState.activeDeviceMode) {
                            case BLUETOOTH:
                                bundle.putInt("active_device_mode", 1);
                                break;
                            case SD_PLAYBACK:
                                bundle.putInt("active_device_mode", 2);
                                break;
                            case SD_PLAYBACK_RECORDING:
                                bundle.putInt("active_device_mode", 3);
                                break;
                            default:
                                bundle.putInt("active_device_mode", 0);
                                SbxLog.logInfo("SbxConsole.ConsoleServiceStub", "getControlState() - Unknown active device mode: " + ConsoleState.activeDeviceMode);
                                break;
                        }
                        // Availability of all three sources is reported whatever the active mode
                        // is.
                        bundle.putInt("device_mode_bluetooth", (DeviceControl.isModeAvailable(PlaybackSource.BLUETOOTH) ? 1 : 0));
                        bundle.putInt("device_mode_sdcard_playback", (DeviceControl.isModeAvailable(PlaybackSource.SD_PLAYBACK) ? 1 : 0));
                        bundle.putInt("device_mode_sdcard_recording_playback", (DeviceControl.isModeAvailable(PlaybackSource.SD_PLAYBACK_RECORDING) ? 1 : 0));
                    }
                    break;
                case 5:
                    // Types 5 to 8 follow the type 3 pattern: the cached string is returned only
                    // when the matching request call returns false, and otherwise the Bundle is
                    // empty.
                    if (!SbxBluetoothManager.requestSdPlaybackFolder()) {
                        bundle.putString("sdcard_playback_folder_name", ConsoleState.playbackFolderName);
                    }
                    break;
                case 6:
                    if (!SbxBluetoothManager.requestSdPlaybackFile()) {
                        bundle.putString("sdcard_playback_file_info", ConsoleState.playbackFileInfo);
                    }
                    break;
                case 7:
                    if (!SbxBluetoothManager.requestRecordFolder()) {
                        bundle.putString("sdcard_recording_playback_folder_name", ConsoleState.recordFolderName);
                    }
                    break;
                case 8:
                    if (!SbxBluetoothManager.requestRecordFile()) {
                        bundle.putString("sdcard_recording_playback_file_info", ConsoleState.recordFileInfo);
                    }
                    break;
                case 12:
                    if (!SbxBluetoothManager.requestPlaybackMode()) {
                        // SHUFFLE gives 0 and REPEAT gives 1; any other mode leaves the key out,
                        // so a missing key does not mean 0.
                        switch (ConsoleState.playbackMode) {
                            case SHUFFLE:
                                bundle.putInt("sdcard_record_playback_mode", 0);
                                break;
                            case REPEAT:
                                bundle.putInt("sdcard_record_playback_mode", 1);
                                break;
                            default:
                                SbxLog.logInfo("SbxConsole.ConsoleServiceStub", "getControlState() - Unknown playback mode: " + ConsoleState.playbackMode);
                                break;
                        }
                    }
                    break;
                case 14:
                    bundle.putInt("battery_level", ConsoleState.batteryLevel);
                    // Booleans are sent as ints, 1 for true and 0 for false, the same as the
                    // button states.
                    bundle.putInt("battery_charging", (ConsoleState.batteryCharging ? 1 : 0));
                    bundle.putInt("battery_low", (ConsoleState.batteryLow ? 1 : 0));
                    break;
                case 15:
                    bundle.putInt("settings_voicefx_preview", ConsoleState.recordPreview);
                    bundle.putInt("settings_megaphonefx_preview", ConsoleState.megaphonePreview);
                    bundle.putInt("settings_megaphonefx_shortcut_index", ConsoleState.shortcutPreset);
                    break;
                // Types 9, 10, 11 and 13 land here and return an empty Bundle; reset handles those
                // codes.
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Applies the keys present for the given type in a fixed order, whatever order the Bundle
     * holds them in; types 1, 5 to 8, 12 and 14 accept a Bundle and ignore it.
     */
    @Override
    public synchronized void setOptions(int type, Bundle bundle) {
        // Unlike setParameters, this makes no connectionState check, so these calls reach
        // DeviceControl in any connection state.
        if (bundle == null) {
            return;
        }
        try {
            switch (type) {
                case 0:
                    // Any nonzero value turns a toggle on, so button_roar 2 counts as true and 0
                    // counts as false.
                    if (bundle.containsKey("button_roar") && DeviceControl.hasButton(19)) {
                        DeviceControl.setButton(19, (bundle.getInt("button_roar") != 0));
                    }
                    if (bundle.containsKey("button_micbeam") && DeviceControl.hasButton(4)) {
                        DeviceControl.setButton(4, (bundle.getInt("button_micbeam") != 0));
                    }
                    if (bundle.containsKey("button_mic_mute") && DeviceControl.hasButton(5)) {
                        DeviceControl.setButton(5, (bundle.getInt("button_mic_mute") != 0));
                    }
                    if (bundle.containsKey("button_master_mute") && DeviceControl.hasButton(8)) {
                        DeviceControl.setButton(8, (bundle.getInt("button_master_mute") != 0));
                    }
                    if (bundle.containsKey("button_play") && DeviceControl.hasButton(10)) {
                        DeviceControl.setButton(10, (bundle.getInt("button_play") != 0));
                    }
                    if (bundle.containsKey("button_prev_track") && DeviceControl.hasButton(11)) {
                        // For the track and folder buttons only the key's presence matters: any
                        // value, even 0, sends true.
                        DeviceControl.setButton(11, true);
                    }
                    if (bundle.containsKey("button_next_track") && DeviceControl.hasButton(12)) {
                        DeviceControl.setButton(12, true);
                    }
                    if (bundle.containsKey("button_prev_folder") && DeviceControl.hasButton(13)) {
                        DeviceControl.setButton(13, true);
                    }
                    if (bundle.containsKey("button_next_folder") && DeviceControl.hasButton(14)) {
                        DeviceControl.setButton(14, true);
                    }

                    if (bundle.containsKey("button_voice_playback") && DeviceControl.hasButton(15)) {
                        DeviceControl.setButton(15, (bundle.getInt("button_voice_playback") != 0));
                    }
                    if (bundle.containsKey("button_voice_record") && DeviceControl.hasButton(16)) {
                        DeviceControl.setButton(16, (bundle.getInt("button_voice_record") != 0));
                    }
                    if (bundle.containsKey("button_megaphone") && DeviceControl.hasButton(18)) {
                        DeviceControl.setButton(18, (bundle.getInt("button_megaphone") != 0));
                    }
                    break;
                case 1:
                    break;
                case 2:
                    if (bundle.containsKey("volume_level")) {
                        DeviceControl.setVolumeLevel(bundle.getInt("volume_level"));
                    }
                    // When volume_level and volume_level_step are both present, both calls run
                    // with the absolute level first: level 10 with step 1 sets 10 and then steps
                    // up once.
                    if (bundle.containsKey("volume_level_step")) {
                        int step = bundle.getInt("volume_level_step");
                        if (step == 1) {
                            DeviceControl.volumeStepUp();
                        } else if (step == 0) {
                            DeviceControl.volumeStepDown();
                        } else {
                            SbxLog.logWarning("SbxConsole.ConsoleServiceStub", "setControlState() - Unknown volume mlevel step mode: " + step);
                        }
                    }
                    if (bundle.containsKey("volume_mute")) {
                        // Writes button 8, the same button that case 0 sets through
                        // button_master_mute.
                        DeviceControl.setButton(8, (bundle.getInt("volume_mute") != 0));
                    }
                    break;
                case 3:
                    if (bundle.containsKey("active_device_mode")) {
                        int deviceMode = bundle.getInt("active_device_mode");
                        // The reverse of the getOptions type 3 mapping; 0, which getOptions sends
                        // for an unknown mode, is logged and changes nothing.
                        switch (deviceMode) {
                            case 1:
                                DeviceControl.setDeviceMode(PlaybackSource.BLUETOOTH);
                                break;
                            case 2:
                                DeviceControl.setDeviceMode(PlaybackSource.SD_PLAYBACK);
                                break;
                            case 3:
                                DeviceControl.setDeviceMode(PlaybackSource.SD_PLAYBACK_RECORDING);
                                break;
                            default:
                                SbxLog.logWarning("SbxConsole.ConsoleServiceStub", "setControlState() - Unknown device mode type: " + deviceMode);
                                break;
                        }
                    }
                    break;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    break;
                case 8:
                    break;
                case 12:
                    break;
                case 14:
                    break;
                case 15:
                    // The preview flags follow the nonzero-is-true rule; the shortcut index is
                    // passed on unchanged.
                    if (bundle.containsKey("settings_voicefx_preview")) {
                        DeviceControl.setVoiceFxPreview((bundle.getInt("settings_voicefx_preview") != 0));
                    }
                    if (bundle.containsKey("settings_megaphonefx_preview")) {
                        DeviceControl.setMegaphoneFxPreview((bundle.getInt("settings_megaphonefx_preview") != 0));
                    }
                    if (bundle.containsKey("settings_megaphonefx_shortcut_index")) {
                        DeviceControl.setMegaphoneShortcutIndex(bundle.getInt("settings_megaphonefx_shortcut_index"));
                    }
                    break;
                case 80003:
                    // The same refresh that setEnabled performs, without the device update.
                    DeviceControl.refreshState(context);
                    break;
                case 80004:
                    // Skip the connect on the next registerCallback()
                    syncEnabled = false;
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every entry whose binder matches, so duplicates go too. Listeners are detached and
     * resources released after a non-null call only when no callbacks remain, even if none matched.
     */
    @Override
    public synchronized void unregisterCallback(IConsoleServiceCallback callback) {
        if (callback != null) {
            try {
                if (callbacks != null) {
                    synchronized (callbacks) {
                        // Walking from the end keeps the indices still to be visited valid, since
                        // remove(i) shifts only the later entries down.
                        for (int i = callbacks.size() - 1; i >= 0; i--) {
                            // The try inside the loop means an entry whose asBinder call throws is
                            // skipped, while the rest are still checked.
                            try {
                                if ((callbacks.get(i)).asBinder().equals(callback.asBinder())) {
                                    callbacks.remove(i);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (callbacks == null || callbacks.isEmpty()) {
                    DeviceControl.detachListeners();
                    DeviceControl.releaseResources();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks SbxBluetoothManager directly instead of reading connectionState, so its answer can
     * differ from isReady.
     */
    @Override
    public synchronized boolean isConnected() {
        // Starts as false, so an exception from the query reports not connected.
        boolean connected = false;
        try {
            connected = SbxBluetoothManager.isConnectedToSbx();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * device_type carries connectionState itself, and the firmware entries are null when the
     * manager's version fields are null or empty.
     */
    @Override
    public synchronized Bundle getConfig() {
        Bundle bundle = new Bundle();
        try {
            bundle.putInt("device_type", ConsoleState.connectionState);
            bundle.putString("device_name", ConsoleState.deviceName);
            bundle.putString("device_aliasname", ConsoleState.deviceAliasName);
            bundle.putString("device_mac_address", ConsoleState.deviceAddress);
            bundle.putString("device_firmware_ver", getFirmwareVersion());
            bundle.putString("device_firmware_ver_desc", getFirmwareVersionDesc());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Each handled type only sends a request through SbxBluetoothManager and clears no
     * ConsoleState field; any other type does nothing.
     */
    @Override
    public synchronized void reset(int type) {
        try {
            switch (type) {
                case 9:
                    SbxBluetoothManager.requestPlaybackElapse();
                    break;
                case 10:
                    SbxBluetoothManager.requestRecordElapse();
                    break;
                case 11:
                    SbxBluetoothManager.requestRecordRemaining();
                    break;
                case 13:
                    SbxBluetoothManager.requestSdMemoryInfo();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean isBusy() {
        return DeviceControl.busy;
    }

    /**
     * Ready means connectionState is 2, the same test that gates setParameters, release and the
     * connect in registerCallback; unlike isConnected, it makes no call into SbxBluetoothManager.
     */
    @Override
    public synchronized boolean isReady() {
        return ConsoleState.connectionState == 2;
    }

    /**
     * Releases nothing here: when connectionState is 2 it asks SbxBluetoothManager to refresh
     * firmware info, passing true, and otherwise it does nothing.
     */
    @Override
    public synchronized void release() {
        try {
            if (ConsoleState.connectionState == 2) {
                SbxBluetoothManager.refreshFirmwareInfo(true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
