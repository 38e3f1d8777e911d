/*
 * Builds voice-preview command frames using the same layout as the speaker-addon frames: byte 90,
 * endpoint 159, a one-byte data length, then the command code and its one-byte arguments. Only the
 * low 8 bits of each int argument are sent.
 */
package com.fennolor.ctprotocol;

import com.fennolor.speakeraddons.VoicePreviewCommand;

class VoicePreviewEncoder {

    private static void writeHeader(byte[] data, int endpointId, int dataLength) {
        data[0] = 90;
        data[1] = (byte) endpointId;
        data[2] = (byte) dataLength;
    }

    static byte[] buildGetVoicePreviewEnableStateCommand(int slotAppId) {
        byte[] data = new byte[5];
        int dataLen = 2;
        writeHeader(data, 159, dataLen);
        data[3] = (byte) VoicePreviewCommand.GET_VOICE_PREVIEW_ENABLE_STATE.getCode();
        data[4] = (byte) slotAppId;
        return data;
    }

    /**
     * dataLen 3 is the command, slot and preview state bytes.
     */
    static byte[] buildSetVoicePreviewEnableStateCommand(int slotAppId, int preview) {
        byte[] data = new byte[6];
        int dataLen = 3;
        writeHeader(data, 159, dataLen);
        data[3] = (byte) VoicePreviewCommand.SET_VOICE_PREVIEW_ENABLE_STATE.getCode();
        data[4] = (byte) slotAppId;
        data[5] = (byte) preview;
        return data;
    }
}
