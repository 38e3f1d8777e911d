/*
 * Holds two shared megaphone presets, off and on, and applies one of them to the audio path.
 * resetMegaphone writes their fields; until it runs, both carry the MegaphoneSettings defaults.
 * applyMegaphone forces the off preset when DeviceControl.crystalVoiceEnabled is false. It then
 * makes sure the shared XFiAudio effect is held, enabled and has HDS on, and only in connection
 * state 2 posts a message carrying the preset's mode.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

public class MegaphoneEffects
{
	public static MegaphoneSettings megaphoneOff = new MegaphoneSettings();
	public static MegaphoneSettings megaphoneOn = new MegaphoneSettings();

	/**
	 * The context is not used. Each preset is written under its own lock, so a reader holding that
	 * lock sees both fields change together.
	 */
	public static void resetMegaphone(Context activeContext)
    {
		synchronized(MegaphoneEffects.megaphoneOff)
		{
			MegaphoneEffects.megaphoneOff.enabled = false;
			MegaphoneEffects.megaphoneOff.mode = 0;
		}
		
		synchronized(MegaphoneEffects.megaphoneOn)
		{
			MegaphoneEffects.megaphoneOn.enabled = true;
			MegaphoneEffects.megaphoneOn.mode = 0;
		}
    }
    
	/**
	 * Static synchronized, so calls through this class run one at a time, but the other effect
	 * classes reach DeviceControl.xfiAudio under their own class locks.
	 */
	public static synchronized void applyMegaphone(Context activeContext, MegaphoneSettings settings)
    {
		if(DeviceControl.crystalVoiceEnabled == false)
		{
			SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] MegaphoneVoiceFxEffects OFF.");
			settings = MegaphoneEffects.megaphoneOff;
		}
		
		if(DeviceControl.xfiAudioAvailable == true)
		{
			try
			{
				// When control was lost, the old instance is released and a new one replaces
				// DeviceControl.xfiAudio before any setting is read.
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
	        	// Any Throwable from the effect calls is only printed, so the Bluetooth step below
	        	// still runs.
	        	t.printStackTrace();
	        }
		}
		
        // Only state 2 sends anything: message 46 with the mode as first argument and 0 as second.
        // State 99 with a positive device id only logs, and other states do nothing more.
        if(ConsoleState.connectionState == 2)
        {
        	SbxBluetoothManager.postPriorityMessageWithArgs(46, settings.mode, 0);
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
