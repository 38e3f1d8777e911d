/*
 * Maps block transfer states to codes 0x80 to 0x82 and back, through a SparseArray filled once
 * when the enum class loads.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum BlockState {
    UNKNOWN(-1),
    EXPECTING_NEXT_BLOCK(0x80),
    LAST_BLOCK(0x81),
    CANCELLED(0x82);

    private final int code;
    BlockState(int value) {
        this.code = value;
    }

    static final SparseArray<BlockState> codeMap = new SparseArray<>();
    static {
        for (BlockState c : BlockState.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Codes outside the table, such as 0x83, resolve to UNKNOWN rather than null.
     */
    public static BlockState fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
