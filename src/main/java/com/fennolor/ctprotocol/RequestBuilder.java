package com.fennolor.ctprotocol;

/**
 * Builds a request that is the endpoint's header alone, with no payload.
 */
class RequestBuilder {

    static byte[] build(int cmdCode) {
        byte[] data = new byte[3];
        data[0] = 90;
        data[1] = (byte) cmdCode;
        data[2] = 0;
        return data;
    }

    /**
     * The bare speaker add-ons request (endpoint 154).
     */
    static byte[] build() {
        return build(154);
    }
}
