/*
 * On message code 1, asks MainSpeakerFragment's adapter to redraw the speaker list. The
 * no-argument Handler constructor binds it to the Looper of the thread that creates it, so
 * messages are handled on that thread.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class MainSpeakerRefreshHandler
extends Handler
{
    final MainSpeakerFragment owner;
    
    MainSpeakerRefreshHandler(MainSpeakerFragment fragment) {
        super();
        this.owner = fragment;
    }
    
    public void handleMessage(Message message) {
        switch (message.what) {
            // Only code 1 refreshes, and only once the list and adapter exist. All other codes are
            // ignored.
            case 1:
                if ((this.owner.listView != null) && (this.owner.adapter != null)) {
                    this.owner.adapter.notifyDataSetChanged();
                }
            // Case 1 falls through to here, which only returns.
            default:
                return;
        }
    }
}
