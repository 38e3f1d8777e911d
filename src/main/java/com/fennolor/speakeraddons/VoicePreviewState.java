/*
 * Voice preview states, disabled (0) and enabled (1); each also carries an altCode, and UNKNOWN's
 * altCode is 0x99.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum VoicePreviewState {
    UNKNOWN(-1, 0x99),
    DISABLE(0, 0x0),
    ENABLE(1, 0x1);

    private final int code;
    private final int altCode;

    VoicePreviewState(int value, int altValue) {
        this.code = value;
        this.altCode = altValue;
    }

    public int getCode() {
        return this.code;
    }
    static final SparseArray<VoicePreviewState> codeMap = new SparseArray<>();
    static {
        for (VoicePreviewState c : VoicePreviewState.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * The table is keyed by code only, so 0x99 decodes to UNKNOWN through the fallback, not by
     * matching UNKNOWN's altCode.
     */
    public static VoicePreviewState fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }
}
