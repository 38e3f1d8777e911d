/*
 * Keeps the app's sound effect presets in public static objects and applies one of them to audio
 * output. initPresets writes fixed values into the seven built-in presets, rebuilds a one-entry
 * customPresets list, and copies any stored presets from AppPreferences into activePreset and the
 * two slot presets. setEffect takes a preset and swaps in offPreset when
 * DeviceControl.speakerSoundModeEffectsOn is false. It then makes sure the shared
 * DeviceControl.xfiAudio effect holds control and is enabled. Last, depending on
 * ConsoleState.connectionState, it posts the preset to SbxBluetoothManager, only logs, or pushes
 * each setting to the local effect. Until initPresets runs, every preset holds a fresh
 * EffectPreset's default values.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

import java.util.ArrayList;

public class EffectsManager
{
    /**
     * The built-in presets are created once as default EffectPreset objects. initPresets rewrites
     * their fields in place, so any reference to one of them keeps seeing the latest values.
     */
    public static EffectPreset offPreset = new EffectPreset();
    public static EffectPreset blasterXPreset = new EffectPreset();
    public static EffectPreset liveConcertPreset = new EffectPreset();
    public static EffectPreset audiophilePreset = new EffectPreset();
    public static EffectPreset gameOnPreset = new EffectPreset();
    public static EffectPreset sonicBassPreset = new EffectPreset();
    public static EffectPreset cinemaniaPreset = new EffectPreset();
    /**
     * initPresets clears this list and adds one default entry each time it runs. The stored custom
     * preset is loaded into activePreset, not into this list.
     */
    public static ArrayList<EffectPreset> customPresets = new ArrayList<EffectPreset>();
    /**
     * activePreset and the two slot presets change in initPresets only when AppPreferences returns
     * a stored preset. A null result leaves the object with whatever values it held before.
     */
    public static EffectPreset activePreset = new EffectPreset();
    public static EffectPreset slotZeroPreset = new EffectPreset();
    public static EffectPreset slotOnePreset = new EffectPreset();

    /**
     * Each block locks the object it writes, so another thread that locks the same preset sees
     * either all of its old fields or all of its new ones. Calling it again resets the built-ins
     * to these constants and the custom list to its single default, and repeats the restore step.
     */
    public static void initPresets(Context context)
    {
        // reset presets
        synchronized (offPreset)
        {
            offPreset.name = "off";
            offPreset.surroundEnabled = false;
            offPreset.surroundLevel = 0;
            offPreset.surroundIndex = 0;
            offPreset.crystalizerEnabled = false;
            offPreset.crystalizerLevel = 0;
            offPreset.dialogPlusEnabled = false;
            offPreset.dialogPlusLevel = 0;
            offPreset.hdsXBassEnabled = false;
            offPreset.hdsXBass = 0;
            offPreset.hdsLevelNumber = 0;
            // The crossover stays at 150 even here, because setEffect sends it on the local path
            // whatever the other switches say.
            offPreset.hdsXOverFreq = 150;
            offPreset.blasterXFactor = 0;
            // hdsUserEqEnabled 0 is what makes setEffect skip sending EQ bands for this preset;
            // every other preset built here sets it to 1.
            offPreset.hdsUserEqEnabled = 0;
            offPreset.hdsUserEqBandGain = 0;
            // This stores the shared DeviceControl.defaultEqBandGains array itself. Every built-in
            // preset and the default custom one point at that same array, so a write through one
            // shows in all; restored presets get their own clone instead.
            offPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            // There are ten gains, matching the ten band ids setEffect sends; index 1 feeds the
            // bass values and index 8 the treble values just below.
            offPreset.eqGains = new float[]
            { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            offPreset.eqName = "Flat";
            // bassPercent and treblePercent express bands 1 and 8 as a percentage of 9 in float arithmetic.
            // For BlasterX, band 1 = 3.0 gives 3/9*100 ≈ 33.3. bassGain and trebleGain keep the
            // raw band gains.
            offPreset.bassPercent = (offPreset.eqGains[1] / 9) * 100;
            offPreset.treblePercent = (offPreset.eqGains[8] / 9) * 100;
            offPreset.bassGain = offPreset.eqGains[1];
            offPreset.trebleGain = offPreset.eqGains[8];
        }

        synchronized (blasterXPreset)
        {
            blasterXPreset.name = "BlasterX";
            blasterXPreset.surroundEnabled = false;
            blasterXPreset.surroundLevel = 0.0f;
            blasterXPreset.surroundIndex = 0.0f;
            blasterXPreset.crystalizerEnabled = true;
            blasterXPreset.crystalizerLevel = 0.65f;
            blasterXPreset.dialogPlusEnabled = false;
            blasterXPreset.dialogPlusLevel = 0.0f;

            blasterXPreset.hdsXBassEnabled = true;
            blasterXPreset.hdsXBass = 1;
            blasterXPreset.hdsLevelNumber = 30;
            blasterXPreset.hdsXOverFreq = 150;
            // This is the only preset built here with blasterXFactor 1; all the others set it to
            // 0.
            blasterXPreset.blasterXFactor = 1;
            blasterXPreset.hdsUserEqEnabled = 1;
            blasterXPreset.hdsUserEqBandGain = 0;

            blasterXPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            blasterXPreset.eqGains = new float[]
            { 0.0f, 3.0f, 3.0f, 0.0f, -0.417f, -0.833f, -1.25f, -1.67f, -2.083f, -2.5f };
            blasterXPreset.eqName = "BlasterX";
            blasterXPreset.bassPercent = (blasterXPreset.eqGains[1] / 9) * 100;
            // Band 8 is negative in this curve, so treblePercent is about -23.1 (-2.083 / 9 * 100)
            // and trebleGain is -2.083. The percentages are therefore not limited to 0..100.
            blasterXPreset.treblePercent = (blasterXPreset.eqGains[8] / 9) * 100;
            blasterXPreset.bassGain = blasterXPreset.eqGains[1];
            blasterXPreset.trebleGain = blasterXPreset.eqGains[8];

        }

        synchronized (liveConcertPreset)
        {
            liveConcertPreset.name = "LiveConcert";
            liveConcertPreset.surroundEnabled = true;
            liveConcertPreset.surroundLevel = 0.33f;
            liveConcertPreset.surroundIndex = 1.0f;
            liveConcertPreset.crystalizerEnabled = true;
            liveConcertPreset.crystalizerLevel = 0.65f;
            liveConcertPreset.dialogPlusEnabled = false;
            liveConcertPreset.dialogPlusLevel = 0.0f;
            liveConcertPreset.hdsXBassEnabled = true;
            liveConcertPreset.hdsXBass = 1;
            liveConcertPreset.hdsLevelNumber = 30;
            liveConcertPreset.hdsXOverFreq = 150;
            liveConcertPreset.blasterXFactor = 0;
            liveConcertPreset.hdsUserEqEnabled = 1;
            liveConcertPreset.hdsUserEqBandGain = 0;
            liveConcertPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            liveConcertPreset.eqGains = new float[]
            { 0.0f, 1.0f, 3.0f, 2.0f, 0.0f, -1.0f, 0.0f, 1.0f, 3.0f, 6.0f };
            // eqName need not match name: this preset is called LiveConcert, but its curve is
            // labelled Pop.
            liveConcertPreset.eqName = "Pop";
            liveConcertPreset.bassPercent = (liveConcertPreset.eqGains[1] / 9) * 100;
            liveConcertPreset.treblePercent = (liveConcertPreset.eqGains[8] / 9) * 100;
            liveConcertPreset.bassGain = liveConcertPreset.eqGains[1];
            liveConcertPreset.trebleGain = liveConcertPreset.eqGains[8];
        }

        synchronized (audiophilePreset)
        {
            audiophilePreset.name = "AudiophileBliss";
            audiophilePreset.surroundEnabled = false;
            audiophilePreset.surroundLevel = 0.0f;
            audiophilePreset.surroundIndex = 0.0f;
            audiophilePreset.crystalizerEnabled = true;
            audiophilePreset.crystalizerLevel = .65f;
            audiophilePreset.dialogPlusEnabled = false;
            audiophilePreset.dialogPlusLevel = 0.0f;
            audiophilePreset.hdsXBassEnabled = true;
            audiophilePreset.hdsXBass = 1;
            audiophilePreset.hdsLevelNumber = 30;
            audiophilePreset.hdsXOverFreq = 150;
            audiophilePreset.blasterXFactor = 0;
            audiophilePreset.hdsUserEqEnabled = 1;
            audiophilePreset.hdsUserEqBandGain = 0;
            audiophilePreset.eqBandGains = DeviceControl.defaultEqBandGains;
            // All gains are 0, so the four bass and treble values derived below are 0 too. Unlike
            // offPreset, though, hdsUserEqEnabled is 1, so setEffect still sends a flat ten-band
            // curve.
            audiophilePreset.eqGains = new float[]
            { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            audiophilePreset.eqName = "Flat";
            audiophilePreset.bassPercent = (audiophilePreset.eqGains[1] / 9) * 100;
            audiophilePreset.treblePercent = (audiophilePreset.eqGains[8] / 9) * 100;
            audiophilePreset.bassGain = audiophilePreset.eqGains[1];
            audiophilePreset.trebleGain = audiophilePreset.eqGains[8];

        }

        synchronized (gameOnPreset)
        {
            gameOnPreset.name = "GameOn";
            gameOnPreset.surroundEnabled = true;
            gameOnPreset.surroundLevel = 0.66f;
            gameOnPreset.surroundIndex = 2.0f;
            gameOnPreset.crystalizerEnabled = true;
            gameOnPreset.crystalizerLevel = 0.65f;
            gameOnPreset.dialogPlusEnabled = false;
            gameOnPreset.dialogPlusLevel = 0.0f;
            gameOnPreset.hdsXBassEnabled = true;
            gameOnPreset.hdsXBass = 1;
            gameOnPreset.hdsLevelNumber = 50;
            gameOnPreset.hdsXOverFreq = 150;
            gameOnPreset.blasterXFactor = 0;
            gameOnPreset.hdsUserEqEnabled = 1;
            gameOnPreset.hdsUserEqBandGain = 0;
            gameOnPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            gameOnPreset.eqGains = new float[]
            { 2.0f, 4.0f, 3.0f, -2.0f, -2.0f, 0.0f, 2.0f, -3.0f, 4.5f, 0.0f };
            gameOnPreset.eqName = "GameOn";
            gameOnPreset.bassPercent = (gameOnPreset.eqGains[1] / 9) * 100;
            gameOnPreset.treblePercent = (gameOnPreset.eqGains[8] / 9) * 100;
            gameOnPreset.bassGain = gameOnPreset.eqGains[1];
            gameOnPreset.trebleGain = gameOnPreset.eqGains[8];
        }

        synchronized (sonicBassPreset)
        {
            sonicBassPreset.name = "SonicBass";
            sonicBassPreset.surroundEnabled = true;
            sonicBassPreset.surroundLevel = 0.33f;
            sonicBassPreset.surroundIndex = 1.0f;
            sonicBassPreset.crystalizerEnabled = true;
            sonicBassPreset.crystalizerLevel = 0.65f;
            sonicBassPreset.dialogPlusEnabled = false;
            sonicBassPreset.dialogPlusLevel = 0.0f;
            sonicBassPreset.hdsXBassEnabled = true;
            sonicBassPreset.hdsXBass = 1;
            sonicBassPreset.hdsLevelNumber = 30;
            sonicBassPreset.hdsXOverFreq = 150;
            sonicBassPreset.blasterXFactor = 0;
            sonicBassPreset.hdsUserEqEnabled = 1;
            sonicBassPreset.hdsUserEqBandGain = 0;
            sonicBassPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            sonicBassPreset.eqGains = new float[]
            { 2.0f, 6.0f, 6.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            sonicBassPreset.eqName = "SonicBass";
            // Band 1 is 6.0, the largest bass band among the presets here, which gives bassPercent
            // about 66.7. Band 8 is 0, so both treble values stay 0.
            sonicBassPreset.bassPercent = (sonicBassPreset.eqGains[1] / 9) * 100;
            sonicBassPreset.treblePercent = (sonicBassPreset.eqGains[8] / 9) * 100;
            sonicBassPreset.bassGain = sonicBassPreset.eqGains[1];
            sonicBassPreset.trebleGain = sonicBassPreset.eqGains[8];
        }

        synchronized (cinemaniaPreset)
        {
            cinemaniaPreset.name = "Cinemania";
            cinemaniaPreset.surroundEnabled = true;
            cinemaniaPreset.surroundLevel = 0.33f; 
            cinemaniaPreset.surroundIndex = 1.0f;
            cinemaniaPreset.crystalizerEnabled = true;
            cinemaniaPreset.crystalizerLevel = 0.4f;
            cinemaniaPreset.dialogPlusEnabled = true;
            // Only this preset enables dialogPlus; setEffect sends its 0.5 as strength 500.
            cinemaniaPreset.dialogPlusLevel = 0.5f;
            cinemaniaPreset.hdsXBassEnabled = true;
            cinemaniaPreset.hdsXBass = 1;
            cinemaniaPreset.hdsLevelNumber = 35;
            cinemaniaPreset.hdsXOverFreq = 150;
            cinemaniaPreset.blasterXFactor = 0;
            cinemaniaPreset.hdsUserEqEnabled = 1;
            cinemaniaPreset.hdsUserEqBandGain = 0;
            cinemaniaPreset.eqBandGains = DeviceControl.defaultEqBandGains;
            cinemaniaPreset.eqGains = new float[]
            { 2.0f, 4.0f, 4.0f, 0.0f, 2.0f, 2.0f, 0.0f, 0.0f, 1.0f, 0.0f };
            cinemaniaPreset.eqName = "Cinemania";
            cinemaniaPreset.bassPercent = (cinemaniaPreset.eqGains[1] / 9) * 100;
            cinemaniaPreset.treblePercent = (cinemaniaPreset.eqGains[8] / 9) * 100;
            cinemaniaPreset.bassGain = cinemaniaPreset.eqGains[1];
            cinemaniaPreset.trebleGain = cinemaniaPreset.eqGains[8];
        }

        synchronized (customPresets)
        {
            customPresets.clear();
            // The bound 0 + 1 lets the body run once, so after this block the list holds exactly
            // one preset named custom.
            for (int i = 0; i < 0 + 1; i++)
            {
                EffectPreset e = new EffectPreset();
                e.name = "custom";
                e.surroundEnabled = true;
                e.surroundLevel = 0.33f;
                e.surroundIndex = 1.0f;
                e.crystalizerEnabled = true;
                e.crystalizerLevel = .8f;
                e.dialogPlusEnabled = false;
                e.dialogPlusLevel = 0.0f;
                e.hdsXBassEnabled = true;
                e.hdsXBass = 1;
                e.hdsLevelNumber = 20;
                e.hdsXOverFreq = 150;
                e.blasterXFactor = 0;
                e.hdsUserEqEnabled = 1;
                e.hdsUserEqBandGain = 0;
                e.eqBandGains = DeviceControl.defaultEqBandGains;
                e.eqGains = new float[]
                { 2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f };
                e.eqName = "CustomEQ";
                e.bassPercent = (e.eqGains[1] / 9) * 100;
                e.treblePercent = (e.eqGains[8] / 9) * 100;
                e.bassGain = e.eqGains[1];
                e.trebleGain = e.eqGains[8];
                customPresets.add(e);
            }
        }

        // Stored custom preset slot 0 feeds activePreset, while customPresets keeps the default
        // entry built above whatever is stored.
        EffectPreset restored = AppPreferences.loadCustomPreset(context, 0);
        if (restored != null)
        {
            synchronized (activePreset)
            {
                activePreset.name = restored.name;
                activePreset.surroundEnabled = restored.surroundEnabled;
                activePreset.surroundLevel = restored.surroundLevel;
                activePreset.surroundIndex = restored.surroundIndex;
                activePreset.crystalizerEnabled = restored.crystalizerEnabled;
                activePreset.crystalizerLevel = restored.crystalizerLevel;
                activePreset.dialogPlusEnabled = restored.dialogPlusEnabled;
                activePreset.dialogPlusLevel = restored.dialogPlusLevel;
                activePreset.hdsXBassEnabled = restored.hdsXBassEnabled;
                activePreset.hdsXBass = restored.hdsXBass;
                activePreset.hdsLevelNumber = restored.hdsLevelNumber;
                activePreset.hdsXOverFreq = restored.hdsXOverFreq;
                activePreset.blasterXFactor = restored.blasterXFactor;
                activePreset.hdsUserEqEnabled = restored.hdsUserEqEnabled;
                activePreset.hdsUserEqBandGain = restored.hdsUserEqBandGain;
                // The two arrays are cloned, so later writes to activePreset's gains do not reach
                // the loaded object. The other fields are primitives or strings copied by
                // assignment.
                activePreset.eqBandGains = restored.eqBandGains.clone();
                activePreset.eqGains = restored.eqGains.clone();
                activePreset.eqName = restored.eqName;
                activePreset.bassPercent = restored.bassPercent;
                activePreset.treblePercent = restored.treblePercent;
                activePreset.bassGain = restored.bassGain;
                activePreset.trebleGain = restored.trebleGain;

                // A bassGain of 0 with a nonzero bassPercent counts as unset, so it is rebuilt by
                // inverting bassPercent = band / 9 * 100. For example, bassPercent 33.3 becomes 33.3 * 9 /
                // 100 ≈ 3.0.
                if ((activePreset.bassGain == 0)
                        && (activePreset.bassPercent != 0))
                {
                    activePreset.bassGain = (activePreset.bassPercent * 9) / 100;
                }
                // The treble fallback mirrors the bass one: treblePercent 50 with trebleGain 0
                // becomes 50 * 9 / 100 = 4.5.
                if ((activePreset.trebleGain == 0)
                        && (activePreset.treblePercent != 0))
                {
                    activePreset.trebleGain = (activePreset.treblePercent * 9) / 100;
                }
            }

        }

        // Slots 0 and 1 are restored with the same field copy and the same bass and treble
        // fallback as the active preset.
        restored = AppPreferences.loadMyButtonPreset(context, 0);
        // When nothing is stored for slot 0, the null result skips the copy and leaves
        // slotZeroPreset as it was.
        if (restored != null)
        {
            synchronized (slotZeroPreset)
            {
                slotZeroPreset.name = restored.name;
                slotZeroPreset.surroundEnabled = restored.surroundEnabled;
                slotZeroPreset.surroundLevel = restored.surroundLevel;
                slotZeroPreset.surroundIndex = restored.surroundIndex;
                slotZeroPreset.crystalizerEnabled = restored.crystalizerEnabled;
                slotZeroPreset.crystalizerLevel = restored.crystalizerLevel;
                slotZeroPreset.dialogPlusEnabled = restored.dialogPlusEnabled;
                slotZeroPreset.dialogPlusLevel = restored.dialogPlusLevel;
                slotZeroPreset.hdsXBassEnabled = restored.hdsXBassEnabled;
                slotZeroPreset.hdsXBass = restored.hdsXBass;
                slotZeroPreset.hdsLevelNumber = restored.hdsLevelNumber;
                slotZeroPreset.hdsXOverFreq = restored.hdsXOverFreq;
                slotZeroPreset.blasterXFactor = restored.blasterXFactor;
                slotZeroPreset.hdsUserEqEnabled = restored.hdsUserEqEnabled;
                slotZeroPreset.hdsUserEqBandGain = restored.hdsUserEqBandGain;
                slotZeroPreset.eqBandGains = restored.eqBandGains.clone();
                slotZeroPreset.eqGains = restored.eqGains.clone();
                slotZeroPreset.eqName = restored.eqName;
                slotZeroPreset.bassPercent = restored.bassPercent;
                slotZeroPreset.treblePercent = restored.treblePercent;
                slotZeroPreset.bassGain = restored.bassGain;
                slotZeroPreset.trebleGain = restored.trebleGain;

                if ((slotZeroPreset.bassGain == 0)
                        && (slotZeroPreset.bassPercent != 0))
                {
                    slotZeroPreset.bassGain = (slotZeroPreset.bassPercent * 9) / 100;
                }
                if ((slotZeroPreset.trebleGain == 0)
                        && (slotZeroPreset.treblePercent != 0))
                {
                    slotZeroPreset.trebleGain = (slotZeroPreset.treblePercent * 9) / 100;
                }
            }
        }

        // Slot 1 follows the same rules, and a null result leaves slotOnePreset unchanged.
        restored = AppPreferences.loadMyButtonPreset(context, 1);
        if (restored != null)
        {
            synchronized (slotOnePreset)
            {
                slotOnePreset.name = restored.name;
                slotOnePreset.surroundEnabled = restored.surroundEnabled;
                slotOnePreset.surroundLevel = restored.surroundLevel;
                slotOnePreset.surroundIndex = restored.surroundIndex;
                slotOnePreset.crystalizerEnabled = restored.crystalizerEnabled;
                slotOnePreset.crystalizerLevel = restored.crystalizerLevel;
                slotOnePreset.dialogPlusEnabled = restored.dialogPlusEnabled;
                slotOnePreset.dialogPlusLevel = restored.dialogPlusLevel;
                slotOnePreset.hdsXBassEnabled = restored.hdsXBassEnabled;
                slotOnePreset.hdsXBass = restored.hdsXBass;
                slotOnePreset.hdsLevelNumber = restored.hdsLevelNumber;
                slotOnePreset.hdsXOverFreq = restored.hdsXOverFreq;
                slotOnePreset.blasterXFactor = restored.blasterXFactor;
                slotOnePreset.hdsUserEqEnabled = restored.hdsUserEqEnabled;
                slotOnePreset.hdsUserEqBandGain = restored.hdsUserEqBandGain;
                slotOnePreset.eqBandGains = restored.eqBandGains.clone();
                slotOnePreset.eqGains = restored.eqGains.clone();
                slotOnePreset.eqName = restored.eqName;
                slotOnePreset.bassPercent = restored.bassPercent;
                slotOnePreset.treblePercent = restored.treblePercent;
                slotOnePreset.bassGain = restored.bassGain;
                slotOnePreset.trebleGain = restored.trebleGain;

                if ((slotOnePreset.bassGain == 0)
                        && (slotOnePreset.bassPercent != 0))
                {
                    slotOnePreset.bassGain = (slotOnePreset.bassPercent * 9) / 100;
                }
                if ((slotOnePreset.trebleGain == 0)
                        && (slotOnePreset.treblePercent != 0))
                {
                    slotOnePreset.trebleGain = (slotOnePreset.treblePercent * 9) / 100;
                }
            }
        }
    }

    /**
     * The method locks the EffectsManager class, so calls from several threads run one after
     * another. initPresets takes the individual preset locks, not this one.
     */
    public static synchronized void setEffect(Context context, EffectPreset preset)
    {
        // override if speaker sound mode effects is OFF
        if (!DeviceControl.speakerSoundModeEffectsOn)
        {
            // Swapping the argument here means the remote path and the local path below both send
            // offPreset's values.
            preset = offPreset;
            SbxLog.logDebug("SbxConsole.SbxEffectsManager",
                    "[setEffect] SpeakerSoundModeEffects OFF.");
        }

        // make sure the XFi audio effect has control and is enabled
        if (DeviceControl.xfiAudioAvailable)
        {
            // Any failure while checking or enabling the effect is only printed; the method still
            // goes on to route the preset.
            try
            {
                // After control is lost, the old instance is released and replaced by new
                // XFiAudio(0). The two checks that follow then enable the replacement and its HDS
                // part.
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

        // Only one branch runs. State 2 posts to SbxBluetoothManager, and state 99 with a positive
        // device id only logs and applies nothing. Every other state writes to the local effect,
        // which also requires xfiAudioAvailable.
        if (ConsoleState.connectionState == 2)
        {
            // use bluetooth to set audio effects
            ArrayList<Object> l = new ArrayList<Object>();

            // The payload list holds the preset first and the parsed smart volume mode second, and
            // it is posted with message code 10.
            l.add(preset);
            l.add(SmartVolumeCards
                    .parseMode(SmartVolumeCards.getSelected(context)));

            SbxBluetoothManager.postObjectMessage(10, l);
        }
        else if (ConsoleState.connectionState == 99
                && SbxBluetoothManager.getDeviceId() > 0)
        {
            SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] SoundBlasterAxx bluetooth speaker in use.");
        }
        else
        {
            // use XFiAudio to set audio effects locally
            if (DeviceControl.xfiAudioAvailable)
            {
                // Each effect group has its own try, so a group that throws is printed and the
                // groups after it are still applied.
                try
                {
                    DeviceControl.xfiAudio
                            .setExpandSEEnabled(preset.surroundEnabled);
                    if (preset.surroundEnabled)
                    {
                        // The level is divided by 1.66, scaled by 1000 and truncated, so 0.33
                        // gives 198 and 0.66 gives 397. With surround off, only the switch is
                        // sent.
                        DeviceControl.xfiAudio.setExpandSELevel((int) ((preset.surroundLevel / 1.66f) * 1000));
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
                        // Levels are sent in thousandths and truncated: 0.65 becomes 650, 0.4
                        // becomes 400 and 0.8 becomes 800.
                        DeviceControl.xfiAudio
                                .setCrystalizerLevel((int) (preset.crystalizerLevel * 1000));
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    // DynamX is turned on for every preset, offPreset included; only its dialog
                    // part follows dialogPlusEnabled.
                    DeviceControl.xfiAudio.setDynamXEnabled(true);
                    DeviceControl.xfiAudio.setDynamXDAEnabled(preset.dialogPlusEnabled);
                    if (preset.dialogPlusEnabled)
                    {
                        DeviceControl.xfiAudio
                                .setDynamXDAStrength((int) (preset.dialogPlusLevel * 1000));
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    // hdsLevelNumber is sent times 10, so 30 gives 300 and 50 gives 500. The XBass
                    // switch follows hdsXBass > 0, and both crossover calls get the same
                    // hdsXOverFreq, which is 150 in every preset built above.
                    DeviceControl.xfiAudio
                            .setHDSLevel(preset.hdsLevelNumber * 10);
                    DeviceControl.xfiAudio.setHDSXBassEnabled(preset.hdsXBass > 0);
                    DeviceControl.xfiAudio
                            .setHDSInternalXOverFrequency(preset.hdsXOverFreq);
                    DeviceControl.xfiAudio
                            .setHDSExternalXOverFrequency(preset.hdsXOverFreq);
                    DeviceControl.xfiAudio
                            .setHDSUserEQEnabled(preset.hdsUserEqEnabled > 0);
                    // For offPreset this block is skipped, so only the switch above changes and no
                    // bands are sent.
                    if (preset.hdsUserEqEnabled > 0)
                    {
                        int[] bandIds;
                        float[] bandLevels;
                        // At most 10 bands are sent. A longer eqGains is cut to its first 10,
                        // and a shorter one sends all its bands with ids 0..n-1. If eqGains is
                        // empty, bandIds[0] below throws after the band count was set to 0, and
                        // the catch below absorbs it.
                        if (preset.eqGains.length >= 10)
                        {
                            bandIds = new int[]
                            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
                            bandLevels = new float[bandIds.length];
                            for (int i = 0; i < bandLevels.length; i++)
                            {
                                bandLevels[i] = preset.eqGains[i];
                            }
                        }
                        else
                        {
                            bandIds = new int[preset.eqGains.length];
                            bandLevels = new float[bandIds.length];
                            for (int i = 0; i < bandLevels.length; i++)
                            {
                                bandIds[i] = i;
                                bandLevels[i] = preset.eqGains[i];
                            }
                        }

                        // The count sent equals the number of gains copied, which is 10 for each
                        // preset built in initPresets.
                        DeviceControl.xfiAudio
                                .setHDSUserEQNumberOfBands(bandLevels.length);

                        // Frequencies come from EqualizerCurve.defaultFrequencies truncated to
                        // int. This array's length follows that table, not the band count sent
                        // above.
                        int[] frequencies = new int[EqualizerCurve.defaultFrequencies.length];
                        for (int i = 0; i < EqualizerCurve.defaultFrequencies.length; i++)
                        {
                            frequencies[i] = (int) EqualizerCurve.defaultFrequencies[i];
                        }

                        // Frequencies and levels are both written starting at bandIds[0], which is
                        // 0 whenever eqGains has entries.
                        DeviceControl.xfiAudio.setHDSUserEQCentreFrequencies(
                                bandIds[0], frequencies);

                        int[] levels = new int[bandLevels.length];
                        for (int i = 0; i < bandLevels.length; i++)
                        {
                            // Gains go out in hundredths, truncated toward zero: 4.5 becomes 450,
                            // -0.417 becomes -41 and -2.5 becomes -250.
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
