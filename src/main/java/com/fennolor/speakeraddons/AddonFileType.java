/*
 * Maps addon input kinds to integer codes; the AddonPackage constructors decode their dataType
 * argument with fromCode and switch on the result.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum AddonFileType {
    UNKNOWN(-1),
    MANIFEST(1),
    PACKED_FILE(2),
    CANCEL(0x99);
    private final int code;
    AddonFileType(int value) {
        this.code = value;
    }

    static final SparseArray<AddonFileType> codeMap = new SparseArray<>();
    static {
        for (AddonFileType c : AddonFileType.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Any code not in codeMap, for example 5, yields UNKNOWN instead of null.
     */
    public static AddonFileType fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
