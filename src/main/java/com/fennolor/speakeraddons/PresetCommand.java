/*
 * Preset command codes 0x0 to 0x3: set or get the active preset, set it with a voice preview, and
 * list the supported presets.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum PresetCommand {
    UNKNOWN(-1),
    SET_ACTIVE_PRESET(0x0),
    GET_ACTIVE_PRESET(0x1),
    SET_ACTIVE_PRESET_WITH_VOICE_PREVIEW(0x2),
    GET_SUPPORTED_PRESETS(0x3);

    private final int code;

    PresetCommand(int value) {
        this.code = value;
    }

    public int getCode() {
        return this.code;
    }
    static final SparseArray<PresetCommand> codeMap = new SparseArray<>();
    static {
        for (PresetCommand c : PresetCommand.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Returns UNKNOWN for codes not in codeMap, for example 0x4.
     */
    public static PresetCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }
}
