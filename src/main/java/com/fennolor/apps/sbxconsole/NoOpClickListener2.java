/*
 * Click handler with an empty body.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class NoOpClickListener2 implements View.OnClickListener {
    final ConsoleActivity activity;

    NoOpClickListener2(ConsoleActivity activity) {
        this.activity = activity;
    }

    /**
     * Installed with setOnClickListener, it marks the view clickable, so taps are taken and do
     * nothing.
     */
    public void onClick(View view) {
        // NOP
    }
}
