/*
 * Base for the add-on worker threads: start() marks the thread running and stamps its start time
 * with uptime millis before run begins, and subclasses poll stopRequested to end early.
 */
package com.fennolor.apps.sbxconsole;

import android.os.SystemClock;

public class AddOnsThread extends Thread {
	public boolean running = false;
	public boolean stopRequested = false;
	public boolean failed = false;
	protected long startTime = 0;
	protected int pollInterval = 500;
	
	@Override
	public void start() {
		running = true;
		startTime = SystemClock.uptimeMillis();
		
		super.start();
	}
}
