/*
 * Starts a loading animation when run, doing nothing for a null or already running drawable. The
 * file adapter posts it to the fragment's UI handler.
 */
package com.fennolor.apps.sbxconsole;

import android.graphics.drawable.AnimationDrawable;

class AnimationStarter implements Runnable {
  final FileListAdapter                 adapter;
  final AnimationDrawable drawable;
  
  AnimationStarter(final FileListAdapter listAdapter, final AnimationDrawable drawable) {
    adapter = listAdapter;
    this.drawable = drawable;
  }
  
  public void run() {
    if (null != drawable && (! drawable.isRunning())) {
      drawable.start();
    }
  }
}
