/*
 * Megaphone command codes: acknowledge (0x0), and get or set the reverb profile (0x22, 0x23),
 * decoded by fromCode.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum MegaphoneCommand {
    UNKNOWN(-1),
    ACKNOWLEDGE(0x0),
    GET_MEGAPHONE_REVERB_PROFILE(0x22),
    SET_MEGAPHONE_REVERB_PROFILE(0x23);

    private final int code;
    MegaphoneCommand(int value) {
        this.code = value;
    }

    static final SparseArray<MegaphoneCommand> codeMap = new SparseArray<>();
    static {
        for (MegaphoneCommand c : MegaphoneCommand.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Any code without a constant, such as 0x21, returns UNKNOWN.
     */
    public static MegaphoneCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }
}
