/*
 * Assembles unsigned values from single bytes in little-endian order. The first argument always
 * lands in the lowest eight bits and each later one eight bits higher, so toUnsignedShort((byte)
 * 0x34, (byte) 0x12) yields 0x1234.
 */
package com.fennolor.ctprotocol;

public class ByteUtils {
    public static int toUnsignedByte(byte b) { return b & 0xFF; }

    public static int toUnsignedShort(byte high, byte low) {
        return toUnsignedByte(high) | toUnsignedByte(low) << 8;
    }

    /**
     * The fourth byte fills bits 24 to 31, so a value of 0x80 or more there makes the returned int
     * negative.
     */
    public static int toUnsignedInt(byte hihigh, byte lohigh, byte hilow, byte lolow) {
        return toUnsignedByte(hihigh)
                | toUnsignedByte(lohigh) << 8
                | toUnsignedByte(hilow) << 16
                | toUnsignedByte(lolow) << 24;
    }

    /**
     * Each byte goes through the long mask so that shifts of 32 and more act on a 64-bit value; an
     * int shift distance would be taken modulo 32.
     */
    public static long toUnsignedLong(byte hihighhigh, byte lohighhigh, byte hilowhigh, byte lolowhigh, byte hihighlow, byte lohighlow, byte hilowlow, byte lolowlow) {
        return toUnsignedLongByte(hihighhigh)
                | toUnsignedLongByte(lohighhigh) << 8
                | toUnsignedLongByte(hilowhigh) << 16
                | toUnsignedLongByte(lolowhigh) << 24
                | toUnsignedLongByte(hihighlow) << 32
                | toUnsignedLongByte(lohighlow) << 40
                | toUnsignedLongByte(hilowlow) << 48
                | toUnsignedLongByte(lolowlow) << 56;
    }

    public static long toUnsignedLongByte(byte b) { return b & 0xFFL; }
}
