/*
 * Lists data formats, text as 1 and binary as 2, each exposing its code and collected into a
 * code-keyed SparseArray when the class loads.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

/**
 * Data Format Types
 * 0x01 - Text.
 * 0x02 - Binary.
 * */
public enum DataFormat {
    UNKNOWN(-1),
    TEXT(1),
    BINARY(2);

    private final int code;
    DataFormat(int value) {
        this.code = value;
    }

    public int getCode() {
        return this.code;
    }

    static final SparseArray<DataFormat> codeMap = new SparseArray<>();
    static {
        for (DataFormat c: DataFormat.values()) {
            codeMap.put(c.code,c);
        }
    }
}
