/*
 * Builds an addon description from either a bare manifest or a packed binary addon file, given as
 * a path or as bytes. For packed data the constructor first pulls the manifest block out through
 * getContent. That method walks 32-byte block headers, or hands off to readBlockContent for the
 * older 8-byte layout when the leading magic number is absent, and accepts a block only if its
 * Murmur3 checksum matches. The manifest text is then searched line by line by getManifestValue;
 * parseAppId hashes one value and parseVersion packs another into an int. Read and parse errors
 * are mostly logged and leave empty arrays or zero values.
 */
package com.fennolor.speakeraddons;

import com.fennolor.ctprotocol.ByteUtils;
import com.fennolor.util.Logger;
import com.fennolor.util.Murmur3Hash;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AddonPackage {
    //Data fields:
    private static String logTag = "CtProtocolMgr.SpeakerAddons";

    /**
     * Murmur3 hash of the manifest's appid value; stays 0 when the key is missing or no manifest
     * was found.
     */
    public int appId=0;
    public static float scale = 0f;
    public static int scratchCount = 0;

    /**
     * Version packed by parseVersion, so manifest version 1.2.3 becomes 0x010203.
     */
    public int version = 0;
    /**
     * Read from bytes 8 to 11 of packed data; stays 0 for manifest-only input and for files
     * without the magic number.
     */
    public int ramUsage = 0;
    /**
     * Set only by the path constructor; stays null when built from bytes.
     */
    public String sourcePath = null;
    /**
     * Both arrays start empty rather than null, so getManifestValue finds no lines when a field is
     * never filled.
     */
    public byte[] packedBytes = new byte[0];
    public byte[] manifestBytes = new byte[0];

    //Constructors:
    /** Empty constructor */
    public AddonPackage(){

    }

    /**
     * Sets only id and version; both byte arrays stay empty, so getManifestValue returns null.
     */
    public AddonPackage(int appIdInt, int versionInt){
        this.appId = appIdInt;
        this.version = versionInt;
    }

    /**
     * Constructs a pack of addon data.
     *
     * @param dataType - one of the AddonFileType codes.
     * @param filePath - file path to parse file from
     */
    public AddonPackage(int dataType, String filePath){
        // manifestBytes must be filled before parseAppId and parseVersion run, because both read
        // it through getManifestValue.
        switch (AddonFileType.fromCode(dataType)) {
            case MANIFEST:
                this.manifestBytes = readFile(filePath);
                this.appId = parseAppId();
                this.version = parseVersion();
                this.sourcePath = filePath;
                break;
            case PACKED_FILE:
                this.packedBytes = readFile(filePath);
                // An empty result, from a missing manifest block or a checksum mismatch, leaves
                // appId and version at 0.
                this.manifestBytes = getContent(packedBytes, ContentType.MANIFEST);
                this.appId = parseAppId();
                this.version = parseVersion();
                this.ramUsage = getRamUsage(this.packedBytes);
                this.sourcePath = filePath;
                break;
            // UNKNOWN and CANCEL land here; for example dataType 0x99 decodes to CANCEL and
            // throws.
            default:
                throw new RuntimeException("Unhandled type in constructor!");
        }
    }

    /**
     * Constructs a pack of addon data.
     *
     * @param dataType  - one of the AddonFileType codes.
     * @param dataBytes - input raw bytes of a addon file.
     */
    public AddonPackage(int dataType, byte[] dataBytes){
        // Same order of steps as the path constructor, but it stores the caller's array reference
        // itself and leaves sourcePath null.
        switch(AddonFileType.fromCode(dataType)){
            case MANIFEST:
                this.manifestBytes = dataBytes;
                this.appId = parseAppId();
                this.version = parseVersion();
                break;
            case PACKED_FILE:
                this.packedBytes = dataBytes;
                this.manifestBytes = getContent(this.packedBytes, ContentType.MANIFEST);
                this.appId = parseAppId();
                this.version = parseVersion();
                this.ramUsage = getRamUsage(this.packedBytes);
                break;
            default:
                throw new RuntimeException("Unhandled type in constructor!");
        }
    }

    /**
     * Returns 0 when the manifest has no appid line; otherwise the hash of the value text.
     */
    private int parseAppId() {
        String idString = this.getManifestValue("appid");
        if (idString==null) return 0;
        return Murmur3Hash.hash(idString);
    }

    /**
     * Get RAM usage of given data.
     *
     * @param data - input raw bytes of a addon file.
     * @return the size of the data in RAM.
     */
    private static int getRamUsage(byte[] data) {

        int result = 0;

        try {
            // Data shorter than 12 bytes throws before result is assigned, so the catch leaves 0
            // to return.
            int magicNumber = ByteUtils.toUnsignedInt(
                    data[0],
                    data[1],
                    data[2],
                    data[3]);
            result = ByteUtils.toUnsignedInt(
                    data[8],
                    data[9],
                    data[10],
                    data[11]);
            if(magicNumber != 1230127427){ //If it's an older file with no header block, result should be 0.
                Logger.logDebug(logTag, "[getRamUsage] Ver0 ipk detected.");
                result=0;
            }
        } catch (Exception e){
            Logger.logError(logTag, e.getMessage());
        }

        return result;
    }

    /**
     * Fetches the addon content associated with the specific {@code contentType}.
     *
     * @param data        - input raw bytes of a addon file in binary format.
     * @param contentType - the type of content to fetch.
     * @return the buffer containing the file content.
     */
    private static byte[] getContent(byte[] data,
                                     ContentType contentType) {

        // Stays empty unless a block of the requested type passes its checksum.
        byte[] dataOut = new byte[0];

        try {
            // Header fields read here: magic in bytes 0 to 3, block count in bytes 4 and 5, RAM
            // usage in bytes 8 to 11.
            int magicNumber = ByteUtils.toUnsignedInt(
                    data[0],
                    data[1],
                    data[2],
                    data[3]);
            int blockCount = ByteUtils.toUnsignedShort(
                    data[4],
                    data[5]);
            int ramUsage = ByteUtils.toUnsignedInt(
                    data[8],
                    data[9],
                    data[10],
                    data[11]);

            if (magicNumber == 1230127427) {
                // The file header and every block header are 32 bytes long
                int offset = 32;
                int size;
                int checksum;
                int headerSize;
                int type;

                // Stops once fewer than 32 bytes remain for a header. Each block header holds
                // payload size (bytes 0 to 3), checksum (4 to 7), extra header length (8 and 9)
                // and type (10).
                while (offset + 32 <= data.length) {
                    size = ByteUtils.toUnsignedInt(
                            data[offset],
                            data[offset + 1],
                            data[offset + 2],
                            data[offset + 3]);
                    checksum = ByteUtils.toUnsignedInt(
                            data[offset + 4],
                            data[offset + 5],
                            data[offset + 6],
                            data[offset + 7]);
                    headerSize = ByteUtils.toUnsignedShort(
                            data[offset + 8],
                            data[offset + 9]);
                    type = ByteUtils.toUnsignedByte(data[offset + 10]);
                    if (type == contentType.getCode()) {
                        // The payload starts after the 32-byte header plus headerSize extra bytes;
                        // the checksum covers the payload only.
                        int check = Murmur3Hash.hash(
                                data,
                                offset + 32 + headerSize,
                                (int) size);
                        if (checksum == check) {
                            dataOut = new byte[(int) size];
                            System.arraycopy(data,
                                    offset + 32 + headerSize,
                                    dataOut,
                                    0,
                                    (int) size);
                        } else {
                            Logger.logError(logTag, "Checksum error: " + checksum + " <> " + check);
                        }
                        // Stops at the first block of the requested type whether or not it
                        // verifies, so a later block of that type is never tried.
                        break;
                    }

                    // Skips header, extra header bytes and payload: a block at 32 with headerSize
                    // 16 and size 100 puts the next header at 180.
                    offset += headerSize + size + 32;
                }
            } else {
                Logger.logDebug(logTag, "[getContent] Ver0 ipk detected.");
                // Without the magic number the whole array is read as legacy blocks with 8-byte
                // headers starting at offset 0.
                dataOut = AddonPackage.readBlockContent(data, contentType);
            }
        } catch (Exception e) {
            // An out-of-range index, such as a copy reaching past the end of data, is logged here
            // and the empty result is returned.
            Logger.logError(logTag, e.getMessage());
        }

        return dataOut;
    }

    private int parseVersion() {
        String aString = this.getManifestValue("version");
        int result=0;
        if (aString!=null) {
            //Dot-separated version; the first three parts are packed into bits 16-23, 8-15 and 0-7
            String[] subStrings = aString.split("\\.");
            int shiftBits=16;
            for (int i=0; i<subStrings.length && i<3; i++,shiftBits=shiftBits-8) {
                // Each part is parsed as decimal, cast to byte and masked, so only its low 8 bits
                // remain: 300 becomes 44. A lone "2" gives 0x020000, and a non-numeric part throws
                // NumberFormatException out of the calling constructor.
                result |= ((byte)Integer.parseInt(subStrings[i], 10)& 0xFF)<<shiftBits;
            }
        }
        return result;
    }

    /**
     * Reads a file into a byte array.
     *
     * @param filePath - file path to parse file from
     * @return bytes buffer contains file data
     */
    private static byte[] readFile(String filePath){
        File file = new File(filePath);
        // File.length() is 0 for a missing file, so a bad path yields an empty array once the
        // FileNotFoundException is logged.
        byte[] buffer = new byte[(int) file.length()];

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            try {
                // Read errors are logged rather than thrown, and the buffer is returned either
                // way.
                bis.read(buffer);
            } catch (Exception e){
                Logger.logError(logTag, "File read error: " + e.getMessage());
            } finally {
                try {
                    bis.close();
                } catch (IOException e) {
                    Logger.logError(logTag, "File close error: " + e.getMessage());
                }
            }

        } catch (FileNotFoundException e) {
            Logger.logError(logTag, e.getMessage());

        }

        return buffer;
    }

    /**
     * Reads the content of the given type from a legacy (Ver0) addon file,
     * which has no file header and uses 8-byte block headers.
     */
    private static byte[] readBlockContent(byte[] buffer, ContentType contentType){
        byte[] result = new byte[0];

        int offset = 0;
        int size, checksum, headerSize, type;
        try {
            // Legacy header is 8 bytes: size from bytes 0 to 2, type in byte 3, checksum from
            // bytes 4 to 6, extra header length in byte 7. The loop ends when fewer than 8 bytes
            // remain.
            while (offset + 8 <= buffer.length) {
                size = ByteUtils.toUnsignedInt(
                        buffer[offset],
                        buffer[offset + 1],
                        buffer[offset + 2],
                        (byte)0);
                type = ByteUtils.toUnsignedByte(buffer[offset + 3]);
                checksum = ByteUtils.toUnsignedInt(
                        buffer[offset + 4],
                        buffer[offset + 5],
                        buffer[offset + 6],
                        (byte)0);
                headerSize = ByteUtils.toUnsignedByte(buffer[offset + 7]);

                if (type != contentType.getCode()) {
                    // Jumps to the next header: a block at 0 with size 10 and headerSize 2 leads
                    // to offset 20.
                    offset += size + headerSize + 8;
                    continue;
                }

                // The hash is masked to its low 24 bits for comparison with the checksum, which is
                // built from three stored bytes.
                int check = Murmur3Hash.hash(buffer, offset + 8 + headerSize, size) & 0x00FFFFFF;

                if (checksum == check) {
                    result = new byte[size];
                    // Advancing past the 8-byte header here makes the copy start where the hashed
                    // range started.
                    offset += 8;
                    System.arraycopy(buffer, offset + headerSize, result, 0, size);
                }
                else {
                    Logger.logError(logTag, "Checksum error: " + checksum + " <> " + check);
                }

                // Ends after the first block of the requested type, matched or not.
                break;
            }
        } catch (Exception e){
            Logger.logError(logTag, e.getMessage());
        }

        return result;

    }

    /**
     * Takes the first line that starts with key and returns the rest after key and a space, so key
     * version on the line "version 1.2.3" gives 1.2.3. Returns null if no line matches or the
     * manifest is empty.
     */
    public String getManifestValue(String key) {
        String result=null;
        try {
            InputStream is=new ByteArrayInputStream(this.manifestBytes);

            if (is!=null) {
                // prepare the manifest for reading
                InputStreamReader reader = new InputStreamReader(is);
                BufferedReader buffReader = new BufferedReader(reader);

                String line;
                try {
                    // The loop ends at the first match, because result becomes non-null.
                    while (result==null && (line = buffReader.readLine()) != null) {
                        //Clean up the line and process
                        line=line.replaceAll("\uFEFF", "").trim();
                        if (line.startsWith(key)) {
                            // replaceFirst treats key as a regular expression; appid and version
                            // contain no special characters.
                            line=line.replaceFirst(key+" ","").trim();
                            result = line;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(logTag,e.getMessage());
                } finally {
                    buffReader.close();
                    reader.close();
                    is.close();
                }
            }
        } catch (Exception e) {
            Logger.logError(logTag,e.getMessage());
        }

        return result;
    }
}
