/*
 * Voice-focus preset: enabled flag, gain 6 and threshold 30 by default, two more flags.
 */
package com.fennolor.apps.sbxconsole;

public class VoiceFocusSettings
{
	public boolean enabled = false;

	public int gain = 6;

	public int threshold = 30;

	public boolean autoEnabled = true;

	public boolean focusEnabled = true;

	public VoiceFocusSettings()
	{
	}
}
