/*
 * Builds speaker-addon command frames. Each frame is byte 90, endpoint 154, a one-byte data length
 * and then that many data bytes, with multi-byte numbers written low byte first. The install and
 * post builders send a payload in chunks across repeated calls, sharing the static payloadOffset:
 * action 1 resets it and starts a transfer, each action 2 call emits the next chunk, and the call
 * that finds nothing left returns null and resets it. Chunk sizes come from the value
 * ProtocolManager.getMaxRetries() returns, used here as the packet size.
 */
package com.fennolor.ctprotocol;

import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.speakeraddons.SpeakerAddonsCommand;
import com.fennolor.util.Logger;
import com.fennolor.util.Murmur3Hash;

import java.util.ArrayList;

class SpeakerAddonsEncoder {

    private static final int DEFAULT_PAYLOAD_OFFSET = 0;
    /**
     * Shared by both chunked transfers, so one transfer must end before another starts or the
     * offsets would mix.
     */
    private static int payloadOffset;

    /**
     * Packs addon ids into as many frames as needed; an empty list gives an empty result.
     */
    static ArrayList<byte[]> buildUninstallSpeakerAddonsPackets(ArrayList<AddonPackage> spkAddonsList) {
        Logger.logDebug("CtProtocolMgr.EncodeSpeakerAddons", "uninstallSpeakerAddons() - spkAddonsList size: " + spkAddonsList.size());
        ArrayList<byte[]> commands = new ArrayList<>();
        byte[] data = null;
        int all = spkAddonsList.size(); // addons not yet written

        int pktSiz = ProtocolManager.getInstance().getMaxRetries();
        // Each frame spends 2 bytes on command and count, then 4 per id. With a packet size of 20,
        // present is 4, so 10 addons give frames of 4, 4 and 2 ids. A packet size below 6 makes
        // present 0, and writing the first id then overruns the 5-byte frame.
        int present = (int) Math.floor((pktSiz - 2) / 4);

        int i = 0;

        for (AddonPackage spkAddon : spkAddonsList) {
            if (i == 0) {
                // A new frame is sized for only the ids still unwritten, so the last frame is not
                // padded.
                int count = all > present ? present : all;
                int dataLen = 2 + 4 * count;
                data = new byte[dataLen + 3];
                writeHeader(data, 154, dataLen);
                data[3] = (byte) SpeakerAddonsCommand.UNINSTALL_SPEAKER_ADDONS.getCode();
                data[4] = (byte) count;
            }

            data[5 + i * 4] = (byte) spkAddon.appId;
            data[6 + i * 4] = (byte) (spkAddon.appId >> 8);
            data[7 + i * 4] = (byte) (spkAddon.appId >> 16);
            data[8 + i * 4] = (byte) (spkAddon.appId >> 24);
            all--;
            i++;

            // The frame is complete when every addon is written or it is full; resetting i makes
            // the next addon open a fresh frame.
            if (all == 0 || i == present) {
                commands.add(data);
                i = 0;
            }
        }

        return commands;
    }

    /**
     * The length field keeps only the low 8 bits of dataLength, so callers keep it at 255 or less.
     */
    private static void writeHeader(byte[] data, int endpointId, int dataLength) {
        data[0] = 90;
        data[1] = (byte) endpointId;
        data[2] = (byte) dataLength;
    }

    /**
     * dataLen 1 covers just the command byte.
     */
    static byte[] buildGetSpeakerAddonsListCommand() {
        byte[] data = new byte[4];
        int dataLen = 1;
        writeHeader(data, 154, dataLen);
        data[3] = (byte) SpeakerAddonsCommand.GET_SPEAKER_ADDONS_LIST.getCode();
        return data;
    }

    /**
     * dataLen 5 is the command byte plus the four-byte appId.
     */
    static byte[] buildSetActiveSpeakerAddonsCommand(int appId) {
        byte[] data = new byte[8];
        int dataLen = 5;
        writeHeader(data, 154, dataLen);
        data[3] = (byte) SpeakerAddonsCommand.SET_ACTIVE_SPEAKER_ADDONS.getCode();
        data[4] = (byte) appId;
        data[5] = (byte) (appId >> 8);
        data[6] = (byte) (appId >> 16);
        data[7] = (byte) (appId >> 24);
        return data;
    }

    /**
     * Only the low byte of slotAppId is sent, followed by start and length as four bytes each,
     * giving dataLen 10.
     */
    static byte[] buildGetSpeakerAddonsCommand(int slotAppId, int start, int length) {
        byte[] data = new byte[13];
        int dataLen = 10;
        writeHeader(data, 154, dataLen);
        data[3] = (byte) SpeakerAddonsCommand.GET_SPEAKER_ADDONS.getCode();
        data[4] = (byte) slotAppId;
        data[5] = (byte) start;
        data[6] = (byte) (start >> 8);
        data[7] = (byte) (start >> 16);
        data[8] = (byte) (start >> 24);
        data[9] = (byte) length;
        data[10] = (byte) (length >> 8);
        data[11] = (byte) (length >> 16);
        data[12] = (byte) (length >> 24);
        return data;
    }

    /**
     * slotAppId selects the action here; any value other than 1 or 2 returns null without touching
     * the offset.
     */
    static byte[] buildPostSpeakerAddonsDataCommand(
            int slotAppId, int start, int crc32, int fileID, byte[] payload) {
        byte[] data = null;
        int payloadLen = 253;
        Logger.logDebug("CtProtocolMgr.EncodeSpeakerAddons", "postSpeakerAddonsData() - action: " + slotAppId);
        if (slotAppId == 1) { // first package
            if (payload == null) {
                return data;
            }

            resetPayloadOffset(); // reset payload offset

            int pktSiz = ProtocolManager.getInstance().getMaxRetries();
            // The first frame spends 12 data bytes on fields: command, last flag, start (4), low
            // 16 bits of crc32, fileID, low 16 bits of the total length and the chunk length. With
            // a packet size of 100 and a 300-byte payload, this chunk is 88 bytes with flag 128,
            // and follow-ups carry 97, 97 and 18 bytes.
            payloadLen = pktSiz - 12;
            if (payloadLen > 255 - 12) { // dataLen must fit the one-byte header field
                payloadLen = 255 - 12;
            }
            if (payloadOffset + payloadLen > payload.length) { // only what is left of the payload
                payloadLen = payload.length - payloadOffset;
            }
            int dataLen = 12 + payloadLen;
            data = new byte[dataLen + 3];
            writeHeader(data, 154, dataLen);
            data[3] = (byte) SpeakerAddonsCommand.POST_SPEAKER_ADDONS_DATA.getCode();
            // 129 marks the last chunk, 128 a chunk with more to follow
            data[4] = (byte) (payloadOffset + payloadLen < payload.length ? 128 : 129);
            data[5] = (byte) start;
            data[6] = (byte) (start >> 8);
            data[7] = (byte) (start >> 16);
            data[8] = (byte) (start >> 24);
            data[9] = (byte) crc32;
            data[10] = (byte) (crc32 >> 8);
            data[11] = (byte) fileID;
            data[12] = (byte) payload.length;
            data[13] = (byte) (payload.length >> 8);
            data[14] = (byte) payloadLen;
            System.arraycopy(payload, payloadOffset, data, 15, payloadLen);
            // Advancing the offset lets the next action-2 call continue from here.
            payloadOffset += payloadLen;
        } else if (slotAppId == 2) { // follow up package
            if (payload == null) {
                return data;
            }

            int pktSiz = ProtocolManager.getInstance().getMaxRetries();
            // Follow-up frames need only command, last flag and chunk length, leaving pktSiz - 3
            // bytes for data.
            payloadLen = pktSiz - 3;
            if (payloadLen > 255 - 3) { // dataLen must fit the one-byte header field
                payloadLen = 255 - 3;
            }
            if (payloadOffset + payloadLen > payload.length) {  // only what is left of the payload
                payloadLen = payload.length - payloadOffset;
            }
            // Zero or fewer bytes left means the previous frame was the last one; null signals the
            // end, and the offset is reset for the next transfer.
            if (payloadLen > 0) {
                int dataLen = 3 + payloadLen;
                data = new byte[dataLen + 3];
                writeHeader(data, 154, dataLen);
                data[3] = (byte) SpeakerAddonsCommand.POST_SPEAKER_ADDONS_DATA.getCode();
                data[4] = (byte) (payloadOffset + payloadLen < payload.length ? 128 : 129);
                data[5] = (byte) payloadLen;
                System.arraycopy(payload, payloadOffset, data, 6, payloadLen);
                payloadOffset += payloadLen;
            } else {
                data = null;
                resetPayloadOffset();
            }
        }
        return data;
    }

    /**
     * command 1 builds a header frame without payload bytes, command 2 builds the next data chunk,
     * and command 3 ends the transfer; other values return null. slotAppId is read as an
     * AddonFileType code and picks whether the manifest or the packed bytes are sent.
     */
    static byte[] buildInstallSpeakerAddonsCommand(int command, int slotAppId, AddonPackage spkAddon) {
        byte[] data = null;
        byte[] payload = null;
        int crc32 = 0;
        Logger.logDebug("CtProtocolMgr.EncodeSpeakerAddons", "installSpeakerAddons() - action: " + command);

        if (command == 1) { // first package
            if (spkAddon == null) {
                return data;
            }

            AddonFileType fileType = AddonFileType.fromCode(slotAppId);
            switch (fileType) {
                case MANIFEST:
                    if (spkAddon.manifestBytes.length != 0) {
                        payload = spkAddon.manifestBytes;
                        crc32 = payload.length;
                        // The checksum is Murmur3Hash.hash over the payload with the payload
                        // length as second argument. crc32 temporarily holds that length before it
                        // is replaced by the result.
                        int checksum = Murmur3Hash.hash(payload, crc32);
                        Logger.logDebug("CtProtocolMgr.EncodeSpeakerAddons", "installSpeakerAddons() - checksum: " + checksum);
                        payload = spkAddon.manifestBytes;
                        crc32 = checksum;
                    } else {
                        return data;
                    }
                    break;
                case PACKED_FILE:
                    if (spkAddon.packedBytes.length != 0) {
                        payload = spkAddon.packedBytes;
                        crc32 = payload.length;
                        int checksum = Murmur3Hash.hash(payload, crc32);
                        Logger.logDebug("CtProtocolMgr.EncodeSpeakerAddons", "installSpeakerAddons() - checksum: " + checksum);
                        payload = spkAddon.packedBytes;
                        crc32 = checksum;
                    } else {
                        return data;
                    }
                    break;
                default:
                    return data;
            }

            resetPayloadOffset(); // reset payload offset

            // The static progress fields restart at zero for each new install.
            AddonPackage.scale = 0.0f; // reset the progress
            AddonPackage.scratchCount = 0;

            // 14 data bytes: command, file type, appId, payload length and checksum, the last
            // three as four bytes each.
            int dataLen = 14;
            data = new byte[dataLen + 3];
            writeHeader(data, 154, dataLen);
            data[3] = (byte) SpeakerAddonsCommand.INSTALL_SPEAKER_ADDONS.getCode();
            data[4] = (byte) slotAppId;
            data[5] = (byte) spkAddon.appId;
            data[6] = (byte) (spkAddon.appId >> 8);
            data[7] = (byte) (spkAddon.appId >> 16);
            data[8] = (byte) (spkAddon.appId >> 24);
            data[9] = (byte) (payload.length);
            data[10] = (byte) (payload.length >> 8);
            data[11] = (byte) (payload.length >> 16);
            data[12] = (byte) (payload.length >> 24);
            data[13] = (byte) (crc32);
            data[14] = (byte) (crc32 >> 8);
            data[15] = (byte) (crc32 >> 16);
            data[16] = (byte) (crc32 >> 24);
        } else if (command == 2) { // follow up package
            if (spkAddon == null) {
                return data;
            }

            AddonFileType fileType = AddonFileType.fromCode(slotAppId);
            switch (fileType) {
                case MANIFEST:
                    if (spkAddon.manifestBytes.length != 0) {
                        payload = spkAddon.manifestBytes;
                    } else {
                        return data;
                    }
                    break;
                case PACKED_FILE:
                    if (spkAddon.packedBytes.length != 0) {
                        payload = spkAddon.packedBytes;
                    } else {
                        return data;
                    }
                    break;
                default:
                    return data;
            }

            int pktSiz = ProtocolManager.getInstance().getMaxRetries();
            // Install chunks have no command byte: data[3] is the last flag (128 more, 129 last)
            // and data[4] the chunk length. The cap of 253 keeps dataLen at most 255.
            int payloadLen = pktSiz - 2;
            if (payloadLen > 253) {
                payloadLen = 253;
            }
            if (payloadOffset + payloadLen > payload.length) {
                payloadLen = payload.length - payloadOffset;
            }
            if (payloadLen > 0) {
                int dataLen = 2 + payloadLen;
                data = new byte[dataLen + 3];
                writeHeader(data, 154, dataLen);
                data[3] = (byte) (payloadOffset + payloadLen < payload.length ? 128 : 129);
                data[4] = (byte) payloadLen;
                System.arraycopy(payload, payloadOffset, data, 5, payloadLen);
                payloadOffset += payloadLen;

                // Progress in percent: after 250 of 500 bytes, scale is 50.0.
                AddonPackage.scale = 100.0f * payloadOffset / payload.length;
                AddonPackage.scratchCount = payload.length;
            } else {
                data = null;
                resetPayloadOffset();
            }
        } else if (command == 3) {
            // Clears the offset so a later transfer starts from zero; the frame carries the fixed
            // bytes 0x82 and 0.
            resetPayloadOffset(); // reset payload offset

            int dataLen = 2;
            data = new byte[dataLen + 3];
            writeHeader(data, 154, dataLen);
            data[3] = (byte) 0x82;
            data[4] = 0;
        }
        return data;
    }

    /**
     * Like uninstall, but each frame has an extra byte 5 that is 1 while more addons remain than
     * this frame holds, and ids start at byte 6.
     */
    static ArrayList<byte[]> buildReorderSpeakerAddonsPackets(ArrayList<AddonPackage> spkAddonsList) {
        Logger.logDebug("CtProtocolMgr.EncodeSpeakerAddons", "reorderSpeakerAddons() - spkAddonsList size: " + spkAddonsList.size());
        ArrayList<byte[]> commands = new ArrayList<>();
        byte[] data = null;
        int all = spkAddonsList.size(); // addons not yet written

        int pktSiz = ProtocolManager.getInstance().getMaxRetries();
        // With a packet size of 20, present is 4; six addons give a frame of 4 ids with flag 1,
        // then a frame of 2 ids with flag 0.
        int present = (int) Math.floor((pktSiz - 3) / 4);

        int i = 0;

        for (AddonPackage spkAddon : spkAddonsList) {
            if (i == 0) {
                int count = all > present ? present : all;
                int dataLen = 3 + 4 * count;
                data = new byte[dataLen + 3];
                writeHeader(data, 154, dataLen);
                data[3] = (byte) SpeakerAddonsCommand.REORDER_SPEAKER_ADDONS.getCode();
                data[4] = (byte) count;
                data[5] = (byte) (all > present ? 1 : 0);
            }

            data[6 + i*4] = (byte) spkAddon.appId;
            data[7 + i*4] = (byte) (spkAddon.appId >> 8);
            data[8 + i*4] = (byte) (spkAddon.appId >> 16);
            data[9 + i*4] = (byte) (spkAddon.appId >> 24);
            all--;
            i++;

            if (all == 0 || i == present) {
                commands.add(data);
                i = 0;
            }
        }

        return commands;
    }

    /**
     * Reuses the GET_SPEAKER_ADDONS code and puts the CANCEL file type code in the slot byte.
     */
    static byte[] buildCancelSpeakerAddonsCommand() {
        byte[] data = new byte[5];
        int dataLen = 2;
        writeHeader(data, 154, dataLen);
        data[3] = (byte) SpeakerAddonsCommand.GET_SPEAKER_ADDONS.getCode();
        data[4] = (byte) AddonFileType.CANCEL.getCode();
        return data;
    }

    /**
     * Single-byte command frame, like the other parameterless getters below.
     */
    static byte[] buildGetSpeakerAddonsMemInfoCommand() {
        byte[] data = new byte[4];
        int dataLen = 1;
        writeHeader(data, 154, dataLen);
        data[3] = (byte) SpeakerAddonsCommand.GET_SPEAKER_ADDONS_MEM_INFO.getCode();
        return data;
    }

    static byte[] buildGetActiveSpeakerAddonsCommand() {
        byte[] data = new byte[4];
        int dataLen = 1;
        writeHeader(data, 154, dataLen);
        data[3] = (byte) SpeakerAddonsCommand.GET_ACTIVE_SPEAKER_ADDONS.getCode();
        return data;
    }

    static byte[] buildGetSpeakerAddonsStatusCommand() {
        byte[] data = new byte[4];
        int dataLen = 1;
        writeHeader(data, 154, dataLen);
        data[3] = (byte) SpeakerAddonsCommand.GET_SPEAKER_ADDONS_STATUS.getCode();
        return data;
    }

    /**
     * Called when a transfer starts and after its last chunk, so each payload is read from byte 0.
     */
    private static void resetPayloadOffset() {
        payloadOffset = DEFAULT_PAYLOAD_OFFSET;
    }
}
