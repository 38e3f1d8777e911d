package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class RefreshHandler2
  extends Handler
{
  final MainMegaphoneFragment hostFragment;
  
  RefreshHandler2(MainMegaphoneFragment fragment)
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
      if ((this.hostFragment.listView == null) || (this.hostFragment.adapter == null)) {
        return;
      }
      this.hostFragment.adapter.notifyDataSetChanged();
      return;
    }
  }
}
