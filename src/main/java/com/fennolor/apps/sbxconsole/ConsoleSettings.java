/*
 * Settings record; levels is cloned from AddOnsManager.defaultLevels, so editing it leaves the
 * shared defaults unchanged.
 */
package com.fennolor.apps.sbxconsole;

public class ConsoleSettings {
	
	public int mode;
	public int index;
	public int levels[];
	public int selected;
	public boolean enabled;
	
	public ConsoleSettings() {
		mode = 0;
		index = 0;
		levels = AddOnsManager.defaultLevels.clone();
		selected = -1;
		enabled = true;
	}
	
}
