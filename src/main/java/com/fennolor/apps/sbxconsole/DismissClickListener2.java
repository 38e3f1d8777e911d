/*
 * Dialog button listener holding a MainFragment reference; its onClick is empty, so the button
 * only closes the dialog.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {
        final MainFragment owner;

        DismissClickListener2(MainFragment owner) {
            this.owner = owner;
        }

        public void onClick(DialogInterface dialog, int which) {

        }
    }
