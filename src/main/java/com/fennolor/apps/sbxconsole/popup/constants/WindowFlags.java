/*
 * Holds the bit flags that StandOutWindow.getFlags returns for a window; the class can't be
 * instantiated.
 */
package com.fennolor.apps.sbxconsole.popup.constants;

/**
 * Bits a StandOutWindow returns from a(int) for a window.
 */
public final class WindowFlags {

    /** A free popup: the user drags it about by any part of its body that takes no touch itself. */
    public static final int FLAG_POPUP = 1;

    private WindowFlags() {}
}
