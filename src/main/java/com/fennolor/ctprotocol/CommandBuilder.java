/*
 * Every frame has the same layout: a fixed first byte, the endpoint id, the payload length, then
 * the payload. Each int is cut to its low byte. The other builders call frame or its wrappers.
 */
package com.fennolor.ctprotocol;

/**
 * Builds one-value frames for any endpoint, with the same 3-byte header as the other encoders:
 * a sub-command request, a set (sub-command 0) with a one-byte value, and the acknowledgement
 * (endpoint 2) of a received frame, status 0 for success or 1 for failure.
 */
class CommandBuilder {

    /**
     * The endpoint's header, then the payload bytes.
     */
    static byte[] frame(int endpointId, int... payload) {
        // build(156, 1) gives four bytes: 90, then 156 cast to a byte (-100), then a length of 1,
        // then 1.
        byte[] data = new byte[payload.length + 3];
        data[0] = 90;
        data[1] = (byte) endpointId;
        data[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            data[3 + i] = (byte) payload[i];
        }
        return data;
    }

    /**
     * Asks endpoint cmdCode for sub-command arg, e.g. (156, 1) for the device mode.
     */
    static byte[] build(int cmdCode, int arg) {
        return frame(cmdCode, arg);
    }

    /**
     * Sets the one-byte value of endpoint cmdCode, e.g. (156, mode) for the device mode.
     */
    static byte[] buildAlternate(int cmdCode, int arg) {
        return frame(cmdCode, 0, arg);
    }

    static byte[] buildStatus(int cmdCode) {
        // The acknowledged endpoint's id is the first payload byte and the status is the second.
        return frame(2, cmdCode, 0);
    }

    static byte[] buildFlagged(int cmdCode) {
        return frame(2, cmdCode, 1);
    }
}
