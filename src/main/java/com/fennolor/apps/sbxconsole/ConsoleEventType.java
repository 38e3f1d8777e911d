/*
 * Names four kinds of console event; the constants carry no data of their own.
 */
package com.fennolor.apps.sbxconsole;

public enum ConsoleEventType {

        onDeviceChanged,
        onError,
        onUpdateEffectData,
        onUpdateControlState
}
