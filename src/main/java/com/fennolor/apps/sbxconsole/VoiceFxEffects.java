/*
 * Holds two shared voice FX presets, off and on, both with mode 0 after resetVoiceFx, and applies
 * one of them. applyVoiceFx follows the same steps as the megaphone apply. It uses the off preset
 * when DeviceControl.crystalVoiceEnabled is false, then restores control of the shared XFiAudio
 * effect and turns it and HDS on. In connection state 2 it posts message 43 with the mode as first
 * argument.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

public class VoiceFxEffects
{
	public static VoiceFxSettings voiceFxOff = new VoiceFxSettings();
	public static VoiceFxSettings voiceFxOn = new VoiceFxSettings();

	/**
	 * The context is not used. Only enabled differs between the two presets.
	 */
	public static void resetVoiceFx(Context activeContext)
    {
		synchronized(VoiceFxEffects.voiceFxOff)
		{
			VoiceFxEffects.voiceFxOff.enabled = false;

			VoiceFxEffects.voiceFxOff.mode = 0;
		}
		
		synchronized(VoiceFxEffects.voiceFxOn)
		{
			VoiceFxEffects.voiceFxOn.enabled = true;

			VoiceFxEffects.voiceFxOn.mode = 0;
		}
    }
    
	/**
	 * Static synchronized on this class, so it does not serialize with the other effect applies
	 * that share DeviceControl.xfiAudio.
	 */
	public static synchronized void applyVoiceFx(Context activeContext, VoiceFxSettings settings)
    {
		if(DeviceControl.crystalVoiceEnabled == false)
		{
			SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] CrystalVoiceVoiceFxEffects OFF.");
			settings = VoiceFxEffects.voiceFxOff;
		}
		
		if(DeviceControl.xfiAudioAvailable == true)
		{
			try
			{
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
	        	// Failures are only printed, so the send below still runs.
	        	t.printStackTrace();
	        }
		}
		
        // Only state 2 sends the mode. State 99 with a positive device id only logs, and other
        // states do nothing.
        if(ConsoleState.connectionState == 2)
        {
        	SbxBluetoothManager.postPriorityMessageWithArgs(43, settings.mode, 0);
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
