/*
 * Renders bytes as uppercase two-digit hex text.
 */
package com.fennolor.util;

public class HexFormat {
    public HexFormat() {
        super();
    }

    public static String toHex(byte b) {
        StringBuffer sb = new StringBuffer(2);
        // Negative bytes print as their unsigned value, so (byte) -1 gives "FF".
        sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer(buffer.length * 2);

        for(int i = 0; i < buffer.length; i++) {
            // Each byte is followed by a space, so {0x0A, 0xFF} gives "0A FF " with a trailing
            // space, and an empty array gives "".
            sb.append(String.format("%02X ", buffer[i]));
        }
        String result = sb.toString();
        return result;
    }
}
