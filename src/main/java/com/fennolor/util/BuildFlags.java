/*
 * Holds global mutable feature switches with their defaults. For example, Logger reads
 * androidLogging once to choose its backend.
 */
package com.fennolor.util;

public class BuildFlags {
    public static boolean legacyMode;
    public static boolean cacheEnabled;
    public static boolean androidLogging;
    public static boolean nativeSupport;

    static {
        legacyMode = false;
        cacheEnabled = true;
        androidLogging = false;
        nativeSupport = true;
    }

    public BuildFlags() {
        super();
    }
}
