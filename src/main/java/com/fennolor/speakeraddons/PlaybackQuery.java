/*
 * Query codes 0x1 through 0x8 for playback or recording folder names, file info, elapsed and
 * remaining times, and the play mode; getCode encodes and fromCode decodes.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum PlaybackQuery {
    UNKNOWN(-1),
    GET_PLAYBACK_FOLDER_NAME(0x1),
    GET_PLAYBACK_FILE_INFO(0x2),
    GET_RECORD_ELAPSE_TIME(0x3),
    GET_RECORD_PLAYBACK_FILE_INFO(0x4),
    GET_PLAYBACK_ELAPSE_TIME(0x5),
    GET_RECORD_REMAINING_TIME(0x6),
    GET_RECORD_PLAYBACK_FOLDER_NAME(0x7),
    GET_PLAYBACK_MODE(0x8);

    private final int code;
    PlaybackQuery(int value) {
        this.code = value;
    }

    static final SparseArray<PlaybackQuery> codeMap = new SparseArray<>();
    static {
        for (PlaybackQuery c : PlaybackQuery.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Codes outside 1 to 8, apart from -1, return UNKNOWN.
     */
    public static PlaybackQuery fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
