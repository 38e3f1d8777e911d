/*
 * Linkify match filter that accepts every candidate match, so each span the pattern finds becomes
 * a link.
 */
package com.fennolor.apps.sbxconsole;

import android.text.util.Linkify;

class AcceptAllMatchFilter
  implements Linkify.MatchFilter
{
  final AboutActivity activity;
  
  AcceptAllMatchFilter(AboutActivity paramAboutActivity)
  {
    this.activity = paramAboutActivity;
  }
  
  public boolean acceptMatch(CharSequence s, int start, int end)
  {
    return true;
  }
}
