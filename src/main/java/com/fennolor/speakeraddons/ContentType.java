/*
 * Codes for the block types inside an addon file; AddonPackage compares each block's type byte
 * with getCode to find, for example, MANIFEST at 3.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

enum ContentType {
    UNKNOWN(-1),
    MISC(0),
    AMX(1),
    SOURCE(2),
    MANIFEST(3),
    HTML(4),
    SOUND(5);

    private final int code;

    ContentType(int value) {
        this.code = value;
    }

    /**
     * Keyed by each constant's code and filled once when the enum class initializes.
     */
    static final SparseArray<ContentType> codeMap = new SparseArray<>();
    static {
        for (ContentType c: ContentType.values()) {
            codeMap.put(c.code,c);
        }
    }

    public int getCode() {
        return this.code;
    }

    /* Content Type:
     * 0 - Miscellaneous files
     * 1 - AMX
     * 2 - Source
     * 3 - Manifest
     * 4 - HTML
     * 5 - SOUND
     * */

}
