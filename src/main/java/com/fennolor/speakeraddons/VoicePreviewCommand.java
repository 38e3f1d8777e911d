/*
 * Voice preview commands to set (4) or get (5) its enabled state, encoded with getCode and decoded
 * with fromCode.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum VoicePreviewCommand {
    UNKNOWN(-1),
    SET_VOICE_PREVIEW_ENABLE_STATE(4),
    GET_VOICE_PREVIEW_ENABLE_STATE(5);

    private final int code;

    VoicePreviewCommand(int value) {
        this.code = value;
    }

    public int getCode() {
        return this.code;
    }

    static final SparseArray<VoicePreviewCommand> codeMap = new SparseArray<>();
    static {
        for (VoicePreviewCommand c : VoicePreviewCommand.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Codes 0 to 3, and 6 upward, return UNKNOWN.
     */
    public static VoicePreviewCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

}
