/*
 * Posted runnable that calls invalidateOptionsMenu on the walkthrough activity held by the
 * callbacks.
 */
package com.fennolor.apps.sbxconsole;

class InvalidateMenuTask implements Runnable {
	final WalkthroughCallbacks owner;
	
	InvalidateMenuTask(WalkthroughCallbacks owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.activity.invalidateOptionsMenu();
	}
	
}
