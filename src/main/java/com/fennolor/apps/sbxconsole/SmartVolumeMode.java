/*
 * Mutable holder with public fields; a new instance starts disabled with mode, strength and width
 * all zero.
 */
package com.fennolor.apps.sbxconsole;

/**
 * Plain holder for one speaker smart-volume state (SbxEffectsManager fills the four shared ones).
 */
public class SmartVolumeMode
{
	public boolean enabled = false;

	public int mode = 0;

	public float strength = 0;

	public int width = 0;

	public SmartVolumeMode()
	{
	}
}
