/*
 * Computes a 32-bit MurmurHash3 of a string or byte range. Every overload funnels into the
 * four-argument version, using seed 0 when no seed is given. That version mixes whole 4-byte
 * blocks, then folds in the leftover 1 to 3 bytes, then scrambles the result with the final
 * avalanche steps.
 */
package com.fennolor.util;

public final class Murmur3Hash {
    private final static int C1 = 0xcc9e2d51;
    private final static int C2 = 0x1b873593;

    public static int hash(String txt) {
        // Uses the platform default charset, so the same text can hash differently under different
        // charsets.
        byte[] data = txt.getBytes();
        return hash(data, data.length);
    }

    public static int hash(byte[] data, int len) {
        return hash(data, 0, len, 0x0);
    }

    public static int hash(byte[] data, int offset, int len) {
        return hash(data, offset, len, 0x0);
    }

    public static int hash(byte[] data, int offset, int len, int seed) {
        int h1 = seed;
        // end marks the point after the last whole block: for len 7 at offset 0, end is 4 and
        // three tail bytes remain.
        int end = offset + (len & ~0x3);

        for(int j = offset; j < end; j += 4) {
            // Blocks are read little-endian; the top byte needs no mask because shifting by 24
            // pushes out its sign bits.
            int k1 = (data[j] & 0xff) | ((data[j + 1] & 0xff) << 8) | ((data[j + 2] & 0xff) << 16) | (data[j + 3] << 24);

            k1 *= C1;
            k1 = (k1 << 15) | (k1 >>> 17);
            k1 *= C2;

            h1 ^= k1;
            h1 = (h1 << 13) | (h1 >>> 19);
            h1 = h1 * 5 + 0xe6546b64;
        }

        int k1 = 0;
        // Cases fall through on purpose, so a 3-byte tail combines all three bytes before one
        // shared mix.
        switch(len & 0x3) {
        case 3:
            k1 ^= (data[end + 2] & 0xff) << 16;

        case 2:
            k1 ^= (data[end + 1] & 0xff) << 8;

        case 1:
            k1 ^= data[end] & 0xff;
            k1 *= C1;
            k1 = (k1 << 15) | (k1 >>> 17);
            k1 *= C2;
            h1 ^= k1;
        }

        h1 ^= len;
        h1 ^= h1 >>> 16;
        h1 *= 0x85ebca6b;
        h1 ^= h1 >>> 13;
        h1 *= 0xc2b2ae35;
        h1 ^= h1 >>> 16;

        return h1;
    }
}
