/*
 * Reads a file in fixed-size blocks for the Bluetooth file transfer, keeping all of its state in
 * static fields shared by every caller. openFile must come first: it fixes the block size, opens
 * the stream and zeroes bytesSent. Callers then loop on hasRemaining and readBlock until bytesSent
 * reaches fileSize. reset closes the stream and clears the file, size and buffer.
 */
package com.fennolor.apps.sbxconsole;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FirmwareSender {

    public static File currentFile = null;
    static int fileSize = 0;
    private static byte[] buffer = null;
    private static FileInputStream inputStream = null;
    private static int blockSize = 16;
    static int bytesSent = 0;

    public static void reset() {
        try {
            currentFile = null;
            fileSize = 0;
            buffer = null;
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean openFile(File file) throws FileNotFoundException {
        boolean isOk = false;
        // Check input
        if ((file == null) || (file.length() <= 0))
            return isOk;
        // Determine block size
        blockSize = SbxBluetoothManager.getFileTransferMaxDataSize();
        // On -1 the method returns false before any existing stream or state is touched.
        if (blockSize == -1) {
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[FileSender] getFileTransferMaxDataSize() -1");
            return false;
        } else
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[FileSender] getFileTransferMaxDataSize() " + blockSize);
        // The block size is capped at two below maxPayloadSize. For example, a maxPayloadSize of
        // 64 with a reported 100 gives 62-byte blocks.
        if (blockSize > (SbxBluetoothManager.maxPayloadSize - 2)) blockSize = (SbxBluetoothManager.maxPayloadSize - 2);
        // Close last file if necessary
        if (inputStream != null)
            reset();
        inputStream = new FileInputStream(file);
        currentFile = file;
        fileSize = (int) file.length();
        buffer = new byte[blockSize];
        bytesSent = 0;
        isOk = true;
        return isOk;
    }

    public static boolean hasRemaining() {
        return bytesSent < fileSize;
    }

    public static byte[] readBlock() throws IOException {
        byte[] block = null;
        if ((currentFile != null) &&
                (fileSize > 0) &&
                (buffer != null) &&
                (inputStream != null) &&
                hasRemaining()) {
            // read may fill less than the whole buffer, so only readByteCount bytes count toward
            // bytesSent and are wrapped. When the stream is at its end, or a precondition fails,
            // null is returned.
            int readByteCount = inputStream.read(buffer);
            if (readByteCount != -1) {
                bytesSent += readByteCount;
                boolean lastBlock = !hasRemaining();
                block = SbxBluetoothManager.getFileDataBlk(buffer, readByteCount, lastBlock);
            }
        }
        return block;
    }
}
