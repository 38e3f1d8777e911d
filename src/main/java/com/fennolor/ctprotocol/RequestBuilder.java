/*
 * A bare request is three bytes: the fixed first byte, the endpoint id and a payload length of
 * zero.
 */
package com.fennolor.ctprotocol;

/**
 * Builds a request that is the endpoint's header alone, with no payload.
 */
class RequestBuilder {

    static byte[] build(int cmdCode) {
        return CommandBuilder.frame(cmdCode);
    }

    /**
     * The bare speaker add-ons request (endpoint 154).
     */
    static byte[] build() {
        return build(154);
    }
}
