/*
 * A single memory-info request code, 0x1, with getCode for encoding and fromCode for decoding.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum MemoryInfoCommand {
    UNKNOWN(-1),
    GET_MEMORY_INFO(0x1);
    private final int code;

    MemoryInfoCommand(int value) {
        this.code = value;
    }

    static final SparseArray<MemoryInfoCommand> codeMap = new SparseArray<>();
    static {
        for (MemoryInfoCommand c : MemoryInfoCommand.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * 0x1 gives GET_MEMORY_INFO; every other value decodes to UNKNOWN.
     */
    public static MemoryInfoCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
