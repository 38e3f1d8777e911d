/*
 * Voice effect targets whose code and altCode are equal, 1 for recording and 2 for megaphone; only
 * code keys the lookup table.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum VoiceFxTarget {
    UNKNOWN(-1, 0),
    VOICEFX_FOR_RECORDING(1, 1),
    VOICEFX_FOR_MEGAPHONE(2, 2);

    private final int code;
    private final int altCode;

    VoiceFxTarget(int value, int altValue) {
        this.code = value;
        this.altCode = altValue;
    }

    static final SparseArray<VoiceFxTarget> codeMap = new SparseArray<>();
    static {
        for (VoiceFxTarget c : VoiceFxTarget.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * UNKNOWN's altCode is 0, and fromCode(0) returns UNKNOWN only through the fallback.
     */
    public static VoiceFxTarget fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

}
