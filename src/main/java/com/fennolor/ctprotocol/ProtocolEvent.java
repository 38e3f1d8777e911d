/*
 * Holds one event's type and argument array, set by the constructor. getArg reads the array
 * directly, so the indexes follow what processResponse2 stores.
 */
package com.fennolor.ctprotocol;

/**
 * One parsed response. args[0] is the frame id; the rest depend on it, as processResponse2 fills
 * them. args is null for EXTEND_TIMEOUT.
 */
public class ProtocolEvent {

    private final MessageType type;
    private final Object[] args;

    ProtocolEvent(MessageType type, Object[] args) {
        this.type = type;
        this.args = args;
    }

    public MessageType getType() {
        return type;
    }

    public Object getArg(int index) {
        return args[index];
    }
}
