/*
 * Both queries use sub-command 1 of endpoint 151. The indexed query adds the index as a second
 * payload byte, so its frame is 5 bytes instead of 4.
 */
package com.fennolor.ctprotocol;

/**
 * Builds the device name query (endpoint 151). The reply carries the index and the UTF-8 name.
 */
class DeviceNameBuilder {

    /**
     * Asks for the name stored at index.
     */
    static byte[] build(int index) {
        return CommandBuilder.frame(151, 1, index); // DeviceNameCommand.GET_DEVICE_NAME
    }

    /**
     * Asks for the current name.
     */
    static byte[] build() {
        return CommandBuilder.build(151, 1); // DeviceNameCommand.GET_DEVICE_NAME
    }
}
