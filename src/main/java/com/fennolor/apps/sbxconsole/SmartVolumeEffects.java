/*
 * Holds three shared smart-volume presets, off, low and high, and applies one of them to the audio
 * path. resetSmartVolume sets their levels to 0, 30 and 90; before it runs, all three carry the
 * SmartVolumeSettings defaults of level 50 and disabled. applySmartVolume substitutes the off
 * preset when DeviceControl.crystalVoiceEnabled is false. It then keeps the shared XFiAudio effect
 * held, enabled and HDS-on, and only in connection state 2 posts the whole settings object.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

public class SmartVolumeEffects
{
	public static SmartVolumeSettings smartVolumeOff = new SmartVolumeSettings();
	public static SmartVolumeSettings smartVolumeLow = new SmartVolumeSettings();
	public static SmartVolumeSettings smartVolumeHigh = new SmartVolumeSettings();

	/**
	 * The context is not used. Each preset is written under its own lock, and low and high differ
	 * only in level.
	 */
	public static void resetSmartVolume(Context activeContext)
    {
		synchronized(SmartVolumeEffects.smartVolumeOff)
		{
			SmartVolumeEffects.smartVolumeOff.enabled = false;
			SmartVolumeEffects.smartVolumeOff.level = 0;
			SmartVolumeEffects.smartVolumeOff.smoothEnabled = true;
			SmartVolumeEffects.smartVolumeOff.hdsEnabled = true;
		}
		
		synchronized(SmartVolumeEffects.smartVolumeLow)
		{
			SmartVolumeEffects.smartVolumeLow.enabled = true;
			SmartVolumeEffects.smartVolumeLow.level = 30;
			SmartVolumeEffects.smartVolumeLow.smoothEnabled = true;
			SmartVolumeEffects.smartVolumeLow.hdsEnabled = true;
		}
		
		synchronized(SmartVolumeEffects.smartVolumeHigh)
		{
			SmartVolumeEffects.smartVolumeHigh.enabled = true;
			SmartVolumeEffects.smartVolumeHigh.level = 90;
			SmartVolumeEffects.smartVolumeHigh.smoothEnabled = true;
			SmartVolumeEffects.smartVolumeHigh.hdsEnabled = true;
		}
    }
    
	/**
	 * Static synchronized on this class only. Unlike the megaphone and voice FX applies, it posts
	 * the whole settings object with message 11 instead of single int arguments.
	 */
	public static synchronized void applySmartVolume(Context activeContext, SmartVolumeSettings settings)
    {
		if(DeviceControl.crystalVoiceEnabled == false)
		{
			SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] CrystalVoiceSmartVolumeEffects OFF.");
			settings = SmartVolumeEffects.smartVolumeOff;
		}
		
		if(DeviceControl.xfiAudioAvailable == true)
		{
			try
			{
				// Re-creates the effect when control was lost. The new instance replaces
				// DeviceControl.xfiAudio for every other code path that reads that field.
				if(DeviceControl.xfiAudio.hasControl() == false)
				{
					DeviceControl.xfiAudio.release();
					DeviceControl.xfiAudio = new XFiAudio(0);
					SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] ctrl lost. re-instantiating...");
				}
				
				if(DeviceControl.xfiAudio.getEnabled() == false)
				{
					DeviceControl.xfiAudio.setEnabled(true);
				}

				if(DeviceControl.xfiAudio.getHDSEnabled() == false)
				{
					DeviceControl.xfiAudio.setHDSEnabled(true);
				}
			}
			catch(Throwable t)
	        {
	        	// Failures while checking the effect are only printed, so the send below still
	        	// runs.
	        	t.printStackTrace();
	        }
		}
		
        // Only state 2 sends anything. State 99 with a positive device id only logs, and all other
        // states fall through with no action.
        if(ConsoleState.connectionState == 2)
        {
        	SbxBluetoothManager.postObjectMessage(11, settings);
        }
        else if (ConsoleState.connectionState == 99 && SbxBluetoothManager.getDeviceId() > 0)
        {
       	 	SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] SoundBlasterAxx bluetooth speaker in use.");
        }
        else
        {
            if(DeviceControl.xfiAudioAvailable == true)
            {
            }
        }
	}
}
