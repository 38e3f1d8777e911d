/*
 * Callback pair for reporting status text and signalling completion through onDone.
 */
package com.fennolor.apps.sbxconsole;

public interface StatusListener {
    public void onDone();

    public void onStatus(String paramString);
}
