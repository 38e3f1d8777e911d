/*
 * Command codes for setting (0) and getting (1) the device name, decoded from an int through a
 * code-keyed SparseArray.
 */
package com.fennolor.speakeraddons;

import android.util.SparseArray;

public enum DeviceNameCommand {
    UNKNOWN(-1),
    SET_DEVICE_NAME(0),
    GET_DEVICE_NAME(1);

    private final int code;

    DeviceNameCommand(int value) {
        this.code = value;
    }
    
    static final SparseArray<DeviceNameCommand> codeMap = new SparseArray<>();
    static {
        for (DeviceNameCommand c : DeviceNameCommand.values()) {
            codeMap.put(c.code, c);
        }
    }
    
    /**
     * Unlisted codes such as 7 map to UNKNOWN, so callers never receive null.
     */
    public static DeviceNameCommand fromCode(int code) {
        return (codeMap.get(code) == null) ? UNKNOWN : codeMap.get(code);
    }
}
