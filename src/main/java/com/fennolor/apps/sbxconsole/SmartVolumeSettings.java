/*
 * Smart-volume preset: enabled flag, integer level defaulting to 50, two more flags.
 */
package com.fennolor.apps.sbxconsole;

public class SmartVolumeSettings
{
	public boolean enabled = false;

	public int level = 50;

	public boolean smoothEnabled = true;

	public boolean hdsEnabled = true;
	
	public SmartVolumeSettings()
	{
	}
}
