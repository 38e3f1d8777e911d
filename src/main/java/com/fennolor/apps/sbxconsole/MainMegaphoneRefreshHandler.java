/*
 * Lets other code refresh the megaphone fragment's list by sending message 1. The refresh runs on
 * this Handler's looper and reads the fragment's listView and adapter fields directly.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class MainMegaphoneRefreshHandler
  extends Handler
{
  final MainMegaphoneFragment hostFragment;
  
  MainMegaphoneRefreshHandler(MainMegaphoneFragment fragment)
  {
    this.hostFragment = fragment;
  }
  
  /**
   * Code 1 re-notifies the adapter; other codes are ignored, and nothing runs once the list or
   * adapter is gone.
   */
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 1: 
      // Checked on every message, because the fragment may have dropped its views after the
      // message was sent.
      if ((this.hostFragment.listView == null) || (this.hostFragment.adapter == null)) {
        return;
      }
      this.hostFragment.adapter.notifyDataSetChanged();
      return;
    }
  }
}
