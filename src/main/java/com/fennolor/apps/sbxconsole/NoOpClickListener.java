/*
 * Click listener that takes clicks without acting on them; it only keeps the console reference.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {

	final ConsoleActivity console;

	NoOpClickListener(final ConsoleActivity console) {
		this.console = console;
	}

	@Override
	public void onClick(final View view) {
		// does nothing
	}

}
