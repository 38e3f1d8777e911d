/*
 * Decides how a SmartVolumeMode setting is applied. It substitutes the off preset when speaker
 * smart volume is disabled and makes sure the XFiAudio instance in DeviceControl has control and
 * is enabled. Then, depending on ConsoleState.connectionState and the Bluetooth device id, it
 * posts the setting over Bluetooth, writes it to the XFiAudio DynamX controls, or only logs.
 * resetStates assigns the four shared states the values that callers pass in.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

import java.util.ArrayList;

public class SbxEffectsManager {

    /**
     * Four shared presets that applyEffect can be handed. offState is also what applyEffect
     * substitutes when speaker smart volume is switched off.
     */
    public static SmartVolumeMode offState = new SmartVolumeMode();
    public static SmartVolumeMode normalState = new SmartVolumeMode();
    public static SmartVolumeMode wideState = new SmartVolumeMode();
    public static SmartVolumeMode ultraWideState = new SmartVolumeMode();

    /**
     * Off is disabled, while normal, wide and ultra-wide use modes 0, 1 and 2. Strength 0.5 is set
     * only for normal and width 1 only for ultra-wide.
     */
    public static void resetStates(Context c) {
        synchronized (offState) {
            offState.enabled = false;
            offState.mode = 0;
            offState.strength = 0;
            offState.width = 0;
        }
        synchronized (normalState) {
            normalState.enabled = true;
            normalState.mode = 0;
            normalState.strength = 0.5f;
            normalState.width = 0;
        }
        synchronized (wideState) {
            wideState.enabled = true;
            wideState.mode = 1;
            wideState.strength = 0;
            wideState.width = 0;
        }
        synchronized (ultraWideState) {
            ultraWideState.enabled = true;
            ultraWideState.mode = 2;
            ultraWideState.strength = 0;
            ultraWideState.width = 1;
        }
    }

    public static synchronized void applyEffect(
            Context context, SmartVolumeMode effect) {
        if (!DeviceControl.speakerSmartVolumeEnabled) {
            effect = offState;
            SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] SpeakerSmartVolumeEffects OFF.");
        }
        if (DeviceControl.xfiAudioAvailable) {
            try {
                // When control has been lost, the old instance is released and replaced before the
                // enable calls below run on it.
                if (!DeviceControl.xfiAudio.hasControl()) {
                    DeviceControl.xfiAudio.release();
                    DeviceControl.xfiAudio = new XFiAudio(0);
                    SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] ctrl lost. re-instantiating...");
                }
                if (!DeviceControl.xfiAudio.getEnabled()) {
                    DeviceControl.xfiAudio.setEnabled(true);
                }
                if (!DeviceControl.xfiAudio.getHDSEnabled()) {
                    DeviceControl.xfiAudio.setHDSEnabled(true);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // State 2 sends the selected equalizer preset's effect and this setting together as one
        // list in message 10.
        if (ConsoleState.connectionState == 2) {
            ArrayList<Object> params = new ArrayList<>();
            params.add(
                    PresetCatalog.getEffectByName(PresetCatalog.getSelectedPresetName(context)));
            params.add(effect);
            SbxBluetoothManager.postObjectMessage(10, params);
        } else if (ConsoleState.connectionState != 99 || SbxBluetoothManager.getDeviceId() <= 0) {
            if (DeviceControl.xfiAudioAvailable) {
                try {
                    DeviceControl.xfiAudio.setDynamXEnabled(true);
                    // Disabling passes only the flag. Strength and mode are written only when
                    // enabled, with strength scaled by 1000, so normalState's 0.5 becomes 500.
                    DeviceControl.xfiAudio.setDynamXSVMEnabled(effect.enabled);
                    if (effect.enabled) {
                        DeviceControl.xfiAudio.setDynamXSVMStrength(
                                (int) (effect.strength * 1000));
                        DeviceControl.xfiAudio.setDynamXMode((int) effect.mode);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        } else {
            SbxLog.logDebug("SbxConsole.SbxEffectsManager",
                    "[setEffect] SoundBlasterAxx bluetooth speaker in use.");
        }
    }
}
