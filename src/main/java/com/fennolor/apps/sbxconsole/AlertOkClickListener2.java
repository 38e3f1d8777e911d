/*
 * Positive-button listener for the alert built by ErrorAlertRunnable; its onClick is empty, so
 * pressing the button only triggers the dialog's own dismissal.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class AlertOkClickListener2 implements DialogInterface.OnClickListener {
    final ErrorAlertRunnable task;

    AlertOkClickListener2(ErrorAlertRunnable owner) {
        this.task = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
