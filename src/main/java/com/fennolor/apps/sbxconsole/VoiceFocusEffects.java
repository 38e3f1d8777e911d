/*
 * Holds two shared voice-focus presets and applies one of them. resetVoiceFocus gives both presets
 * gain 6, threshold 30 and both extra flags true, so they differ only in enabled; these values
 * equal the VoiceFocusSettings defaults. applyVoiceFocus falls back to the off preset when
 * DeviceControl.crystalVoiceEnabled is false. It then keeps the shared XFiAudio effect held,
 * enabled and HDS-on, and in connection state 2 posts the settings object with message 12.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

public class VoiceFocusEffects
{
	public static VoiceFocusSettings voiceFocusOff = new VoiceFocusSettings();
	public static VoiceFocusSettings voiceFocusOn = new VoiceFocusSettings();

	/**
	 * The context is not used. A reset restores the values even if callers have edited these
	 * shared objects.
	 */
	public static void resetVoiceFocus(Context activeContext)
    {
		synchronized(VoiceFocusEffects.voiceFocusOff)
		{
			VoiceFocusEffects.voiceFocusOff.enabled = false;

			VoiceFocusEffects.voiceFocusOff.gain = 6;

			VoiceFocusEffects.voiceFocusOff.threshold = 30;

			VoiceFocusEffects.voiceFocusOff.autoEnabled = true;

			VoiceFocusEffects.voiceFocusOff.focusEnabled = true;
		}
		
		synchronized(VoiceFocusEffects.voiceFocusOn)
		{
			VoiceFocusEffects.voiceFocusOn.enabled = true;

			VoiceFocusEffects.voiceFocusOn.gain = 6;

			VoiceFocusEffects.voiceFocusOn.threshold = 30;

			VoiceFocusEffects.voiceFocusOn.autoEnabled = true;

			VoiceFocusEffects.voiceFocusOn.focusEnabled = true;
		}
    }
    
	/**
	 * Static synchronized on this class only, so it can run alongside the other effect applies,
	 * which also touch DeviceControl.xfiAudio.
	 */
	public static synchronized void applyVoiceFocus(Context activeContext, VoiceFocusSettings settings)
    {
		if(DeviceControl.crystalVoiceEnabled == false)
		{
			SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] CrystalVoiceVoiceFocusEffects OFF.");
			settings = VoiceFocusEffects.voiceFocusOff;
		}
		
		if(DeviceControl.xfiAudioAvailable == true)
		{
			try
			{
				// When control was lost, the old instance is released and a fresh one is stored
				// before the enabled and HDS checks run on it.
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
	        	// Catching Throwable keeps any effect failure from blocking the send below.
	        	t.printStackTrace();
	        }
		}
		
        // Only state 2 sends anything. State 99 with a positive device id only logs, and other
        // states take no action.
        if(ConsoleState.connectionState == 2)
        {
        	SbxBluetoothManager.postObjectMessage(12, settings);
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
