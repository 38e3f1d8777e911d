/*
 * Builds add-on file bytes for tests: a manifest of text lines, a zip of two HTML pages, and two
 * packed layouts that wrap these in checksummed blocks. packed(int, ...) writes a 32-byte
 * little-endian file header, then one block per payload, each behind a 32-byte header with the
 * payload's length, Murmur3 hash and type. legacy writes the older layout, which has no file
 * header and 8-byte block headers. installed wraps a packed file as the speaker's AddonPackage,
 * and onPhone writes bytes under AddOnsManager's base path, where the app looks for add-on files.
 */
package com.fennolor.apps.sbxconsole;

import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.util.Murmur3Hash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Add-on files as a publisher ships them: a manifest of "key value" lines, and the packed file
 * (a 32-byte file header, then blocks with 32-byte headers: the manifest, type 3, and the HTML
 * pages, type 4, a zip holding html/instructions.html and html/settings.html).
 */
final class AddonFiles {

    private AddonFiles() {
    }

    static byte[] manifest(String appId, String version, String name) {
        return ("appid " + appId + "\nversion " + version + "\nname " + name + "\npublisher Acme Labs\ndate 14-03-2016\n"
                + "color 3366CC\nicon 7F 41 41 41 7F\ndescription " + name + " for the speaker.\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * try-with-resources closes the zip stream before toByteArray runs, so the central directory
     * is written and the bytes form a complete archive.
     */
    static byte[] pages(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("html/instructions.html"));
            zip.write(("<html><body>How to use " + name + "</body></html>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("html/settings.html"));
            zip.write(("<html><body>" + name + " settings</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** A packed file of the given blocks, each {type, payload}; ramUsage in the file header. */
    static byte[] packed(int ramUsage, Object[]... blocks) {
        // A first pass totals the size so the buffer is allocated once. For example, a 100-byte
        // manifest and a 300-byte zip give 32 + (32 + 100) + (32 + 300) = 496 bytes.
        int size = 32;
        for ( Object[] block : blocks ) {
            size += 32 + ((byte[]) block[1]).length;
        }
        ByteBuffer file = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Absolute puts leave the position alone. The header holds a fixed int at 0, the block
        // count as a short at 4 and ramUsage at 8. Bytes that are not written stay zero, because
        // allocate zero-fills.
        file.putInt(0, 1230127427).putShort(4, (short) blocks.length).putInt(8, ramUsage);
        int offset = 32;
        for ( Object[] block : blocks ) {
            byte[] payload = (byte[]) block[1];
            // Each block header holds the payload length at +0, the hash of the whole payload at
            // +4 and the type byte at +10; its other bytes stay zero.
            file.putInt(offset, payload.length).putInt(offset + 4, Murmur3Hash.hash(payload, payload.length));
            // block[0] holds a boxed Integer, so it is cast to Integer, unboxed and then narrowed
            // to a byte; any other type throws ClassCastException.
            file.put(offset + 10, (byte) (int) (Integer) block[0]);
            // The relative put(byte[]) writes from the current position, so the position is first
            // moved to just past this block's 32-byte header.
            file.position(offset + 32);
            file.put(payload);
            offset += 32 + payload.length;
        }
        return file.array();
    }

    static byte[] packed(String appId, String version, String name) throws IOException {
        return packed(4096, new Object[] { 3, manifest(appId, version, name) }, new Object[] { 4, pages(name) });
    }

    /** An older packed file: no file header, blocks with 8-byte headers (3-byte size and checksum). */
    static byte[] legacy(String appId, String version, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for ( Object[] block : new Object[][] { { 3, manifest(appId, version, name) }, { 4, pages(name) } } ) {
            byte[] payload = (byte[]) block[1];
            int check = Murmur3Hash.hash(payload, payload.length);
            // The legacy header is the length as 3 little-endian bytes, then the type, then the
            // low 3 bytes of the hash, then a zero. A 300-byte payload gives 0x2C 0x01 0x00, and
            // any bits of the length above 24 are dropped.
            out.write(new byte[] { (byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16),
                    (byte) (int) (Integer) block[0], (byte) check, (byte) (check >> 8), (byte) (check >> 16), 0 });
            out.write(payload);
        }
        return out.toByteArray();
    }

    /** The add-on as the speaker holds it once installed. */
    static AddonPackage installed(String appId, String version, String name) throws IOException {
        return new AddonPackage(AddonFileType.PACKED_FILE.getCode(), packed(appId, version, name));
    }

    /** Puts a packed file on the phone, where the app keeps add-on files. */
    static String onPhone(String fileName, byte[] data) throws IOException {
        File file = new File(AddOnsManager.getBasePath(), fileName);
        // mkdirs creates the base path if it is missing; its result is ignored, and Files.write
        // fails if the directory still does not exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file.getPath();
    }
}
