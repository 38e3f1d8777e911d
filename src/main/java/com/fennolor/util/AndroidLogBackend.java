/*
 * Provides the logging backend that sends info, debug and verbose messages to Android's Log
 * instead of dropping them.
 */
package com.fennolor.util;

import android.util.Log;

class AndroidLogBackend extends LogBackend {

    @Override
    void logInfo(String tag, String log) {
        Log.i(tag, log);
    }

    @Override
    void logDebug(String tag, String log) {
        Log.d(tag, log);
    }

    @Override
    void logVerbose(String tag, String log) {
        Log.v(tag, log);
    }
}
