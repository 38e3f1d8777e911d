/*
 * Callback reporting a new value for one dial indicator and whether the user changed it.
 */
package com.fennolor.apps.sbxconsole;

public interface DialChangeListener {
	public void onDialChanged(int indicatorId, int value, boolean fromUser);
}
