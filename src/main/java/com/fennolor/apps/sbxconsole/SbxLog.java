/*
 * Static helpers pass the tag and message, and for logError the throwable too, on to Logger, so
 * callers in this package share one logging entry point.
 */
package com.fennolor.apps.sbxconsole;

import com.fennolor.util.Logger;

/**
 * Forwards log calls to Logger.
 */
public final class SbxLog
{
    public static void logVerbose(String tag, String message) {
        Logger.logVerbose(tag, message);
    }

    public static void logError(String tag, String message, Throwable tr) {
        Logger.logError(tag, message, tr);
    }

    public static void logDebug(String tag, String message) {
        Logger.logDebug(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Logger.logWarn(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Logger.logError(tag, message);
    }
}
