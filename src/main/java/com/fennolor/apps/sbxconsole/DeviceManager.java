/*
 * Reloads every card catalog in one pass and applies the selected preset. A pendingLoad flag makes
 * the reload happen lazily, before the first commit or button sync. loadAllCards refreshes each
 * catalog in sequence and clears the flag, and commitAllEffects and syncButtonProfiles reload
 * first when the flag is set. All methods are synchronized on the class, so a reload cannot
 * interleave with a commit.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.content.Intent;

public class DeviceManager
{
	/**
	 * Starts true so the first commit or sync loads everything; setPendingLoad(true) forces
	 * another full reload.
	 */
	private static boolean pendingLoad;
	private static boolean animating;
	
	static
	{
		DeviceManager.pendingLoad = true;
		DeviceManager.animating = false;
	}
	
	public static synchronized void loadAllCards(final Context context)
	{
		SbxLog.logDebug("SbxConsole.SbxCardsManager", "[loadAllCardsInfo]");
		SpeakerCards.refresh(context);
		EffectsManager.initPresets(context);
		PresetCatalog.loadPresets(context);
		RoarCards.refresh(context);
		SmartVolumeCards.refresh(context);
		CrystalVoiceCards.loadCards(context);
		VoiceSvmCards.loadCards(context);
		OmniFocusCards2.refresh(context);
		OmniFocusCards.loadCards(context);
		VoiceFxCards.loadEffects(context);
		MegaphoneCards.refresh(context);
		MorphVoiceCards.refresh(context);
		EqualizerPresets.loadPresets(context);
		DeviceManager.pendingLoad = false;
	}
	
	public static synchronized void setPendingLoad(final boolean pendingLoad)
	{
		DeviceManager.pendingLoad = pendingLoad;
	}
	
	public static synchronized boolean isAnimating()
	{
		return DeviceManager.animating;
	}
	
	public static synchronized void commitAllEffects(final Context context)
	{
		SbxLog.logDebug("SbxConsole.SbxCardsManager", "[commitAllEffects]");
		if (DeviceManager.pendingLoad)
		{
			loadAllCards(context);
		}
		// Runs after any pending reload, so the preset catalog is filled before the selected
		// preset is applied.
		PresetCatalog.applyPreset(context, PresetCatalog.getSelectedPresetName(context));
	}
	
	public static synchronized void setAnimating(final boolean animating)
	{
		DeviceManager.animating = animating;
	}
	
	public static synchronized void syncButtonProfiles(final Context context)
	{
		SbxLog.logDebug("SbxConsole.SbxCardsManager", "[syncButtonProfiles]");
		if (DeviceManager.pendingLoad)
		{
			loadAllCards(context);
		}
	}
	
	public static synchronized void animateBottomBar(final Context context)
	{
		final Intent intent = new Intent();
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		intent.setAction("com.fennolor.apps.sbxconsole.action.ANIMATE_BOTTOMBAR");
		context.sendBroadcast(intent);
	}
}
