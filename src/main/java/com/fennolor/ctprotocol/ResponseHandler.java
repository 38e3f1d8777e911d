/*
 * Passes each frame with its full array length, so the parser treats the whole array as one
 * response.
 */
package com.fennolor.ctprotocol;

/**
 * Hands a received frame to ProtocolManager's own response parsing. Runs on the protocol thread,
 * after handleResponse2 has checked the frame's length.
 */
class ResponseHandler {

    private final ProtocolManager manager;

    ResponseHandler(ProtocolManager manager) {
        this.manager = manager;
    }

    void process(byte[] frame) {
        manager.processResponse2(frame, frame.length);
    }
}
