/*
 * Voice FX preset: enabled flag and integer mode, false and 0 by default.
 */
package com.fennolor.apps.sbxconsole;

public class VoiceFxSettings
{
	public boolean enabled = false;

	public int mode = 0;

	public VoiceFxSettings()
	{
	}
}
