/*
 * Two event kinds, returned by ProtocolEvent.getType for observers to switch on.
 */
package com.fennolor.ctprotocol;

/**
 * Kinds of events ProtocolManager hands to its observers: a parsed response, or a note that a
 * multi-frame response is still arriving and the sender's timeout should be extended.
 */
public enum MessageType {
    PROTOCOL_INPUTSTREAM,
    EXTEND_TIMEOUT
}
