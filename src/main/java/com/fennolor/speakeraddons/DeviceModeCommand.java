/*
 * Command codes for setting (0) and getting (1) the device mode, converted both ways through
 * getCode and fromCode.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum DeviceModeCommand {
    UNKNOWN(-1),
    SET_DEVICE_MODE(0),
    GET_DEVICE_MODE(1);

    private final int code;
    DeviceModeCommand(int value) {
        this.code = value;
    }

    static final SparseArray<DeviceModeCommand> codeMap = new SparseArray<>();
    static {
        for (DeviceModeCommand c : DeviceModeCommand.values()) {
            codeMap.put(c.code, c);
        }
    }

    /**
     * Looks the code up in codeMap; absent codes, such as 2, return UNKNOWN.
     */
    public static DeviceModeCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }

    public int getCode() {
        return this.code;
    }
}
