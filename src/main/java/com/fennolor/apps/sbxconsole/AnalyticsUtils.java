/*
 * Sends analytics events through SbxApplication.trackEvent as category, action, label and numeric
 * value. Most methods pass their argument straight through as the label. The int-coded methods
 * pick a fixed label per code and send nothing for codes they don't list. trackAppLaunch keeps a
 * timestamp in AppPreferences across launches: it reads the previous one, reports the whole days
 * elapsed, then stores the current time. The preset methods turn the selected Personal Sound
 * preset's equalizer, surround and DialogPlus levels into display names through index lookups.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

public class AnalyticsUtils {

	public static void trackAppLaunch(SbxApplication app, String launchType) {
		Context context = app.getApplicationContext();
		
		// Wall-clock milliseconds; stored back as a decimal string so the next launch can parse
		// it.
		long currentTime = System.currentTimeMillis();
		String lastUsedTime = AppPreferences.getLastUsedTimestamp(context);
		long lastUsed = 0L;

		lastUsed = Long.parseLong(lastUsedTime);
		
		// A stored value of zero or less makes the elapsed time zero instead of counting from the
		// epoch.
		if(lastUsed <= 0L)
		{
			lastUsed = currentTime;
		}

		long duration = currentTime - lastUsed;
		// Integer division truncates to whole days, so 36 hours (129,600,000 ms / 86,400,000)
		// reports 1. The divisor 86,400,000 fits in an int, so it doesn't overflow.
		long daysSinceLastUse = duration / (1000 * 60 * 60 * 24);
		

		SbxLog.logDebug("SbxConsole.AnalyticsUtils", "[sendAppUsage] last used days - " +daysSinceLastUse);
		
		app.trackEvent("Usage", "Application Launch", launchType, daysSinceLastUse);
		
		// Saved only after the event is sent, so this launch's event still measures from the
		// previous launch.
		AppPreferences.saveLastUsedTimestamp(context,String.valueOf(currentTime));
	}
	
	public static void trackSoundExperience(SbxApplication app, String soundExperience) {
		// The selection event always goes out first; the Personal Sound breakdown follows only for
		// that experience.
		app.trackEvent("Preset Selection", "Sound Experience", soundExperience, 0);
		
		// The comparison ignores case and skips a null selection.
		if(soundExperience != null && soundExperience.equalsIgnoreCase("Personal Sound")) {
			Context context = app.getApplicationContext();
			
			// The breakdown reads the stored preset behind the currently selected name, not the
			// soundExperience argument.
			EffectPreset effectPreset = PresetCatalog.getEffectByName(PresetCatalog.getSelectedPresetName(context));
			
			int equalizerValue = 0;
			String equalizer = "Custom";
			// The index returned by findIndex picks the label from displayNames, replacing the
			// "Custom" initial value.
			equalizerValue = EqualizerPresets.findIndex(context, effectPreset.eqName);
			equalizer = EqualizerPresets.displayNames.get(equalizerValue);
			app.trackEvent("Personal Sound", "Equalizer", equalizer, 0);
			
			int surroundValue = 0;
			String surround = "Custom";
			surroundValue = SurroundModes.findIndexByLevel(context, effectPreset.surroundLevel);
			surround = SurroundModes.displayNames.get(surroundValue);
			app.trackEvent("Personal Sound", "Surround", surround, 0);
			
			int dialogPlusValue = 0;
			String dialogPlus = "Custom";
			dialogPlusValue = DialogPlusModes.findModeIndex(context, effectPreset.dialogPlusLevel);
			dialogPlus = DialogPlusModes.modeDisplayNames.get(dialogPlusValue);
			app.trackEvent("Personal Sound", "DialogPlus", dialogPlus, 0);
		}
	}
	
	public static void trackRoar(SbxApplication app, String roar) {
		app.trackEvent("Preset Selection", "Roar", roar, 0);
	}
	
	public static void trackVoiceFocus(SbxApplication app, String voiceFocus) {
		app.trackEvent("Preset Selection", "Voice Focus", voiceFocus, 0);
	}
	
	public static void trackSmartVolume(SbxApplication app, String smartVolume) {
		app.trackEvent("Preset Selection", "Smart Volume", smartVolume, 0);
	}
	
	public static void trackMicBeam(SbxApplication app, String micBeam) {
		app.trackEvent("Preset Selection", "Mic Beam", micBeam, 0);
	}
	
	public static void trackVoiceMorph(SbxApplication app, String voiceMorph) {
		app.trackEvent("Preset Selection", "Voice Morph", voiceMorph, 0);
	}
	
	public static void trackMegaphoneMorph(SbxApplication app, String megaphoneMorph) {
		app.trackEvent("Preset Selection", "Megaphone Morph", megaphoneMorph, 0);
	}
	
	/**
	 * Only codes 1 to 3 send an event.
	 */
	public static void trackEqualizerUsage(SbxApplication app, int eqUsageValue) {
		if (eqUsageValue == 1)
			app.trackEvent("Usage", "Equalizer", "Bass/Treble Slider Only", 0);
		else if (eqUsageValue == 2)
			app.trackEvent("Usage", "Equalizer", "Graphic Equalizer Only", 0);
		else if (eqUsageValue == 3)
			app.trackEvent("Usage", "Equalizer", "Both", 0);
	}
	
	/**
	 * Reports every current selection in one pass with value 1, where the single-selection methods
	 * send 0.
	 */
	public static void trackPresets(SbxApplication app) {
		Context context = app.getApplicationContext();
		
		String selectedSoundExperience = "Custom";
		int soundExperienceValue = 0;
		soundExperienceValue = PresetCatalog.findPresetIndex(context, 0);
		selectedSoundExperience = PresetCatalog.displayNameList.get(soundExperienceValue);
		// The label comes from displayNameList at the index findPresetIndex returns.
		app.trackEvent("Preset Selection", "Sound Experience", selectedSoundExperience, 1);
		
		// Same three-part breakdown as trackSoundExperience, but sent with value 1.
		if (selectedSoundExperience!= null && selectedSoundExperience.equalsIgnoreCase("Personal Sound")) {
			EffectPreset effectPreset = PresetCatalog.getEffectByName(PresetCatalog.getSelectedPresetName(context));
			int equalizerValue = 0;
			String equalizer = "Custom";
			equalizerValue = EqualizerPresets.findIndex(context, effectPreset.eqName);
			equalizer = EqualizerPresets.displayNames.get(equalizerValue);
			app.trackEvent("Personal Sound", "Equalizer", equalizer, 1);
			
			int surroundValue = 0;
			String surround = "Custom";
			surroundValue = SurroundModes.findIndexByLevel(context, effectPreset.surroundLevel);
			surround = SurroundModes.displayNames.get(surroundValue);
			app.trackEvent("Personal Sound", "Surround", surround, 1);
			
			int dialogPlusValue = 0;
			String dialogPlus = "Custom";
			dialogPlusValue = DialogPlusModes.findModeIndex(context, effectPreset.dialogPlusLevel);
			dialogPlus = DialogPlusModes.modeDisplayNames.get(dialogPlusValue);
			app.trackEvent("Personal Sound", "DialogPlus", dialogPlus, 1);
		}		
		
		//Roar
		String selectedRoar = "";
		int roarValue = 0;
		// Each card family below follows the same pattern: look up an index, take the label at
		// that index, send it.
		roarValue = RoarCards.findIndex(context, 0);
		selectedRoar = RoarCards.labels.get(roarValue);
		app.trackEvent("Preset Selection", "Roar", selectedRoar, 1);		
		
		// Smart Volume
		String selectedSmartVolume = "";
		int smartVolumeValue = 0;
		smartVolumeValue = SmartVolumeCards.findIndex(context, 0);
		selectedSmartVolume = SmartVolumeCards.labels.get(smartVolumeValue);
		app.trackEvent("Preset Selection", "Smart Volume", selectedSmartVolume, 1);
		
		// Mic Beam
		String selectedMicBeam = "";
		int micBeamValue = 0;
		// The "Mic Beam" action is filled from OmniFocusCards state.
		micBeamValue = OmniFocusCards.findStateIndex(context, 0);
		selectedMicBeam = OmniFocusCards.labels.get(micBeamValue);
		app.trackEvent("Preset Selection", "Mic Beam", selectedMicBeam, 1);
		
		//Voice Morph
		String selectedVoiceMorph = "";
		int voiceMorphValue = 0;
		// The "Voice Morph" action is filled from VoiceFxCards.
		voiceMorphValue = VoiceFxCards.findEffectIndex(context, 0);
		selectedVoiceMorph = VoiceFxCards.labels.get(voiceMorphValue);
		app.trackEvent("Preset Selection", "Voice Morph", selectedVoiceMorph, 1);
	}
	
	public static void trackWalkThrough(SbxApplication app, int walkthroughsStatsID) {
		// Codes 1 to 4 each map to one walkthrough stage; other codes send nothing.
		if (walkthroughsStatsID == 1)
			app.trackEvent("Usage", "WalkThrough", "First Time launch", 0);
		else if (walkthroughsStatsID == 2)
			app.trackEvent("Usage", "WalkThrough", "User launch", 0);
		else if (walkthroughsStatsID == 3)
			app.trackEvent("Usage", "WalkThrough", "Completed", 0);
		else if (walkthroughsStatsID == 4)
			app.trackEvent("Usage", "WalkThrough", "Aborted via Back", 0);
	}
	
	public static void trackBtConnection(SbxApplication app, String BtConnectionStatus) {
		app.trackEvent("Usage", "BT Connection", BtConnectionStatus, 0);
	}
	
	public static void trackAddonCount(SbxApplication app, int addonCount) {
		// The count travels in the value field under the fixed label "Count", sharing the
		// "Install" action with trackAddonInstall.
		app.trackEvent("Addon", "Install", "Count", addonCount);
	}
	
	public static void trackAddonInstall(SbxApplication app, String addonName, int addonCount) {
		app.trackEvent("Addon", "Install", addonName, addonCount);
	}
	
	public static void trackAddonUninstall(SbxApplication app, String addonName, int addonCount) {
		app.trackEvent("Addon", "UnInstall", addonName, addonCount);
	}
	
	public static void trackFirmwareUpdate(SbxApplication app, String firmwareVersion, int firmwareVersionInt) {
		// The readable version goes in the label and its int form in the value.
		app.trackEvent("Usage", "Firmware Update",  firmwareVersion, firmwareVersionInt);
	}
	
	public static void trackUsageError(SbxApplication app, int errorDataID) {
		// Codes 1 to 3 are launch failures; other codes send nothing.
		if (errorDataID == 1)
			app.trackEvent("Usage Error", "Application Launch", "Used by another application", 0);
		else if (errorDataID == 2)
			app.trackEvent("Usage Error", "Application Launch", "No BT Connection", 0);
		else if (errorDataID == 3)
			app.trackEvent("Usage Error", "Application Launch", "Megaphone not connected", 0);
	}
	
	public static void trackAudioPrompts(SbxApplication app, int dataValue) {
		// Code 0 maps to "None"; codes outside 0 to 2 send nothing.
		if (dataValue == 0)
			app.trackEvent("Speaker Settings", "Audio Prompts", "None", 0);
		else if (dataValue == 1)
			app.trackEvent("Speaker Settings", "Audio Prompts", "Voice and Tones", 0);
		else if (dataValue == 2)
			app.trackEvent("Speaker Settings", "Audio Prompts", "Tones Only", 0);
	}
	
	public static void trackAddonCopy(SbxApplication app, String fileName, int dataValue) {
		app.trackEvent("Addon", "Copy", fileName, dataValue);
	}
	
	public static void trackAddonSettings(SbxApplication app, String fileName, int dataValue) {
		app.trackEvent("Addon", "Settings",  fileName, dataValue);
	}
	
	public static void sendSessionStart(SbxApplication app) {
		// Does nothing but forward to the application's dispatchLocalHits2.
		app.dispatchLocalHits2();
	}

	public static void trackView(SbxApplication app, String screenName) {
		app.trackScreen(screenName);
	}

	/**
	 * Ends the current screen: later hits on the app tracker carry no screen name.
	 */
	public static void stopScreen(SbxApplication app) {
		app.getTracker(TrackerKind.APP_TRACKER).setScreenName(null);
	}
}
