/*
 * Voice effect types numbered 0 to 18, from neutral through robot and yell, with getCode for
 * encoding and a fromCode lookup that defaults to UNKNOWN.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum VoiceType {
    UNKNOWN(-1),
    NEUTRAL(0),
    MALE(1),
    FEMALE(2),
    KID(3),
    ELDERLY(4),
    DEEP_VOICE(5),
    FROM_UP_NORTH(6),
    UNSTABLE(7),
    EMO(8),
    ELF(9),
    DWARF(10),
    DEMON(11),
    INFILTRATOR(12),
    BRUTE(13),
    ORC(14),
    MARINE(15),
    CHIPMUNK(16),
    ROBOT(17),
    YELL(18);

    private final int code;

    VoiceType(int value) {
        this.code = value;
    }

    public int getCode() {
        return this.code;
    }
    static final SparseArray<VoiceType> codeMap = new SparseArray<>();
    static {
        for (VoiceType c : VoiceType.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Codes past 18, such as 19, and negative codes other than -1 give UNKNOWN.
     */
    public static VoiceType fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }
}
