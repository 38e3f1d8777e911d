/*
 * Runnable that shows one toast for ProStudioSpeakerSoundModeFragment. The host context is read
 * when run executes, not when the runnable is built.
 */
package com.fennolor.apps.sbxconsole;

import android.widget.Toast;

/**
 * Shows a toast with the app's toast background, pinned to the top edge and moved down by yOffset
 * pixels.
 */
class ProStudioToastRunnable
  implements Runnable
{
  final ProStudioSpeakerSoundModeFragment fragment;
  final String message;
  /**
   * Passed to Toast.makeText as it is, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
   */
  final int duration;
  final int yOffset;
  
  ProStudioToastRunnable(ProStudioSpeakerSoundModeFragment fragment, String paramString, int paramInt1, int paramInt2)
  {
    this.fragment = fragment;
    this.message = paramString;
    this.duration = paramInt1;
    this.yOffset = paramInt2;
  }
  
  public void run()
  {
    try
    {
      Toast toast = Toast.makeText(this.fragment.getHostContext(), this.message, this.duration);
      toast.getView().setBackgroundResource(R.drawable.toast_bg);
      // 48 is Gravity.TOP, so yOffset is measured from the top of the screen.
      toast.setGravity(48, 0, this.yOffset);
      toast.show();
    }
    catch (Exception localException)
    {
      // Any exception while building or showing the toast, including a null view from getView, is
      // printed and the toast is skipped.
      localException.printStackTrace();
    }
  }
}
