/*
 * Enum with one constant, APP_TRACKER, naming a kind of tracker.
 */
package com.fennolor.apps.sbxconsole;

public enum TrackerKind {
    APP_TRACKER
}
