/*
 * A thread with public running, cancel and failure flags; start sets running before the new thread
 * begins.
 */
package com.fennolor.apps.sbxconsole;

public class TrackedThread extends Thread
{
    public boolean running = false;
    public boolean cancelRequested = false;
    public boolean failed = false;

    @Override
    public void start()
    {
        running = true;
        super.start();
    }
}
