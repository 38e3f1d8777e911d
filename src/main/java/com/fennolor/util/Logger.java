/*
 * Static logging facade that forwards each call to a backend chosen once, when the class loads.
 * Messages that are null are skipped at every level, while the tag passes through unchanged.
 */
package com.fennolor.util;

public class Logger {
    /**
     * Reads BuildFlags.androidLogging only at initialization; with its default of false, info,
     * debug and verbose output is discarded. Changing the flag later has no effect.
     */
    private static LogBackend backend = BuildFlags.androidLogging ? new AndroidLogBackend(): new LogBackend();

    public static void logError(String tag, String log) {
        if(log != null) {
            backend.logError(tag, log);
        }
    }

    public static void logError(String tag, String log, Exception error) {
        if(log != null) {
            backend.logError(tag, log, error);
        }
    }

    public static void logError(String tag, String log, Throwable error) {
        if(log != null) {
            backend.logError(tag, log, error);
        }
    }

    public static void logWarn(String tag, String log) {
        if(log != null) {
            backend.logWarn(tag, log);
        }
    }

    public static void logInfo(String tag, String log) {
        if(log != null) {
            backend.logInfo(tag, log);
        }
    }

    public static void logDebug(String tag, String log) {
        if(log != null) {
            backend.logDebug(tag, log);
        }
    }

    public static void logVerbose(String tag, String log) {
        if(log != null) {
            backend.logVerbose(tag, log);
        }
    }
}
