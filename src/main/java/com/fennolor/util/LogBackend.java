/*
 * Default backend that writes errors and warnings to Android's Log. Its info, debug and verbose
 * methods are empty, so those levels are dropped. AndroidLogBackend overrides those three methods
 * to emit them.
 */
package com.fennolor.util;

import android.util.Log;

class LogBackend {
    void logError(String tag, String log) {
        Log.e(tag, log);
    }

    void logWarn(String tag, String log) {
        Log.w(tag, log);
    }

    void logError(String tag, String log, Exception error) {
        Log.e(tag, log, error);
    }

    void logError(String tag, String log, Throwable error) {
        Log.e(tag, log, error);
    }

    void logInfo(String tag, String log) {
    }

    void logDebug(String tag, String log) {
    }

    void logVerbose(String tag, String log) {
    }
}
