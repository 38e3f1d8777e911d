/*
 * Playback sources, each holding a code and a second altCode value; the lookup table is keyed on
 * code alone.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum PlaybackSource {
    UNKNOWN(-1, 0),
    BLUETOOTH(0x1, 0x1),
    SD_PLAYBACK(0x2, 0x2),
    SD_PLAYBACK_RECORDING(0x3, 0x4);

    private final int code;
    private final int altCode;
    PlaybackSource(int value, int altValue) {
        this.code = value;
        this.altCode = altValue;
    }

    static final SparseArray<PlaybackSource> codeMap = new SparseArray<>();
    static {
        for (PlaybackSource c : PlaybackSource.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Decodes by code only: 3 gives SD_PLAYBACK_RECORDING, while its altCode 4 gives UNKNOWN.
     */
    public static PlaybackSource fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
