package com.fennolor.apps.sbxconsole;

import android.content.Context;

import com.ralnemex.media.audiofx.XFiAudio;

/**
 * Holds the shared megaphone off and on presets, which resetMegaphone fills and applyMegaphone
 * sends.
 */
public class MegaphoneEffects
{
	public static MegaphoneSettings megaphoneOff = new MegaphoneSettings();
	public static MegaphoneSettings megaphoneOn = new MegaphoneSettings();

	/**
	 * Both presets use mode 0 and differ only in enabled.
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
	 * Gated by the same crystalVoiceEnabled flag as the voice effects, with the same XFiAudio
	 * recovery. Only mode is posted, as priority message 46 with a second argument of 0, and only
	 * in deviceMode 2.
	 */
	public static synchronized void applyMegaphone(Context activeContext, MegaphoneSettings settings)
    {
		if(ActivityMonitor.crystalVoiceEnabled == false)
		{
			SbxLog.logDebug("SbxConsole.SbxEffectsManager", "[setEffect] MegaphoneVoiceFxEffects OFF.");
			settings = MegaphoneEffects.megaphoneOff;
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
        	SbxBluetoothManager.postPriorityMessageWithArgs(46, settings.mode, 0);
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
