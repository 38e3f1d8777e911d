/*
 * Drives the smart volume fragment's periodic refresh: each MSG_REFRESH reapplies the stored
 * selection and, through owner.handler rather than this instance, re-posts itself while
 * isRefreshing is true; with owner.handler null the refresh runs once and stops.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class SelectionSpeakerSmartVolumeRefreshHandler extends Handler {
  private static final String TAG = "SbxConsole.SelectionSpeakerSmartVolumeFragment";
  /**
   * Lies below MSG_LAST, so onStop and onDestroy clear it.
   */
  private static final int MSG_REFRESH = 1;
  
  final SelectionSpeakerSmartVolumeFragment owner;

  SelectionSpeakerSmartVolumeRefreshHandler(SelectionSpeakerSmartVolumeFragment owner) {
    this.owner = owner;
  }
  
  @Override
  public void handleMessage(Message msg) {
    // Any other what value matches no case and is dropped without logging.
    switch (msg.what) {
      case MSG_REFRESH:
        SbxLog.logDebug(TAG, "[MSG_REFRESH]");
        this.owner.restoreSelection();
        if (this.owner.handler != null) {
          // Clearing pending copies before re-posting keeps at most one queued. The refresh
          // repeats every 1600 ms while isRefreshing stays true.
          this.owner.handler.removeMessages(MSG_REFRESH);
          if (this.owner.isRefreshing)
            this.owner.handler.sendEmptyMessageDelayed(MSG_REFRESH, 1600);
        }
        break;
    }
  }

}
