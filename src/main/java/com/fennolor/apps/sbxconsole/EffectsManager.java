package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

import java.util.ArrayList;

/**
 * The shared presets live in static fields and are updated in place under their own monitors, so
 * any reference already held elsewhere sees the new values.
 */
public class EffectsManager
{
    public static EffectPreset offPreset = new EffectPreset();
    public static EffectPreset blasterXPreset = new EffectPreset();
    public static EffectPreset liveConcertPreset = new EffectPreset();
    public static EffectPreset audiophilePreset = new EffectPreset();
    public static EffectPreset gameOnPreset = new EffectPreset();
    public static EffectPreset sonicBassPreset = new EffectPreset();
    public static EffectPreset cinemaniaPreset = new EffectPreset();
    public static ArrayList<EffectPreset> customPresets = new ArrayList<EffectPreset>();
    public static EffectPreset activePreset = new EffectPreset();
    public static EffectPreset slotZeroPreset = new EffectPreset();
    public static EffectPreset slotOnePreset = new EffectPreset();

    /**
     * Built-in presets are reset to fixed values and customPresets is rebuilt. Active and slot
     * presets are overwritten only when a saved effect exists; otherwise they keep their current
     * fields.
     */
    public static void initPresets(Context context)
    {
        // reset presets
        synchronized (offPreset)
        {
            offPreset.name = "off";
            offPreset.expandSEEnabled = false;
            offPreset.expandSENumber = 0;
            offPreset.voiceClarityNumber = 0;
            offPreset.crystalizerEnabled = false;
            offPreset.crystalizerNumber = 0;
            offPreset.dynamXDAEnabled = false;
            offPreset.dynamXNumber = 0;
            offPreset.hdsXBassEnabled = false;
            offPreset.hdsXBass = 0;
            offPreset.hdsLevelNumber = 0;
            offPreset.hdsXOverFreq = 150;
            offPreset.hdsReverb = 0;
            offPreset.hdsUserEqEnabled = 0;
            offPreset.hdsUserEqBandGain = 0;
            // Every preset shares this one array object, not a copy, so writing into one preset's
            // eqBandGains element changes the defaults and all other presets. Replace the
            // reference instead.
            offPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            offPreset.bandValues = new float[]
            { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            offPreset.name10x = "Flat";
            // clarity and surround express bands 1 and 8 as a percentage of 9 in float arithmetic.
            // For BlasterX, band 1 = 3.0 gives 3/9*100 ≈ 33.3. clarity10x and surround10x keep the
            // raw band gains.
            offPreset.clarity = (offPreset.bandValues[1] / 9) * 100;
            offPreset.surround = (offPreset.bandValues[8] / 9) * 100;
            offPreset.clarity10x = offPreset.bandValues[1];
            offPreset.surround10x = offPreset.bandValues[8];
        }

        synchronized (blasterXPreset)
        {
            blasterXPreset.name = "BlasterX";
            blasterXPreset.expandSEEnabled = false;
            blasterXPreset.expandSENumber = 0.0f;
            blasterXPreset.voiceClarityNumber = 0.0f;
            blasterXPreset.crystalizerEnabled = true;
            blasterXPreset.crystalizerNumber = 0.65f;
            blasterXPreset.dynamXDAEnabled = false;
            blasterXPreset.dynamXNumber = 0.0f;

            blasterXPreset.hdsXBassEnabled = true;
            blasterXPreset.hdsXBass = 1;
            blasterXPreset.hdsLevelNumber = 30;
            blasterXPreset.hdsXOverFreq = 150;
            blasterXPreset.hdsReverb = 1;
            blasterXPreset.hdsUserEqEnabled = 1;
            blasterXPreset.hdsUserEqBandGain = 0;

            blasterXPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            blasterXPreset.bandValues = new float[]
            { 0.0f, 3.0f, 3.0f, 0.0f, -0.417f, -0.833f, -1.25f, -1.67f, -2.083f, -2.5f };
            blasterXPreset.name10x = "BlasterX";
            blasterXPreset.clarity = (blasterXPreset.bandValues[1] / 9) * 100;
            // Band 8 here is -2.083, so surround comes out negative, about -23.1. Nothing clamps
            // these values.
            blasterXPreset.surround = (blasterXPreset.bandValues[8] / 9) * 100;
            blasterXPreset.clarity10x = blasterXPreset.bandValues[1];
            blasterXPreset.surround10x = blasterXPreset.bandValues[8];

        }

        synchronized (liveConcertPreset)
        {
            liveConcertPreset.name = "LiveConcert";
            liveConcertPreset.expandSEEnabled = true;
            liveConcertPreset.expandSENumber = 0.33f;
            liveConcertPreset.voiceClarityNumber = 1.0f;
            liveConcertPreset.crystalizerEnabled = true;
            liveConcertPreset.crystalizerNumber = 0.65f;
            liveConcertPreset.dynamXDAEnabled = false;
            liveConcertPreset.dynamXNumber = 0.0f;
            liveConcertPreset.hdsXBassEnabled = true;
            liveConcertPreset.hdsXBass = 1;
            liveConcertPreset.hdsLevelNumber = 30;
            liveConcertPreset.hdsXOverFreq = 150;
            liveConcertPreset.hdsReverb = 0;
            liveConcertPreset.hdsUserEqEnabled = 1;
            liveConcertPreset.hdsUserEqBandGain = 0;
            liveConcertPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            liveConcertPreset.bandValues = new float[]
            { 0.0f, 1.0f, 3.0f, 2.0f, 0.0f, -1.0f, 0.0f, 1.0f, 3.0f, 6.0f };
            liveConcertPreset.name10x = "Pop";
            liveConcertPreset.clarity = (liveConcertPreset.bandValues[1] / 9) * 100;
            liveConcertPreset.surround = (liveConcertPreset.bandValues[8] / 9) * 100;
            liveConcertPreset.clarity10x = liveConcertPreset.bandValues[1];
            liveConcertPreset.surround10x = liveConcertPreset.bandValues[8];
        }

        synchronized (audiophilePreset)
        {
            audiophilePreset.name = "AudiophileBliss";
            audiophilePreset.expandSEEnabled = false;
            audiophilePreset.expandSENumber = 0.0f;
            audiophilePreset.voiceClarityNumber = 0.0f;
            audiophilePreset.crystalizerEnabled = true;
            audiophilePreset.crystalizerNumber = .65f;
            audiophilePreset.dynamXDAEnabled = false;
            audiophilePreset.dynamXNumber = 0.0f;
            audiophilePreset.hdsXBassEnabled = true;
            audiophilePreset.hdsXBass = 1;
            audiophilePreset.hdsLevelNumber = 30;
            audiophilePreset.hdsXOverFreq = 150;
            audiophilePreset.hdsReverb = 0;
            audiophilePreset.hdsUserEqEnabled = 1;
            audiophilePreset.hdsUserEqBandGain = 0;
            audiophilePreset.eqBandGains = DeviceControl.defaultEqBandGains;
            audiophilePreset.bandValues = new float[]
            { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            audiophilePreset.name10x = "Flat";
            audiophilePreset.clarity = (audiophilePreset.bandValues[1] / 9) * 100;
            audiophilePreset.surround = (audiophilePreset.bandValues[8] / 9) * 100;
            audiophilePreset.clarity10x = audiophilePreset.bandValues[1];
            audiophilePreset.surround10x = audiophilePreset.bandValues[8];

        }

        synchronized (gameOnPreset)
        {
            gameOnPreset.name = "GameOn";
            gameOnPreset.expandSEEnabled = true;
            gameOnPreset.expandSENumber = 0.66f;
            gameOnPreset.voiceClarityNumber = 2.0f;
            gameOnPreset.crystalizerEnabled = true;
            gameOnPreset.crystalizerNumber = 0.65f;
            gameOnPreset.dynamXDAEnabled = false;
            gameOnPreset.dynamXNumber = 0.0f;
            gameOnPreset.hdsXBassEnabled = true;
            gameOnPreset.hdsXBass = 1;
            gameOnPreset.hdsLevelNumber = 50;
            gameOnPreset.hdsXOverFreq = 150;
            gameOnPreset.hdsReverb = 0;
            gameOnPreset.hdsUserEqEnabled = 1;
            gameOnPreset.hdsUserEqBandGain = 0;
            gameOnPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            gameOnPreset.bandValues = new float[]
            { 2.0f, 4.0f, 3.0f, -2.0f, -2.0f, 0.0f, 2.0f, -3.0f, 4.5f, 0.0f };
            gameOnPreset.name10x = "GameOn";
            gameOnPreset.clarity = (gameOnPreset.bandValues[1] / 9) * 100;
            // Band 8 = 4.5 gives surround = 50.
            gameOnPreset.surround = (gameOnPreset.bandValues[8] / 9) * 100;
            gameOnPreset.clarity10x = gameOnPreset.bandValues[1];
            gameOnPreset.surround10x = gameOnPreset.bandValues[8];
        }

        synchronized (sonicBassPreset)
        {
            sonicBassPreset.name = "SonicBass";
            sonicBassPreset.expandSEEnabled = true;
            sonicBassPreset.expandSENumber = 0.33f;
            sonicBassPreset.voiceClarityNumber = 1.0f;
            sonicBassPreset.crystalizerEnabled = true;
            sonicBassPreset.crystalizerNumber = 0.65f;
            sonicBassPreset.dynamXDAEnabled = false;
            sonicBassPreset.dynamXNumber = 0.0f;
            sonicBassPreset.hdsXBassEnabled = true;
            sonicBassPreset.hdsXBass = 1;
            sonicBassPreset.hdsLevelNumber = 30;
            sonicBassPreset.hdsXOverFreq = 150;
            sonicBassPreset.hdsReverb = 0;
            sonicBassPreset.hdsUserEqEnabled = 1;
            sonicBassPreset.hdsUserEqBandGain = 0;
            sonicBassPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            sonicBassPreset.bandValues = new float[]
            { 2.0f, 6.0f, 6.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            sonicBassPreset.name10x = "SonicBass";
            sonicBassPreset.clarity = (sonicBassPreset.bandValues[1] / 9) * 100;
            sonicBassPreset.surround = (sonicBassPreset.bandValues[8] / 9) * 100;
            sonicBassPreset.clarity10x = sonicBassPreset.bandValues[1];
            sonicBassPreset.surround10x = sonicBassPreset.bandValues[8];
        }

        synchronized (cinemaniaPreset)
        {
            cinemaniaPreset.name = "Cinemania";
            cinemaniaPreset.expandSEEnabled = true;
            cinemaniaPreset.expandSENumber = 0.33f; 
            cinemaniaPreset.voiceClarityNumber = 1.0f;
            cinemaniaPreset.crystalizerEnabled = true;
            cinemaniaPreset.crystalizerNumber = 0.4f;
            cinemaniaPreset.dynamXDAEnabled = true;
            cinemaniaPreset.dynamXNumber = 0.5f;
            cinemaniaPreset.hdsXBassEnabled = true;
            cinemaniaPreset.hdsXBass = 1;
            cinemaniaPreset.hdsLevelNumber = 35;
            cinemaniaPreset.hdsXOverFreq = 150;
            cinemaniaPreset.hdsReverb = 0;
            cinemaniaPreset.hdsUserEqEnabled = 1;
            cinemaniaPreset.hdsUserEqBandGain = 0;
            cinemaniaPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            cinemaniaPreset.bandValues = new float[]
            { 2.0f, 4.0f, 4.0f, 0.0f, 2.0f, 2.0f, 0.0f, 0.0f, 1.0f, 0.0f };
            cinemaniaPreset.name10x = "Cinemania";
            cinemaniaPreset.clarity = (cinemaniaPreset.bandValues[1] / 9) * 100;
            cinemaniaPreset.surround = (cinemaniaPreset.bandValues[8] / 9) * 100;
            cinemaniaPreset.clarity10x = cinemaniaPreset.bandValues[1];
            cinemaniaPreset.surround10x = cinemaniaPreset.bandValues[8];
        }

        synchronized (customPresets)
        {
            // Clearing first keeps repeated initPresets calls from piling up entries.
            customPresets.clear();
            // This loop runs exactly once, so customPresets holds a single entry after init.
            for (int i = 0; i < 0 + 1; i++)
            {
                EffectPreset e = new EffectPreset();
                e.name = "custom";
                e.expandSEEnabled = true;
                e.expandSENumber = 0.33f;
                e.voiceClarityNumber = 1.0f;
                e.crystalizerEnabled = true;
                e.crystalizerNumber = .8f;
                e.dynamXDAEnabled = false;
                e.dynamXNumber = 0.0f;
                e.hdsXBassEnabled = true;
                e.hdsXBass = 1;
                e.hdsLevelNumber = 20;
                e.hdsXOverFreq = 150;
                e.hdsReverb = 0;
                e.hdsUserEqEnabled = 1;
                e.hdsUserEqBandGain = 0;
                e.eqBandGains = DeviceControl.defaultEqBandGains;
                e.bandValues = new float[]
                { 2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f };
                e.name10x = "CustomEQ";
                e.clarity = (e.bandValues[1] / 9) * 100;
                e.surround = (e.bandValues[8] / 9) * 100;
                e.clarity10x = e.bandValues[1];
                e.surround10x = e.bandValues[8];
                customPresets.add(e);
            }
        }

        // A null result leaves activePreset exactly as it was.
        EffectPreset restored = PreferencesUtils.getSavedEffect(context, 0);
        if (restored != null)
        {
            synchronized (activePreset)
            {
                activePreset.name = restored.name;
                activePreset.expandSEEnabled = restored.expandSEEnabled;
                activePreset.expandSENumber = restored.expandSENumber;
                activePreset.voiceClarityNumber = restored.voiceClarityNumber;
                activePreset.crystalizerEnabled = restored.crystalizerEnabled;
                activePreset.crystalizerNumber = restored.crystalizerNumber;
                activePreset.dynamXDAEnabled = restored.dynamXDAEnabled;
                activePreset.dynamXNumber = restored.dynamXNumber;
                activePreset.hdsXBassEnabled = restored.hdsXBassEnabled;
                activePreset.hdsXBass = restored.hdsXBass;
                activePreset.hdsLevelNumber = restored.hdsLevelNumber;
                activePreset.hdsXOverFreq = restored.hdsXOverFreq;
                activePreset.hdsReverb = restored.hdsReverb;
                activePreset.hdsUserEqEnabled = restored.hdsUserEqEnabled;
                activePreset.hdsUserEqBandGain = restored.hdsUserEqBandGain;
                // The arrays are cloned so later edits to activePreset do not reach the restored
                // object. Both arrays in restored must be non-null, because clone() on null throws
                // and nothing here catches it.
                activePreset.eqBandGains = restored.eqBandGains.clone();
                activePreset.bandValues = restored.bandValues.clone();
                activePreset.name10x = restored.name10x;
                activePreset.clarity = restored.clarity;
                activePreset.surround = restored.surround;
                activePreset.clarity10x = restored.clarity10x;
                activePreset.surround10x = restored.surround10x;

                // A clarity10x of 0 with a nonzero clarity counts as unset, so it is rebuilt by
                // inverting clarity = band / 9 * 100. For example, clarity 33.3 becomes 33.3 * 9 /
                // 100 ≈ 3.0.
                if ((activePreset.clarity10x == 0)
                        && (activePreset.clarity != 0))
                {
                    activePreset.clarity10x = (activePreset.clarity * 9) / 100;
                }
                if ((activePreset.surround10x == 0)
                        && (activePreset.surround != 0))
                {
                    activePreset.surround10x = (activePreset.surround * 9) / 100;
                }
            }

        }

        // Slots 0 and 1 are restored with the same field copy and the same clarity and surround
        // fallback as the active preset.
        restored = PreferencesUtils.getSavedSlotEffect(context, 0);
        if (restored != null)
        {
            synchronized (slotZeroPreset)
            {
                slotZeroPreset.name = restored.name;
                slotZeroPreset.expandSEEnabled = restored.expandSEEnabled;
                slotZeroPreset.expandSENumber = restored.expandSENumber;
                slotZeroPreset.voiceClarityNumber = restored.voiceClarityNumber;
                slotZeroPreset.crystalizerEnabled = restored.crystalizerEnabled;
                slotZeroPreset.crystalizerNumber = restored.crystalizerNumber;
                slotZeroPreset.dynamXDAEnabled = restored.dynamXDAEnabled;
                slotZeroPreset.dynamXNumber = restored.dynamXNumber;
                slotZeroPreset.hdsXBassEnabled = restored.hdsXBassEnabled;
                slotZeroPreset.hdsXBass = restored.hdsXBass;
                slotZeroPreset.hdsLevelNumber = restored.hdsLevelNumber;
                slotZeroPreset.hdsXOverFreq = restored.hdsXOverFreq;
                slotZeroPreset.hdsReverb = restored.hdsReverb;
                slotZeroPreset.hdsUserEqEnabled = restored.hdsUserEqEnabled;
                slotZeroPreset.hdsUserEqBandGain = restored.hdsUserEqBandGain;
                slotZeroPreset.eqBandGains = restored.eqBandGains.clone();
                slotZeroPreset.bandValues = restored.bandValues.clone();
                slotZeroPreset.name10x = restored.name10x;
                slotZeroPreset.clarity = restored.clarity;
                slotZeroPreset.surround = restored.surround;
                slotZeroPreset.clarity10x = restored.clarity10x;
                slotZeroPreset.surround10x = restored.surround10x;

                if ((slotZeroPreset.clarity10x == 0)
                        && (slotZeroPreset.clarity != 0))
                {
                    slotZeroPreset.clarity10x = (slotZeroPreset.clarity * 9) / 100;
                }
                if ((slotZeroPreset.surround10x == 0)
                        && (slotZeroPreset.surround != 0))
                {
                    slotZeroPreset.surround10x = (slotZeroPreset.surround * 9) / 100;
                }
            }
        }

        restored = PreferencesUtils.getSavedSlotEffect(context, 1);
        if (restored != null)
        {
            synchronized (slotOnePreset)
            {
                slotOnePreset.name = restored.name;
                slotOnePreset.expandSEEnabled = restored.expandSEEnabled;
                slotOnePreset.expandSENumber = restored.expandSENumber;
                slotOnePreset.voiceClarityNumber = restored.voiceClarityNumber;
                slotOnePreset.crystalizerEnabled = restored.crystalizerEnabled;
                slotOnePreset.crystalizerNumber = restored.crystalizerNumber;
                slotOnePreset.dynamXDAEnabled = restored.dynamXDAEnabled;
                slotOnePreset.dynamXNumber = restored.dynamXNumber;
                slotOnePreset.hdsXBassEnabled = restored.hdsXBassEnabled;
                slotOnePreset.hdsXBass = restored.hdsXBass;
                slotOnePreset.hdsLevelNumber = restored.hdsLevelNumber;
                slotOnePreset.hdsXOverFreq = restored.hdsXOverFreq;
                slotOnePreset.hdsReverb = restored.hdsReverb;
                slotOnePreset.hdsUserEqEnabled = restored.hdsUserEqEnabled;
                slotOnePreset.hdsUserEqBandGain = restored.hdsUserEqBandGain;
                slotOnePreset.eqBandGains = restored.eqBandGains.clone();
                slotOnePreset.bandValues = restored.bandValues.clone();
                slotOnePreset.name10x = restored.name10x;
                slotOnePreset.clarity = restored.clarity;
                slotOnePreset.surround = restored.surround;
                slotOnePreset.clarity10x = restored.clarity10x;
                slotOnePreset.surround10x = restored.surround10x;

                if ((slotOnePreset.clarity10x == 0)
                        && (slotOnePreset.clarity != 0))
                {
                    slotOnePreset.clarity10x = (slotOnePreset.clarity * 9) / 100;
                }
                if ((slotOnePreset.surround10x == 0)
                        && (slotOnePreset.surround != 0))
                {
                    slotOnePreset.surround10x = (slotOnePreset.surround * 9) / 100;
                }
            }
        }
    }

    /**
     * This method is synchronized on the class, so calls run one at a time. XFiAudio is readied
     * before routing, so the local path below finds it enabled with HDS on.
     */
    public static synchronized void setEffect(Context context, EffectPreset preset)
    {
        // override if speaker sound mode effects is OFF
        if (!DeviceControl.speakerSoundModeEffectsOn)
        {
            // When speaker sound mode effects are off, the argument is ignored and offPreset goes
            // out on every path, including Bluetooth.
            preset = offPreset;
            SbxLog.logDebug("SbxConsole.SbxEffectsManager",
                    "[setEffect] SpeakerSoundModeEffects OFF.");
        }

        // make sure the XFi audio effect has control and is enabled
        if (DeviceControl.xfiAudioAvailable)
        {
            try
            {
                // When control is lost, the old instance is released and replaced before the
                // enable checks, so those checks act on the new instance. Any Throwable here is
                // only printed, and routing below still runs.
                if (!DeviceControl.xfiAudio.hasControl())
                {
                    // new instance
                    DeviceControl.xfiAudio.release();
                    DeviceControl.xfiAudio = new XFiAudio(0);
                    SbxLog.logDebug("SbxConsole.SbxEffectsManager",
                            "[setEffect] ctrl lost. re-instantiating...");
                }
                if (!DeviceControl.xfiAudio.getEnabled())
                {
                    // enable SBXConsole audio effect
                    DeviceControl.xfiAudio.setEnabled(true);
                }
                if (!DeviceControl.xfiAudio.getHDSEnabled())
                {
                    DeviceControl.xfiAudio.setHDSEnabled(true);
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }

        // In Bluetooth mode, the preset and the smart volume mode go out together as message 10.
        // No local XFiAudio settings are applied in this branch.
        if (ConsoleState.connectionState == 2)
        {
            // use bluetooth to set audio effects
            ArrayList<Object> l = new ArrayList<Object>();

            l.add(preset);
            l.add(SmartVolumeCards
                    .parseMode(SmartVolumeCards.getSelected(context)));

            SbxBluetoothManager.postObjectMessage(10, l);
        }
        else if (ConsoleState.connectionState == 99
                && SbxBluetoothManager.getDeviceId() > 0)
        {
            // Nothing is applied on this path, neither over Bluetooth nor locally.
            SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] SoundBlasterAxx bluetooth speaker in use.");
        }
        else
        {
            // use XFiAudio to set audio effects locally
            if (DeviceControl.xfiAudioAvailable)
            {
                // Each effect group has its own try, so a failure in one group does not stop the
                // later groups from being applied.
                try
                {
                    DeviceControl.xfiAudio
                            .setExpandSEEnabled(preset.expandSEEnabled);
                    if (preset.expandSEEnabled)
                    {
                        // The level is scaled as number / 1.66 * 1000, and the int cast truncates.
                        // 0.33 gives 198, 0.66 gives 397, and 1.66 gives 1000.
                        DeviceControl.xfiAudio.setExpandSELevel((int) ((preset.expandSENumber / 1.66f) * 1000));
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    DeviceControl.xfiAudio
                            .setCrystalizerEnabled(preset.crystalizerEnabled);
                    if (preset.crystalizerEnabled)
                    {
                        // The level is sent in thousandths; for example, 0.4 gives 400.
                        DeviceControl.xfiAudio
                                .setCrystalizerLevel((int) (preset.crystalizerNumber * 1000));
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    // DynamX itself is always switched on. Only the DA part and its strength
                    // follow the preset, so 0.5 gives 500.
                    DeviceControl.xfiAudio.setDynamXEnabled(true);
                    DeviceControl.xfiAudio.setDynamXDAEnabled(preset.dynamXDAEnabled);
                    if (preset.dynamXDAEnabled)
                    {
                        DeviceControl.xfiAudio
                                .setDynamXDAStrength((int) (preset.dynamXNumber * 1000));
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    // The HDS level is sent times 10, so 30 becomes 300 and 50 becomes 500.
                    DeviceControl.xfiAudio
                            .setHDSLevel(preset.hdsLevelNumber * 10);
                    // X-Bass follows hdsXBass > 0. hdsXBassEnabled is not read on this path.
                    DeviceControl.xfiAudio.setHDSXBassEnabled(preset.hdsXBass > 0);
                    // The same crossover value goes to both the internal and the external setting.
                    // All built-in presets use 150.
                    DeviceControl.xfiAudio
                            .setHDSInternalXOverFrequency(preset.hdsXOverFreq);
                    DeviceControl.xfiAudio
                            .setHDSExternalXOverFrequency(preset.hdsXOverFreq);
                    DeviceControl.xfiAudio
                            .setHDSUserEQEnabled(preset.hdsUserEqEnabled > 0);
                    if (preset.hdsUserEqEnabled > 0)
                    {
                        int[] bandIds;
                        float[] bandLevels;
                        // At most 10 bands are sent. A longer bandValues is cut to its first 10,
                        // and a shorter one sends all its bands with ids 0..n-1. If bandValues is
                        // empty, bandIds[0] below throws after the band count was set to 0, and
                        // the catch below absorbs it.
                        if (preset.bandValues.length >= 10)
                        {
                            bandIds = new int[]
                            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
                            bandLevels = new float[bandIds.length];
                            for (int i = 0; i < bandLevels.length; i++)
                            {
                                bandLevels[i] = preset.bandValues[i];
                            }
                        }
                        else
                        {
                            bandIds = new int[preset.bandValues.length];
                            bandLevels = new float[bandIds.length];
                            for (int i = 0; i < bandLevels.length; i++)
                            {
                                bandIds[i] = i;
                                bandLevels[i] = preset.bandValues[i];
                            }
                        }

                        DeviceControl.xfiAudio
                                .setHDSUserEQNumberOfBands(bandLevels.length);

                        // Centre frequencies always come from the full defaultFrequencies table,
                        // whatever the band count, and fractional values are truncated to whole
                        // ints.
                        int[] frequencies = new int[EqualizerCurve.defaultFrequencies.length];
                        for (int i = 0; i < EqualizerCurve.defaultFrequencies.length; i++)
                        {
                            frequencies[i] = (int) EqualizerCurve.defaultFrequencies[i];
                        }

                        // bandIds[0] is 0 in both branches above, so frequencies and levels always
                        // start at band 0.
                        DeviceControl.xfiAudio.setHDSUserEQCentreFrequencies(
                                bandIds[0], frequencies);

                        int[] levels = new int[bandLevels.length];
                        for (int i = 0; i < bandLevels.length; i++)
                        {
                            // Gains are sent in hundredths and truncated toward zero. -0.417
                            // becomes -41, and 4.5 becomes 450.
                            levels[i] = (int) (bandLevels[i] * 100);
                        }
                        DeviceControl.xfiAudio.setHDSUserEQLevels(bandIds[0], levels);
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
