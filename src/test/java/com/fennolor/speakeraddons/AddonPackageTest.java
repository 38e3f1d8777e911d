/*
 * Builds a packed add-on file in memory and checks what AddonPackage reads from it: the app id as
 * the Murmur3 hash of the manifest's appid, the dotted version packed one byte per part, and the
 * RAM usage. These are read only when the block's checksum matches the Murmur3 hash of the
 * manifest bytes.
 */
package com.fennolor.speakeraddons;

import static org.junit.Assert.assertEquals;

import com.fennolor.util.Murmur3Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AddonPackageTest {

    private static final byte[] MANIFEST = "appid com.example.echo\nversion 1.2.3\n".getBytes();

    /** A packed file: the 32-byte file header, then one 32-byte block header and the manifest. */
    static byte[] packedFile(int checksum) {
        ByteBuffer file = ByteBuffer.allocate(64 + MANIFEST.length).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(0, 1230127427).putShort(4, (short) 1).putInt(8, 2048);
        // The block header holds the manifest length at offset 32, the checksum at 36 and the
        // content type at 42.
        file.putInt(32, MANIFEST.length).putInt(36, checksum).putShort(40, (short) 0).put(42, (byte) ContentType.MANIFEST.getCode());
        file.position(64);
        file.put(MANIFEST);
        return file.array();
    }

    @Test
    public void readsTheHeaderOfAPackedFile() {
        AddonPackage addon = new AddonPackage(AddonFileType.PACKED_FILE.getCode(), packedFile(Murmur3Hash.hash(MANIFEST, MANIFEST.length)));

        assertEquals(Murmur3Hash.hash("com.example.echo"), addon.appId);
        assertEquals(0x010203, addon.version);
        assertEquals(2048, addon.ramUsage);
        assertEquals(MANIFEST.length, addon.manifestBytes.length);
    }

    @Test
    public void aManifestFailingItsChecksumLeavesTheIdsUnset() {
        // A checksum of 1 does not match, so the ids stay 0 and no manifest bytes are kept.
        AddonPackage addon = new AddonPackage(AddonFileType.PACKED_FILE.getCode(), packedFile(1));

        assertEquals(0, addon.appId);
        assertEquals(0, addon.version);
        assertEquals(0, addon.manifestBytes.length);
    }
}
