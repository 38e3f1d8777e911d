/*
 * Scopes voice effects to recording (1) or megaphone (2); fromCode resolves any other int, such as
 * 0, to UNKNOWN.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum VoiceFxScope {
    UNKNOWN(-1),
    VOICEFX_FOR_RECORDING(1),
    VOICEFX_FOR_MEGAPHONE(2);

    private final int code;
    VoiceFxScope(int value) {
        this.code = value;
    }

    static final SparseArray<VoiceFxScope> codeMap = new SparseArray<>();
    static {
        for (VoiceFxScope c : VoiceFxScope.values()) {
            codeMap.put(c.code, c);
        }
    }

    public static VoiceFxScope fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }
}
