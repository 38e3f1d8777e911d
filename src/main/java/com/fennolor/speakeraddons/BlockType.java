/*
 * Names a block's position in a sequence, first or subsequent and last or expecting more, by the
 * codes 0x80 to 0x83, which fromCode decodes.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum BlockType {

    UNKNOWN                                 (-1),
    FIRST_BLOCK_AND_EXPECTING_NEXT_BLOCK    (0x80),
    FIRST_BLOCK_AND_LAST_BLOCK              (0x81),
    SUBSEQUENT_BLOCK_AND_EXPECTING_NEXT_BLOCK(0x82),
    SUBSEQUENT_BLOCK_AND_LAST_BLOCK         (0x83);


    private final int code;

    BlockType(int value) {
        this.code = value;
    }

    static final SparseArray<BlockType> codeMap = new SparseArray<>();
    static {
        for (BlockType c: BlockType.values()) {
            codeMap.put(c.code,c);
        }
    }

    /**
     * An unmatched code such as 0x84 gives UNKNOWN; -1 also gives UNKNOWN, because that constant's
     * own code is in the table.
     */
    public static BlockType fromCode(int code) {
        return (codeMap.get(code) == null) ?  UNKNOWN : codeMap.get(code);
    }
}
