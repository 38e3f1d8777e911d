package com.fennolor.ctprotocol;

/**
 * Builds the device name query (endpoint 151). The reply carries the index and the UTF-8 name.
 */
class DeviceNameBuilder {

    /**
     * Asks for the name stored at index.
     */
    static byte[] build(int index) {
        byte[] data = new byte[5];
        data[0] = 90;
        data[1] = (byte) 151;
        data[2] = 2;
        data[3] = 1; // DeviceNameCommand.GET_DEVICE_NAME
        data[4] = (byte) index;
        return data;
    }

    /**
     * Asks for the current name.
     */
    static byte[] build() {
        byte[] data = new byte[4];
        data[0] = 90;
        data[1] = (byte) 151;
        data[2] = 1;
        data[3] = 1; // DeviceNameCommand.GET_DEVICE_NAME
        return data;
    }
}
