/*
 * Lets the card list report selection changes to its host.
 */
package com.fennolor.apps.sbxconsole;

public interface MainCrystalVoiceFragmentListener {
    public void onSelectionChanged(int posn, int oldPosn, boolean isclick);
}
