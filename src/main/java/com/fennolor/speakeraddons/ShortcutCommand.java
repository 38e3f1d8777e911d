/*
 * Codes for setting (0x8) and getting (0x9) a shortcut preset and for querying the firmware
 * version (0xc), with getCode and a fromCode lookup.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum ShortcutCommand {
    UNKNOWN(-1),
    SET_SHORTCUT_PRESET(0x8),
    GET_SHORTCUT_PRESET(0x9),
    QUERY_FIRMWARE_VERSION(0xc);

    private final int code;
    ShortcutCommand(int value) {
        this.code = value;
    }
    static final SparseArray<ShortcutCommand> codeMap = new SparseArray<>();
    static {
        for (ShortcutCommand c : ShortcutCommand.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * The gaps 0xa and 0xb decode to UNKNOWN.
     */
    public static ShortcutCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
