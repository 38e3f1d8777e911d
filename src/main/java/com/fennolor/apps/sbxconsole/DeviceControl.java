/*
 * Everything here is static. init runs once and keeps the application context. refreshState then
 * decides the connection type from Bluetooth and XFiAudio and writes it, with the device's name
 * and address, into ConsoleState; it raises syncPending on a change and starts the speaker link
 * for type 2. The checks only read ConsoleState's masks, so they are as fresh as the last report.
 * The commands post numbered messages with arguments to SbxBluetoothManager and return at once,
 * without waiting for a reply. The visibility flags decide when listeners and the link may be
 * dropped.
 */
package com.fennolor.apps.sbxconsole;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fennolor.speakeraddons.PlaybackSource;
import com.ralnemex.media.audiofx.XFiAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * The console's device controller. It works out what the console is attached to and writes that
 * to ConsoleState, keeps the listeners SbxBluetoothManager dispatches to, answers the button, mode
 * and add-on checks from ConsoleState's masks, and sends the user's commands to the speaker
 * through SbxBluetoothManager's message queue.
 */
public class DeviceControl {

    private static final String TAG = "SbxConsole.DeviceControl";

    /**
     * Add, remove and detach all synchronize on this list itself, and addListener refuses
     * duplicates, so each listener appears at most once.
     */
    public static final List<AboutEventListener> listeners = new ArrayList<AboutEventListener>();

    /**
     * The phone's own XFiAudio effect on the output mix; xfiAudioAvailable is false on phones without
     * it, and then xfiAudio stays null.
     */
    public static XFiAudio xfiAudio = null;
    public static boolean xfiAudioAvailable = false;

    /**
     * While one of these is false, the matching effect classes send their off settings instead of
     * the chosen ones.
     */
    public static boolean speakerSoundModeEffectsOn = true;
    public static boolean speakerSmartVolumeEnabled = true;
    public static boolean crystalVoiceEnabled = true;

    /**
     * Flat gains for the ten bands of EqualizerCurve.defaultFrequencies, shared by the presets.
     */
    public static float[] defaultEqBandGains = new float[10];

    public static boolean autoReconnect = false;
    public static boolean offlineMode = false;
    public static boolean showBottomBar = false;
    /**
     * Together with activityVisible, this decides canReleaseConnection: both must be false before
     * listeners or the link are dropped.
     */
    public static boolean popupShown = false;
    /**
     * True while one of the app's activities is in the foreground.
     */
    public static boolean activityVisible = false;
    public static boolean busy = false;
    public static boolean splashShown = false;
    public static boolean progressShowing = false;

    /**
     * Non-null once init has run, so it doubles as the run-once flag. requestUpdate does nothing
     * until then.
     */
    private static Context appContext = null;

    /**
     * Runs once: keeps the application context, starts SbxBluetoothManager, looks for the XFiAudio
     * effect and loads the effect defaults.
     */
    public static synchronized void init(Context context) {
        // A null context returns without setting appContext, so a later call with a real context
        // still initializes.
        if (appContext != null || context == null) {
            return;
        }
        // The application context is kept instead of the caller's, so no activity is held. The
        // given context is used if getApplicationContext returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        SbxBluetoothManager.init(appContext);

        try {
            // Constructing the effect is the probe. Any Throwable from it, not just an Exception,
            // marks the effect unavailable instead of failing init.
            xfiAudio = new XFiAudio(0);
            xfiAudioAvailable = true;
        } catch (Throwable e) {
            xfiAudio = null;
            xfiAudioAvailable = false;
            SbxLog.logDebug(TAG, "[init] no XFiAudio effect.");
        }

        // Init loads the effect defaults through the same call that serves a device change.
        clearPendingSync(appContext);
    }

    /**
     * Reads the connected Bluetooth device (A2DP, then headset, then the one ConsoleReceiver saved)
     * into ConsoleState. A device whose name and address pass isSbxDevice gives 2, and the speaker
     * link is started if it is not up; another family name gives 99. Without either, the phone's
     * XFiAudio effect gives 1 and nothing gives 0. A new type or address sets syncPending.
     */
    public static synchronized void refreshState(Context context) {
        // Init returns at once after the first successful call, so every entry point can call it
        // first.
        init(context);

        int type = 0;
        String name = null;
        String alias = null;
        String address = null;
        try {
            // Any failure while querying Bluetooth is printed and swallowed. type then stays 0,
            // and the result falls back to XFiAudio (1) or nothing (0).
            BluetoothAdapter adapter = SbxBluetoothManager.getBluetoothAdapter(context);
            if (adapter != null && adapter.isEnabled()) {
                BluetoothDevice device = SbxBluetoothManager.getConnectedA2dpDevice(context);
                if (device == null) {
                    device = SbxBluetoothManager.getConnectedHeadsetDevice(context);
                }
                if (device == null) {
                    device = SbxBluetoothManager.getRemoteSbxDevice(context);
                }
                if (device != null) {
                    // isSbxDevice is tried first, so a device passing it gets 2. A name match
                    // alone gives 99.
                    if (SbxBluetoothManager.isSbxDevice(device.getName(), device.getAddress())) {
                        type = 2;
                    } else if (SbxBluetoothManager.isSbxName(device.getName())) {
                        type = 99;
                    }
                    // Name, address and alias are kept only for family devices, so an unrelated
                    // headset leaves all three null.
                    if (type != 0) {
                        name = device.getName();
                        address = device.getAddress();
                        alias = SbxBluetoothManager.getBluetoothFriendlyName(device);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (type == 0 && xfiAudioAvailable) {
            type = 1;
        }

        // For example, moving from speaker A to speaker B at state 2 flags a sync through the
        // address test. When the address is null (states 0 and 1), only a change of type flags
        // one.
        if (type != ConsoleState.connectionState
                || (address != null && !address.equalsIgnoreCase(ConsoleState.deviceAddress))) {
            SbxLog.logDebug(TAG, "[refreshState] device " + type + " " + name + " " + address);
            ConsoleState.syncPending = true;
        }

        // These fields are written even when nothing changed, so a device that has gone away
        // clears the name and address.
        ConsoleState.connectionState = type;
        ConsoleState.deviceName = name;
        ConsoleState.deviceAliasName = alias;
        ConsoleState.deviceAddress = address;

        // Connect is called only while the link is down, so the repeated refreshes from resume do
        // not restart an existing link.
        if (type == 2 && !SbxBluetoothManager.isConnectedToSbx()) {
            SbxBluetoothManager.connect(address);
        }
    }

    /**
     * Brings back the last used speaker when it is still paired: it is saved as the connected
     * device and the state is read again, which starts the link.
     */
    public static synchronized void reconnect(Context context) {
        init(context);
        String address = AppPreferences.getLastUsedBluetoothDeviceAddress(context);
        // With no saved address, it returns without touching any state.
        if (address == null || address.isEmpty()) {
            return;
        }
        for (BluetoothDevice device : SbxBluetoothManager.getBondedSbxDevices()) {
            // Addresses are compared ignoring case. A last device that is no longer paired matches
            // nothing, and the call does nothing.
            if (address.equalsIgnoreCase(device.getAddress())) {
                SbxLog.logDebug(TAG, "[reconnect] " + address);
                // Saving it makes it the device that refreshState's last lookup finds when no A2DP
                // or headset device is connected; that is how the refresh starts the link.
                SbxBluetoothManager.saveConnectedDevice(context, device);
                refreshState(context);
                return;
            }
        }
    }

    /**
     * Remembers the current device as the last used one; with no device, tries the last used.
     */
    public static synchronized void updateDevice(Context context) {
        init(context);
        if (ConsoleState.deviceAddress != null) {
            AppPreferences.saveLastUsedBluetoothDeviceAddress(context, ConsoleState.deviceAddress);
        } else {
            // With no current device, the saved address is tried; reconnect itself returns when
            // none is saved.
            reconnect(context);
        }
    }

    /**
     * Asks the speaker for its add-on status again.
     */
    public static void refreshDevice() {
        SbxBluetoothManager.requestProfileRefresh();
    }

    /**
     * Loads the effect defaults again, for a new device.
     */
    public static void clearPendingSync(Context context) {
        SbxEffectsManager.resetStates(context);
        MegaphoneEffects.resetMegaphone(context);
        SmartVolumeEffects.resetSmartVolume(context);
        VoiceFocusEffects.resetVoiceFocus(context);
        VoiceFxEffects.resetVoiceFx(context);
    }

    /**
     * Asks the speaker for its battery level and charge status.
     */
    public static void pollBattery() {
        // Both requests go through postMessageNoFront with argument 0, unlike the user commands
        // below, which use the priority calls.
        SbxBluetoothManager.postMessageNoFront(23, 0);
        SbxBluetoothManager.postMessageNoFront(24, 0);
    }

    /**
     * Animates the bottom bar again.
     */
    public static void requestUpdate() {
        // Does nothing before init has kept a context.
        if (appContext != null) {
            DeviceManager.animateBottomBar(appContext);
        }
    }

    /**
     * Only clears the foreground flag. releaseResources and detachListeners act on it when they
     * are called later.
     */
    public static void pause() {
        activityVisible = false;
    }

    public static void resume(Context context) {
        // The app is marked visible before the device is read, so canReleaseConnection is already
        // false while refreshState may be starting the link.
        activityVisible = true;
        refreshState(context);
    }

    // Listeners

    /**
     * With notify set, the new listener is told the current buttons, settings and firmware at
     * once.
     */
    public static void addListener(AboutEventListener listener, boolean notify) {
        // A null listener is ignored.
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        // The notify callbacks run outside the lock, and they run even when the listener was
        // already registered, so calling this twice with notify set reports twice.
        if (notify) {
            listener.onUpdateHwButton();
            listener.onUpdateSettings();
            listener.onUpdateFirmwareInfo();
        }
    }

    public static void removeListener(AboutEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Drops the listeners left behind when no activity and no popup is showing.
     */
    public static void detachListeners() {
        // While an activity or popup is showing, the list is left untouched.
        if (canReleaseConnection()) {
            synchronized (listeners) {
                listeners.clear();
            }
        }
    }

    /**
     * Releases the speaker link when nothing of the app is showing.
     */
    public static void releaseResources() {
        if (canReleaseConnection()) {
            // Uses the same visibility test as detachListeners, so nothing is released while an
            // activity or popup shows.
            SbxBluetoothManager.scheduleDelayedRequest(0);
        }
    }

    public static boolean canReleaseConnection() {
        return !activityVisible && !popupShown;
    }

    // Checks

    /**
     * True while a supported speaker is linked.
     */
    public static boolean isConnected() {
        // Both must hold: connectionState 2 comes from the Bluetooth profile lookup, while the
        // link state comes from SbxBluetoothManager. A paired audio device without the control
        // link therefore reads false.
        return ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx();
    }

    /**
     * False while the user has turned the console off.
     */
    public static boolean isReady(Context context) {
        return AppPreferences.isEnabled(context);
    }

    /**
     * The console always keeps its notification; it has no quick settings tile.
     */
    public static boolean isNotificationEnabled() {
        return true;
    }

    public static boolean isQuickSettingsEnabled() {
        return false;
    }

    public static boolean hasButton(int id) {
        // For example, hasButton(8) tests bit value 256 (master mute). Java uses only the low five
        // bits of a shift count, so ids 0 to 31 map to distinct bits, and id 32 would test bit 0
        // again.
        return (ConsoleState.hwButtonSupportMask & (1 << id)) != 0;
    }

    /**
     * Whether the button is on.
     */
    public static boolean isButtonActive(int id) {
        return (ConsoleState.hwButtonMask & (1 << id)) != 0;
    }

    /**
     * Whether the button is enabled.
     */
    public static boolean isButtonEnabled(int id) {
        return (ConsoleState.hwButtonEnableMask & (1 << id)) != 0;
    }

    /**
     * deviceModeMask has one bit per mode: 1 Bluetooth, 2 SD playback, 4 SD recording playback.
     */
    public static boolean isModeAvailable(PlaybackSource mode) {
        // Code 1 tests bit value 1, code 2 tests 2, and code 3 tests 4. A code of 0 or less
        // short-circuits to false before any shift.
        return mode.getCode() > 0 && (ConsoleState.deviceModeMask & (1 << (mode.getCode() - 1))) != 0;
    }

    /**
     * The speaker tab's switch is the SBX button; devices outside the valid id range use roar, as
     * the button callbacks do.
     */
    private static int speakerSwitch() {
        return SbxBluetoothManager.isDeviceIdValid() ? 1 : 19;
    }

    public static boolean hasSpeakerSwitch() {
        return hasButton(speakerSwitch());
    }

    /**
     * The Crystal Voice tab's switch is the voice focus (mic beam) button.
     */
    public static boolean hasMicSwitch() {
        return hasButton(4);
    }

    /**
     * addonStatusMask bits: 1 add-ons supported, 2 install allowed, 4 SD card initializing.
     */
    public static boolean isAddonsEnabled() {
        return (ConsoleState.addonStatusMask & 0x1) != 0;
    }

    public static boolean isInstallEnabled() {
        return (ConsoleState.addonStatusMask & 0x2) != 0;
    }

    public static boolean isSdcardInitializing() {
        return (ConsoleState.addonStatusMask & 0x4) != 0;
    }

    // Commands

    public static void setPoweredOn(Context context, boolean on) {
        // Only stores the preference that isReady reads; nothing is sent to the speaker.
        AppPreferences.setEnabled(context, on);
    }

    /**
     * Message 22: arg1 the button's mask bit, arg2 1 for on or 0 for off.
     */
    public static void setButton(int id, boolean on) {
        // For example, setButton(5, true) posts message 22 with arg1 32 and arg2 1. Setting the
        // same button on twice sends the message twice.
        SbxBluetoothManager.postPriorityMessageWithArgs(22, 1 << id, on ? 1 : 0);
    }

    public static void setPower(boolean on) {
        // Targets button 1 or 19 depending on the device id, the same choice that hasSpeakerSwitch
        // tests.
        setButton(speakerSwitch(), on);
    }

    public static void setFocusEnabled(boolean on) {
        setButton(4, on);
    }

    public static void setSpeakerMuted(boolean on) {
        setButton(8, on);
    }

    public static void setMicMuted(boolean on) {
        setButton(5, on);
    }

    public static void setVxxSelected(boolean on) {
        setButton(20, on);
    }

    public static void setVolumeLevel(int level) {
        // The first argument 1 is passed unchanged to all three volume calls. The level is sent as
        // given, not clamped here to volumeMinRange..volumeMaxRange.
        SbxBluetoothManager.setVolume(1, level);
    }

    public static void volumeStepUp() {
        SbxBluetoothManager.increaseVolume(1);
    }

    public static void volumeStepDown() {
        SbxBluetoothManager.decreaseVolume(1);
    }

    public static void setDeviceMode(PlaybackSource mode) {
        // Message 54 carries the mode's code, the same code that isModeAvailable tests against
        // deviceModeMask.
        SbxBluetoothManager.postPriorityMessage(54, mode.getCode());
    }

    public static void setPromptMode(int mode) {
        // The mode is sent unchecked. ConsoleState.voicePromptMode holds the values the speaker
        // reports back.
        SbxBluetoothManager.postPriorityMessage(48, mode);
    }

    public static void setVoiceFxPreview(boolean on) {
        // Message 44 takes 1 for on and 0 for off; the megaphone preview below uses message 41 the
        // same way.
        SbxBluetoothManager.postPriorityMessage(44, on ? 1 : 0);
    }

    public static void setMegaphoneFxPreview(boolean on) {
        SbxBluetoothManager.postPriorityMessage(41, on ? 1 : 0);
    }

    public static void setMegaphoneShortcutIndex(int index) {
        // The index is sent as given, with no range check.
        SbxBluetoothManager.postPriorityMessage(63, index);
    }
}
