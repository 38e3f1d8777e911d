/*
 * Receives a firmware check's progress values and, once per run, its cancelled and failed outcome.
 */
package com.fennolor.apps.sbxconsole;

public interface FirmwareCheckListener
{
    public void onProgress(TrackedThread thread, int pct, long bytes, int total);
    public void onCheckFinished(TrackedThread thread, boolean cancelled, boolean failed);
}
