/*
 * Declares a single no-argument completion callback.
 */
package com.fennolor.apps.sbxconsole;

public interface Callback {
  public void onDone2();
}
