/*
 * Click listener whose onClick does nothing. Setting it makes a view clickable, so clicks are
 * consumed without any effect.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class NoOpClickListener3 implements View.OnClickListener {

    final ConsoleService service;

    NoOpClickListener3(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
    }
}
