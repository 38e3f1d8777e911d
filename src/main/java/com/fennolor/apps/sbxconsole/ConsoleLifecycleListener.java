/*
 * Reports display size, client size and a tablet flag when the dial range changes.
 */
package com.fennolor.apps.sbxconsole;

public abstract interface ConsoleLifecycleListener
{
	public abstract void onDialRangeChanged(int displayWidth, int displayHeight, int clientWidth, int clientHeight, boolean isTablet);
}
