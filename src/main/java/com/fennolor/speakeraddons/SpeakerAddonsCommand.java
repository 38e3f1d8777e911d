/*
 * Speaker addon command codes, numbered 0x1 to 0xb: list, fetch, install, uninstall, reorder,
 * memory info, post data, get or set the active addons, and status.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum SpeakerAddonsCommand {
    UNKNOWN(-1),
    GET_SPEAKER_ADDONS_LIST(0x1),
    GET_SPEAKER_ADDONS(0x2),
    INSTALL_SPEAKER_ADDONS(0x3),
    UNINSTALL_SPEAKER_ADDONS(0x4),
    REORDER_SPEAKER_ADDONS(0x5),
    GET_SPEAKER_ADDONS_MEM_INFO(0x6),
    POST_SPEAKER_ADDONS_DATA(0x7),
    GET_ACTIVE_SPEAKER_ADDONS(0x9),
    SET_ACTIVE_SPEAKER_ADDONS(0xa),
    GET_SPEAKER_ADDONS_STATUS(0xb);

    private final int code;
    SpeakerAddonsCommand(int value) {
        this.code = value;
    }

    static final SparseArray<SpeakerAddonsCommand> codeMap = new SparseArray<>();
    static {
        for (SpeakerAddonsCommand c : SpeakerAddonsCommand.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Code 0x8 has no constant, so fromCode(0x8) returns UNKNOWN, as do values above 0xb.
     */
    public static SpeakerAddonsCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
