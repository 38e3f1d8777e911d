package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

/**
 * Holds the shared voice FX off and on presets, which resetVoiceFx fills and applyVoiceFx sends.
 */
public class VoiceFxEffects
{
	public static VoiceFxSettings voiceFxOff = new VoiceFxSettings();
	public static VoiceFxSettings voiceFxOn = new VoiceFxSettings();

	/**
	 * Both presets use mode 0 and differ only in enabled.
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
	 * Only settings.mode reaches the device, as priority message 43 with a second argument of 0.
	 * When CrystalVoice is off, the mode is taken from the off preset instead.
	 */
	public static synchronized void applyVoiceFx(Context activeContext, VoiceFxSettings settings)
    {
		if(ActivityMonitor.crystalVoiceEnabled == false)
		{
			SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] CrystalVoiceVoiceFxEffects OFF.");
			settings = VoiceFxEffects.voiceFxOff;
		}
		
		if(ActivityMonitor.useXFiAudio == true)
		{
			try
			{
				if(ActivityMonitor.xfiAudio.hasControl() == false)
				{
					ActivityMonitor.xfiAudio.release();
					ActivityMonitor.xfiAudio = new XFiAudio(0);
					SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] ctrl lost. re-instantiating...");
				}
				
				if(ActivityMonitor.xfiAudio.getEnabled() == false)
				{
					ActivityMonitor.xfiAudio.setEnabled(true);
				}

				if(ActivityMonitor.xfiAudio.getHDSEnabled() == false)
				{
					ActivityMonitor.xfiAudio.setHDSEnabled(true);
				}
			}
			catch(Throwable t)
	        {
	        	t.printStackTrace();
	        }
		}
		
        if(ConsoleState.deviceMode == 2)
        {
        	SbxBluetoothManager.postPriorityMessageWithArgs(43, settings.mode, 0);
        }
        else if (ConsoleState.deviceMode == 99 && SbxBluetoothManager.getDeviceId() > 0)
        {
       	 	SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] SoundBlasterAxx bluetooth speaker in use.");
        }
        else
        {
            if(ActivityMonitor.useXFiAudio == true)
            {
            }
        }
	}
}
