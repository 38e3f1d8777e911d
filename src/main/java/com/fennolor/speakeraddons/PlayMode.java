/*
 * Playback modes shuffle (0x1) and repeat (0x2); fromCode decodes an int and falls back to UNKNOWN
 * for any other value, such as 3.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum PlayMode {
    UNKNOWN(-1),
    SHUFFLE(0x1),
    REPEAT(0x2);

    private final int code;
    PlayMode(int value) {
        this.code = value;
    }

    static final SparseArray<PlayMode> codeMap = new SparseArray<>();
    static {
        for (PlayMode c : PlayMode.values()) {
            codeMap.put(c.code, c);
        }
    }

    public static PlayMode fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }
}
