/*
 * Decodes response packets from a connected speaker and builds the request packets sent to it,
 * reporting each decoded result as an event. Raw bytes enter through postReceivedBytes, which
 * queues them on sendHandler. handleResponse2 checks the packet and passes it to responseHandler,
 * and processResponse2 picks a branch by the command byte. Each result goes to replyHandler
 * through dispatchResult as a ProtocolEvent. Replies that come in several frames (folder names,
 * file info, preset lists, add-on lists, add-on file transfers) build up in instance fields across
 * calls and send EXTEND_TIMEOUT until the final frame arrives. Several request builders also reset
 * or prime that shared state, so a query's builder must run before its reply is parsed.
 */
package com.fennolor.ctprotocol;

import android.content.Context;
import android.os.Message;

import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.speakeraddons.BlockState;
import com.fennolor.speakeraddons.BlockType;
import com.fennolor.speakeraddons.DeviceModeCommand;
import com.fennolor.speakeraddons.DeviceNameCommand;
import com.fennolor.speakeraddons.MegaphoneCommand;
import com.fennolor.speakeraddons.MemoryInfoCommand;
import com.fennolor.speakeraddons.PlayMode;
import com.fennolor.speakeraddons.PlaybackQuery;
import com.fennolor.speakeraddons.PlaybackSource;
import com.fennolor.speakeraddons.PresetCommand;
import com.fennolor.speakeraddons.ShortcutCommand;
import com.fennolor.speakeraddons.SpeakerAddonsCommand;
import com.fennolor.speakeraddons.VoiceFxScope;
import com.fennolor.speakeraddons.VoiceFxTarget;
import com.fennolor.speakeraddons.VoicePreviewCommand;
import com.fennolor.speakeraddons.VoicePreviewState;
import com.fennolor.speakeraddons.VoiceType;
import com.fennolor.util.Murmur3Hash;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide singleton that is also an Observable; the notifyObservers override below sets the
 * changed flag itself, so every call reaches the registered observers.
 */
public class ProtocolManager extends Observable {

    /**
     * Created eagerly when the class loads, so loading the class also builds the response handler
     * and starts the I/O thread in the constructor.
     */
    private static ProtocolManager instance = new ProtocolManager();
    /**
     * Stays null until init2 receives a non-null context; here it serves as a guard so only the
     * first init2 call takes effect.
     */
    private Context context = null;
    /**
     * Built in the constructor before the I/O thread starts; handleResponse2 forwards every packet
     * that passes its length checks to it.
     */
    private ResponseHandler responseHandler = null;
    /**
     * Target of postReceivedBytes; null until initHandlers runs, and postReceivedBytes
     * dereferences it without a check.
     */
    private ProtocolHandler sendHandler = null;
    /**
     * Target of dispatchResult for every decoded result and every EXTEND_TIMEOUT; null until
     * initHandlers runs, and dispatchResult dereferences it without a check.
     */
    private NotificationHandler replyHandler = null;
    /**
     * The thread is created with this manager and started in the constructor; init2 later calls
     * getLooper2 on it once.
     */
    private LooperThread ioThread;

    /**
     * Only stored and returned here; reset restores 0x10, which is the same value as this default.
     */
    private int maxRetries = 16; //Default number of max retries for commands

    /**
     * Write position in transferBuffer during an add-on transfer; -1 means no transfer is open,
     * and any value of 0 or more lets the follow-on data blocks be accepted.
     */
    int transferOffset = -1;
    /**
     * Set by buildTransferPacket to the requested type; the GET_SPEAKER_ADDONS header reply must
     * carry the same type, or the download is not started.
     */
    int transferType = -1;
    /**
     * Checksum from the GET_SPEAKER_ADDONS header reply; the LAST_BLOCK branch compares it with a
     * Murmur3 hash of the whole received buffer.
     */
    int transferChecksum = -1;
    /**
     * Id of the add-on being moved; set by buildTransferPacket for downloads or from the first
     * POST data block, and compared with the appId of the finished download.
     */
    int transferId = -1;
    /**
     * Set by buildTransferPacket and reset to -1 with the other transfer fields; nothing in this
     * class reads it.
     */
    int transferStatus = -1;

    //for Post Speaker Addons Data
    int transactionId = -1;
    /**
     * Error code carried in the first POST_SPEAKER_ADDONS_DATA block and returned with the
     * assembled data.
     */
    int transferErrorCode = -1;
    /**
     * Receives the transferred add-on bytes, sized from the declared file size or combined length;
     * null whenever no transfer is open.
     */
    byte[] transferBuffer = null;
    /**
     * Collects list items across GET_SPEAKER_ADDONS_LIST frames until a frame reports no more; a
     * copy is sent, then the list is cleared.
     */
    ArrayList<AddonPackage> speakerAddonsList = new ArrayList<AddonPackage>();
    /**
     * Holds UTF-16LE fragments of a multi-frame folder name reply; an empty array means no
     * fragment is pending. The three buffers below follow the same rule for their own queries.
     */
    byte[] playbackFolderBuffer = new byte[0];
    byte[] playbackFileInfoBuffer = new byte[0];
    byte[] recordPlaybackFolderBuffer = new byte[0];
    byte[] recordPlaybackFileInfoBuffer = new byte[0];

    /**
     * Collects preset ids across GET_SUPPORTED_PRESETS frames until a frame's remaining count is
     * zero.
     */
    ArrayList<VoiceType> supportedPresets = new ArrayList<>();

    /**
     * Private default constructor
     */
    private ProtocolManager() {
        // Runs before the I/O thread starts, so responseHandler already exists when the thread
        // begins.
        initResponseHandler();
        // The thread receives this manager while the constructor is still running.
        ioThread = new LooperThread(this);
        ioThread.start();//start looper thread
    }

    /**
     * Retrieves the singleton instance of the ProtocolManager
     * @return ProtocolManager singleton
     */
    public static ProtocolManager getInstance() {
        // Never null, because the field is set when the class loads.
        return instance;
    }

    private void initResponseHandler() {
        // Hands the handler a back reference to this manager.
        responseHandler = new ResponseHandler(this);
    }

    void initHandlers() {
        // Must run before postReceivedBytes or dispatchResult is used, since both send through
        // these handlers without null checks.
        this.sendHandler = new ProtocolHandler(this);
        this.replyHandler = new NotificationHandler(this);
    }

    /**
     * Rejects a null context with IllegalArgumentException; only the first non-null context is
     * stored, and later calls only log.
     */
    public void init2(Context context) {
        com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "init()");
        if (context == null) {
            throw new IllegalArgumentException("init() with null context");
        }

        if (this.context == null) {
            this.context = context;
            // Runs only on the first successful init, together with storing the context.
            ioThread.getLooper2();
        } else {
            com.fennolor.util.Logger.logDebug("CtProtocolMgr", "init() - context is already set");
        }
    }

    /**
     * Wraps the message type and result array in a ProtocolEvent and queues it with what code 1;
     * objIn is null for EXTEND_TIMEOUT events.
     */
    void dispatchResult(MessageType type, Object[] objIn) {
        ProtocolEvent event = new ProtocolEvent(type, objIn);
        // Message.obtain reuses a pooled Message bound to replyHandler, with the event as its obj.
        Message m = Message.obtain(replyHandler, 1, event); //create and assign a message with handler in singleton Protocol Manager
        replyHandler.sendMessage(m);
    }

    /**
     * Queues the bytes instead of parsing them here; the size goes in arg1 and the array in obj,
     * with what code 1.
     */
    public void postReceivedBytes(byte[] data, int processSize) {
        Message m = Message.obtain(sendHandler, 1, processSize, 0, data);
        sendHandler.sendMessage(m);
    }

    /**
     * Synchronized on this manager, so only one packet is checked and forwarded at a time. It
     * drops a null array, one shorter than 3 bytes (index 0, command at 1, payload length at 2),
     * or one whose length differs from processSize. For example, a 7-byte array sent with
     * processSize 8 is logged and ignored.
     */
    synchronized void handleResponse2(byte[] readbuf, int processSize) {
        // Converts the whole packet to hex for the verbose log on every call, whatever the log
        // level.
        com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "handleResponse() - readbuf: " + com.fennolor.util.HexFormat.toHex(readbuf));

        if (readbuf == null || readbuf.length < 3 || readbuf.length != processSize) {
            com.fennolor.util.Logger.logError("CtProtocolMgr", "[RESPONSE_IN] Error in response packet. Length:" + processSize);
            return;
        }
        // Forwarded only after the checks above; any per-command decoding that follows relies on
        // at least these three header bytes.
        responseHandler.process(readbuf);
    }

    /**
     * Packet layout: byte 1 is the command, byte 2 is the payload length, and the payload starts
     * at byte 3, where most branches keep a sub-command. Each branch reads fixed offsets, and the
     * check below only proves that the declared payload fits in processSize.
     */
    void processResponse2(byte[] readbuf, int processSize) {
        final int cmdCode = ByteUtils.toUnsignedByte(readbuf[1]);
        final int payloadLength = ByteUtils.toUnsignedByte(readbuf[2]);
        com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "processResponse() - command: " + com.fennolor.util.HexFormat.toHex((byte) cmdCode) + ", payload length: " + payloadLength);

        // The header is 3 bytes, so a payload length of 10 needs at least 13 bytes; a shorter
        // packet is logged and dropped.
        if ((payloadLength + 3) > processSize) {
            com.fennolor.util.Logger.logError("CtProtocolMgr", "Response length does not match expected length");
            return;
        } else if (payloadLength == 0) {
            com.fennolor.util.Logger.logError("CtProtocolMgr", "Zero payload length. Nothing to process.");
            return;
        }

        // Acknowledgement layout: byte 3 is the command being acknowledged, byte 4 is its status,
        // and any bytes from 5 onward are extra data.
        if (cmdCode == 2) {
            //ACKNOWLEDGE COMMAND
            int ackCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            int ackStatus = ByteUtils.toUnsignedByte(readbuf[4]);
            byte[] ackData = new byte[0];
            // Extra data is everything after byte 4, for example 3 bytes when processSize is 8;
            // with 5 bytes or fewer, ackData stays empty.
            if (processSize > 5) {
                ackData = new byte[processSize - 5];
                System.arraycopy(readbuf, 5, ackData, 0, (processSize - 5));
            }

            int speakerAddonErrorCode = -1;
            // When a speaker add-on command is acknowledged in exactly 6 bytes, byte 4 becomes the
            // add-on error code and byte 5 the status. In every other case the error code stays
            // -1.
            if (ackCmd == 154 && processSize == 6) { // speaker addons acknowledgement: error code followed by status
                speakerAddonErrorCode = ByteUtils.toUnsignedByte(readbuf[4]);
                ackStatus = ByteUtils.toUnsignedByte(readbuf[5]);
                ackData = new byte[0];
            }

            com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Acknowledgement - ackCmdId: " + com.fennolor.util.HexFormat.toHex((byte) ackCmd)
                    + ", ackStatus: " + com.fennolor.util.HexFormat.toHex((byte) ackStatus) + ", data: " + com.fennolor.util.HexFormat.toHex(ackData));

            // Result order: command code, acknowledged command, status, extra data, add-on error
            // code.
            Object[] objOut = new Object[]{cmdCode, ackCmd, ackStatus, ackData, speakerAddonErrorCode};
            dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);

        } else if (cmdCode == 156) {
            // device mode commands
            final int deviceCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            // Sub-command in byte 3; only GET_DEVICE_MODE is decoded, and every other code is
            // logged as unknown.
            switch (DeviceModeCommand.fromCode(deviceCmd)) {
                case GET_DEVICE_MODE: {
                    int deviceMode = ByteUtils.toUnsignedByte(readbuf[4]);
                    // Mode comes from byte 4 and state from the four bytes 5 to 8, joined by
                    // ByteUtils.toUnsignedInt.
                    int deviceState = ByteUtils.toUnsignedInt(readbuf[5], readbuf[6], readbuf[7], readbuf[8]);
                    Object[] objOut = new Object[]{cmdCode, DeviceModeCommand.GET_DEVICE_MODE, PlaybackSource.fromCode(deviceMode), deviceState};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                }
                default:
                    com.fennolor.util.Logger.logError("CtProtocolMgr", "Unknown opration in response!");
                    break;
            }
        } else if (cmdCode == 157) {
            // playback and record queries
            final int playbackCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            // Sub-command in byte 3 selects one of several playback or record queries; an unknown
            // code is only logged.
            switch (PlaybackQuery.fromCode(playbackCmd)) {
                case GET_PLAYBACK_FOLDER_NAME: {
                    // A zero in byte 4 marks the final fragment; any other value means more frames
                    // follow.
                    final boolean isEndFrame = ByteUtils.toUnsignedByte(readbuf[4]) == 0;
                    String folderName = "";

                    // Locks the array object currently in the field, which this block replaces, so
                    // the monitor held can differ from call to call.
                    synchronized (playbackFolderBuffer) {
                        int lengthData = 0;
                        int lengthPDUData = 0;

                        // On the first fragment, the two payload bytes at indexes 3 and 4
                        // (sub-command and frame flag) are not text. A payload length of 20
                        // therefore yields 18 text bytes, copied from readbuf indexes 5 to 22.
                        if (playbackFolderBuffer.length == 0) {
                            playbackFolderBuffer = new byte[payloadLength - 2];
                        } else {
                            // Later fragments grow the buffer by copying the old bytes into a
                            // larger array, so text from earlier frames stays in front.
                            lengthData = playbackFolderBuffer.length;
                            lengthPDUData = payloadLength - 2;
                            byte[] copyBytesData = new byte[lengthData];
                            System.arraycopy(playbackFolderBuffer, 0, copyBytesData, 0, lengthData);

                            playbackFolderBuffer = new byte[lengthData + lengthPDUData];
                            System.arraycopy(copyBytesData, 0, playbackFolderBuffer, 0, copyBytesData.length);
                        }

                        // Text is appended right after the previous fragment's end, at lengthData,
                        // which is 0 for the first fragment.
                        System.arraycopy(readbuf, 5, playbackFolderBuffer, lengthData, (payloadLength - 2));
                        // Decodes the joined bytes only on the final frame, then empties the
                        // buffer so the next query starts clean.
                        if (isEndFrame) {
                            try {
                                folderName = new String(playbackFolderBuffer, "UTF-16LE");
                            } catch (UnsupportedEncodingException e) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", e.getMessage());
                            }
                            playbackFolderBuffer = new byte[0];
                        }
                    }
                    // A non-final frame leaves the name empty and only extends the caller's
                    // timeout. A final frame that decodes to an empty string also ends up here, so
                    // no result is sent for it.
                    if (!folderName.isEmpty()) {
                        com.fennolor.util.Logger.logDebug("CtProtocolMgr", "folderName: " + folderName);
                        Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_PLAYBACK_FOLDER_NAME, folderName};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    } else {
                        dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                    }

                    break;
                }
                // Same fragment assembly as the folder name case, with its own buffer, so a file
                // info reply and a folder name reply can build up side by side.
                case GET_PLAYBACK_FILE_INFO: {
                    // A zero in byte 4 marks the last file info fragment.
                    final boolean isEndFrame = ByteUtils.toUnsignedByte(readbuf[4]) == 0;
                    String fileInfo = "";

                    synchronized (playbackFileInfoBuffer) {
                        int lengthData = 0;
                        int lengthPDUData = 0;

                        // Text starts at byte 5, so each frame adds payloadLength minus 2 bytes.
                        if (playbackFileInfoBuffer.length == 0) {
                            playbackFileInfoBuffer = new byte[payloadLength - 2];
                        } else {
                            lengthData = playbackFileInfoBuffer.length;
                            lengthPDUData = payloadLength - 2;
                            byte[] copyBytesData = new byte[lengthData];
                            System.arraycopy(playbackFileInfoBuffer, 0, copyBytesData, 0, lengthData);

                            playbackFileInfoBuffer = new byte[lengthData + lengthPDUData];
                            System.arraycopy(copyBytesData, 0, playbackFileInfoBuffer, 0, copyBytesData.length);
                        }

                        System.arraycopy(readbuf, 5, playbackFileInfoBuffer, lengthData, (payloadLength - 2));
                        // Decoded as UTF-16LE, then the buffer is emptied once the whole text is
                        // joined.
                        if (isEndFrame) {
                            try {
                                fileInfo = new String(playbackFileInfoBuffer, "UTF-16LE");
                            } catch (UnsupportedEncodingException e) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", e.getMessage());
                            }
                            playbackFileInfoBuffer = new byte[0];
                        }
                    }
                    // An empty result means more frames are expected, so the timeout is extended
                    // instead of sending a result.
                    if (!fileInfo.isEmpty()) {
                        com.fennolor.util.Logger.logDebug("CtProtocolMgr", "fileInfo: " + fileInfo);
                        Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_PLAYBACK_FILE_INFO, fileInfo};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    } else {
                        dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                    }

                    break;
                }
                // Reads four bytes from byte 4 and scales them by 1000 into the value reported as
                // milliseconds; for example, 75 becomes 75000. The math is done in long.
                case GET_RECORD_ELAPSE_TIME: {
                    long elapseTime = ByteUtils.toUnsignedInt(readbuf[4], readbuf[5], readbuf[6], readbuf[7]);
                    long elapseTimeMs = elapseTime * 1000;
                    Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_RECORD_ELAPSE_TIME, elapseTimeMs};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                }
                // Record-side file info, built from fragments in recordPlaybackFileInfoBuffer with
                // the same frame flag and offsets as the playback case.
                case GET_RECORD_PLAYBACK_FILE_INFO: {
                    final boolean isEndFrame = ByteUtils.toUnsignedByte(readbuf[4]) == 0;
                    String fileInfo = "";

                    synchronized (recordPlaybackFileInfoBuffer) {
                        int lengthData = 0;
                        int lengthPDUData = 0;

                        // First fragment; the buffer holds payloadLength minus 2 bytes.
                        if (recordPlaybackFileInfoBuffer.length == 0) {
                            recordPlaybackFileInfoBuffer = new byte[payloadLength - 2];
                        } else {
                            lengthData = recordPlaybackFileInfoBuffer.length;
                            lengthPDUData = payloadLength - 2;
                            byte[] copyBytesData = new byte[lengthData];
                            System.arraycopy(recordPlaybackFileInfoBuffer, 0, copyBytesData, 0, lengthData);

                            recordPlaybackFileInfoBuffer = new byte[lengthData + lengthPDUData];
                            System.arraycopy(copyBytesData, 0, recordPlaybackFileInfoBuffer, 0, copyBytesData.length);
                        }

                        System.arraycopy(readbuf, 5, recordPlaybackFileInfoBuffer, lengthData, (payloadLength - 2));
                        // The final frame decodes as UTF-16LE and empties the buffer.
                        if (isEndFrame) {
                            try {
                                fileInfo = new String(recordPlaybackFileInfoBuffer, "UTF-16LE");
                            } catch (UnsupportedEncodingException e) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", e.getMessage());
                            }
                            recordPlaybackFileInfoBuffer = new byte[0];
                        }
                    }
                    if (!fileInfo.isEmpty()) {
                        com.fennolor.util.Logger.logDebug("CtProtocolMgr", "recordPlaybackFileInfo: " + fileInfo);
                        Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_RECORD_PLAYBACK_FILE_INFO, fileInfo};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    } else {
                        dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                    }

                    break;
                }
                // Same four-byte read and scale by 1000 as the record elapsed time.
                case GET_PLAYBACK_ELAPSE_TIME: {
                    long elapseTime = ByteUtils.toUnsignedInt(readbuf[4], readbuf[5], readbuf[6], readbuf[7]);
                    long elapseTimeMs = elapseTime * 1000;
                    Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_PLAYBACK_ELAPSE_TIME, elapseTimeMs};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                }
                // Remaining time, read from bytes 4 to 7 and scaled by 1000 like the elapsed
                // times.
                case GET_RECORD_REMAINING_TIME: {
                    long remainingTime = ByteUtils.toUnsignedInt(readbuf[4], readbuf[5], readbuf[6], readbuf[7]);
                    long remainingTimeMs = remainingTime * 1000;
                    Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_RECORD_REMAINING_TIME, remainingTimeMs};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                }
                // Record-side folder name, built from fragments in recordPlaybackFolderBuffer;
                // getRecordPlaybackFolderName empties that buffer before its query is built.
                case GET_RECORD_PLAYBACK_FOLDER_NAME: {
                    final boolean isEndFrame = ByteUtils.toUnsignedByte(readbuf[4]) == 0;
                    String folderName = "";

                    synchronized (recordPlaybackFolderBuffer) {
                        int lengthData = 0;
                        int lengthPDUData = 0;

                        // First fragment of the record folder name, with text starting at byte 5.
                        if (recordPlaybackFolderBuffer.length == 0) {
                            recordPlaybackFolderBuffer = new byte[payloadLength - 2];
                        } else {
                            lengthData = recordPlaybackFolderBuffer.length;
                            lengthPDUData = payloadLength - 2;
                            byte[] copyBytesData = new byte[lengthData];
                            System.arraycopy(recordPlaybackFolderBuffer, 0, copyBytesData, 0, lengthData);

                            recordPlaybackFolderBuffer = new byte[lengthData + lengthPDUData];
                            System.arraycopy(copyBytesData, 0, recordPlaybackFolderBuffer, 0, copyBytesData.length);
                        }

                        System.arraycopy(readbuf, 5, recordPlaybackFolderBuffer, lengthData, (payloadLength - 2));
                        // The zero frame flag ends the name; the buffer is emptied after decoding.
                        if (isEndFrame) {
                            try {
                                folderName = new String(recordPlaybackFolderBuffer, "UTF-16LE");
                            } catch (UnsupportedEncodingException e) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", e.getMessage());
                            }
                            recordPlaybackFolderBuffer = new byte[0];
                        }
                    }
                    // Non-final frames only extend the timeout.
                    if (!folderName.isEmpty()) {
                        com.fennolor.util.Logger.logDebug("CtProtocolMgr", "recordPlaybackFolderName: " + folderName);
                        Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_RECORD_PLAYBACK_FOLDER_NAME, folderName};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    } else {
                        dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                    }

                    break;
                }
                case GET_PLAYBACK_MODE: {
                    // Single mode byte at index 4, mapped by PlayMode.fromCode.
                    int playbackMode = ByteUtils.toUnsignedByte(readbuf[4]);
                    Object[] objOut = new Object[]{cmdCode, PlaybackQuery.GET_PLAYBACK_MODE, PlayMode.fromCode(playbackMode)};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                }
                default:
                    com.fennolor.util.Logger.logError("CtProtocolMgr", "Unknown opration in response!");
                    break;
            }
        } else if (cmdCode == 158) {
            // memory info commands
            final int memInfoCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            // Sub-command in byte 3; only GET_MEMORY_INFO is decoded.
            switch (MemoryInfoCommand.fromCode(memInfoCmd)) {
                case GET_MEMORY_INFO:
                    // Total and free space are 6-byte fields (bytes 4 to 9 and 10 to 15), padded
                    // with two zero bytes to make the 8 bytes toUnsignedLong takes.
                    long totalSpace = ByteUtils.toUnsignedLong(readbuf[4], readbuf[5], readbuf[6], readbuf[7], readbuf[8], readbuf[9], (byte) 0, (byte) 0);
                    long freeSpace = ByteUtils.toUnsignedLong(readbuf[10], readbuf[11], readbuf[12], readbuf[13], readbuf[14], readbuf[15], (byte) 0, (byte) 0);
                    Object[] objOut = new Object[]{cmdCode, MemoryInfoCommand.GET_MEMORY_INFO, totalSpace, freeSpace};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                default:
                    com.fennolor.util.Logger.logError("CtProtocolMgr", "Unknown opration in response!");
                    break;
            }
        } else if (cmdCode == 159) {
            // preset and voice preview commands
            final int atcCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            // Byte 4 is read before the sub-command is known; it is used as a VoiceFxScope for
            // preset replies and as a VoiceFxTarget for voice preview replies.
            final int arg1 = ByteUtils.toUnsignedByte(readbuf[4]);
            // The same sub-command byte is tested separately against PresetCommand and
            // VoicePreviewCommand; each block runs only when its own fromCode recognises the code.
            if (PresetCommand.fromCode(atcCmd) != PresetCommand.UNKNOWN) {
                switch (PresetCommand.fromCode(atcCmd)) {
                    case GET_ACTIVE_PRESET: {
                        // The preset id takes two bytes (5 and 6), padded with two zero bytes for
                        // toUnsignedInt.
                        int presetID = ByteUtils.toUnsignedInt(readbuf[5], readbuf[6], (byte) 0, (byte) 0);
                        Object[] objOut = new Object[]{cmdCode, PresetCommand.GET_ACTIVE_PRESET, VoiceFxScope.fromCode(arg1), VoiceType.fromCode(presetID)};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                        break;
                    }
                    case GET_SUPPORTED_PRESETS: {
                        int presetCount = ByteUtils.toUnsignedInt(readbuf[5], readbuf[6], (byte) 0, (byte) 0);
                        // Byte 7 counts what is still to come; zero marks the final frame of the
                        // preset list.
                        int total = ByteUtils.toUnsignedByte(readbuf[7]);
                        // each preset id takes 2 bytes
                        for (int index = 8; index <= (payloadLength + 3 - 2); index += 2) {
                            int presetID = ByteUtils.toUnsignedInt(readbuf[index], readbuf[index + 1], (byte) 0, (byte) 0);
                            supportedPresets.add(VoiceType.fromCode(presetID));
                        }
                        // The final frame sends a shallow copy and then clears the list, so the
                        // next query starts empty and the sent list is not emptied under its
                        // receiver.
                        if (total == 0) {
                            Object[] objOut = new Object[]{cmdCode, PresetCommand.GET_SUPPORTED_PRESETS, VoiceFxScope.fromCode(arg1), supportedPresets.clone()};
                            dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                            supportedPresets.clear();
                        } else {
                            // More frames are due, so the collected ids stay in supportedPresets
                            // and only the timeout is extended.
                            dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                        }
                        break;
                    }
                    default:
                        com.fennolor.util.Logger.logError("CtProtocolMgr", "Unknown opration in response!");
                        break;
                }
            }

            // Voice preview replies add a second state byte at index 5.
            if (VoicePreviewCommand.fromCode(atcCmd) != VoicePreviewCommand.UNKNOWN) {
                switch (VoicePreviewCommand.fromCode(atcCmd)) {
                    case GET_VOICE_PREVIEW_ENABLE_STATE:
                        // Byte 5 is mapped to VoicePreviewState; byte 4 gives the target.
                        final int arg2 = ByteUtils.toUnsignedByte(readbuf[5]);
                        Object[] objOut = new Object[]{cmdCode, VoicePreviewCommand.GET_VOICE_PREVIEW_ENABLE_STATE, VoiceFxTarget.fromCode(arg1), VoicePreviewState.fromCode(arg2)};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                        break;
                    default:
                        break;
                }
            }
        } else if (cmdCode == 160) {
            // shortcut and firmware version commands
            final int shortcutCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            // Sub-command in byte 3; codes not known to ShortcutCommand are ignored without a log.
            if (ShortcutCommand.fromCode(shortcutCmd) != ShortcutCommand.UNKNOWN) {
                switch (ShortcutCommand.fromCode(shortcutCmd)) {
                    case GET_SHORTCUT_PRESET: {
                        // The shortcut preset id is the two bytes at 4 and 5, joined by
                        // toUnsignedShort.
                        int presetID = ByteUtils.toUnsignedShort(readbuf[4], readbuf[5]);
                        Object[] objOut = new Object[]{cmdCode, ShortcutCommand.GET_SHORTCUT_PRESET, VoiceType.fromCode(presetID)};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                        break;
                    }
                    case QUERY_FIRMWARE_VERSION: {
                        // Firmware version layout: major in byte 4, minor in byte 5, and a
                        // two-byte revision in bytes 6 and 7.
                        int fwMajor = ByteUtils.toUnsignedByte(readbuf[4]);
                        int fwMinor = ByteUtils.toUnsignedByte(readbuf[5]);
                        int fwRevision = ByteUtils.toUnsignedShort(readbuf[6], readbuf[7]);
                        Object[] objOut = new Object[]{cmdCode, ShortcutCommand.QUERY_FIRMWARE_VERSION, fwMajor, fwMinor, fwRevision};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (cmdCode == 161) {
            // megaphone commands
            final int megaphoneCmd = ByteUtils.toUnsignedByte(readbuf[10]);
            if (MegaphoneCommand.fromCode(megaphoneCmd) != MegaphoneCommand.UNKNOWN) {
                switch (MegaphoneCommand.fromCode(megaphoneCmd)) {
                    case GET_MEGAPHONE_REVERB_PROFILE: {
                        int effectLevel = -1;
                        int echoLevel = -1;
                        int roomSize = -1;
                        int decayLevel = -1;
                        int decayTime = -1;
                        // The reverb fields run from byte 11 to byte 16, which needs a payload
                        // length of at least 14 (the last payload index is payloadLength + 2).
                        // Shorter replies still send a result, with every field at -1.
                        if (payloadLength >= 14) {
                            effectLevel = ByteUtils.toUnsignedByte(readbuf[11]);
                            echoLevel = ByteUtils.toUnsignedByte(readbuf[12]);
                            roomSize = ByteUtils.toUnsignedByte(readbuf[13]);
                            decayLevel = ByteUtils.toUnsignedByte(readbuf[14]);
                            // Decay time is the only two-byte field, bytes 15 and 16.
                            decayTime = ByteUtils.toUnsignedShort(readbuf[15], readbuf[16]);
                        }
                        Object[] objOut = new Object[]{cmdCode, MegaphoneCommand.GET_MEGAPHONE_REVERB_PROFILE, effectLevel, echoLevel, roomSize, decayLevel, decayTime};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                        break;
                    }
                    case ACKNOWLEDGE: {
                        // On the wire the status (byte 11) comes before the acknowledged command
                        // (byte 12), but the result array lists the command first.
                        int ackStatus = ByteUtils.toUnsignedByte(readbuf[11]);
                        int ackCmd = ByteUtils.toUnsignedByte(readbuf[12]);
                        Object[] objOut = new Object[]{cmdCode, MegaphoneCommand.ACKNOWLEDGE, ackCmd, ackStatus};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (cmdCode == 151) {
            // device name commands
            final int deviceNameCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            // Sub-command in byte 3; only GET_DEVICE_NAME is decoded.
            switch (DeviceNameCommand.fromCode(deviceNameCmd)) {
                case GET_DEVICE_NAME:
                    // Byte 4 is an index and byte 5 the name length in bytes; the name bytes start
                    // at index 6.
                    final int index = ByteUtils.toUnsignedByte(readbuf[4]);
                    final int lengthString = ByteUtils.toUnsignedByte(readbuf[5]);
                    String deviceName = "";
                    // A zero length still sends a result with an empty name; unlike the playback
                    // texts, the name arrives in one frame.
                    if (lengthString > 0) {
                        byte[] deviceNameTypeArray = new byte[lengthString];
                        for (int i = 0; i < lengthString; i++) {
                            deviceNameTypeArray[i] = readbuf[i + 6];
                        }
                        try {
                            // Names are decoded as UTF-8, while the playback folder and file texts
                            // use UTF-16LE.
                            deviceName = new String(deviceNameTypeArray, "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            com.fennolor.util.Logger.logError("CtProtocolMgr", ex.getMessage());
                        }
                    }
                    Object[] objOut = new Object[]{cmdCode, DeviceNameCommand.GET_DEVICE_NAME, deviceName};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                default:
                    com.fennolor.util.Logger.logError("CtProtocolMgr", "Unknown opration in response!");
                    break;
            }
        } else if (cmdCode == 154) {
            //SPEAKER ADDONS COMMANDS
            final int speakerAddonsCmd = ByteUtils.toUnsignedByte(readbuf[3]);
            // Sub-command in byte 3; codes not listed here fall to the default case, which treats
            // byte 3 as a block state for a download in progress.
            switch (SpeakerAddonsCommand.fromCode(speakerAddonsCmd)) {
                case GET_SPEAKER_ADDONS_LIST:
                    // Byte 4 is the item count, used only in the log; byte 5 is nonzero while more
                    // frames follow.
                    int countId = ByteUtils.toUnsignedByte(readbuf[4]);
                    int more = ByteUtils.toUnsignedByte(readbuf[5]);

                    //each list item takes 8 bytes
                    for (int i = 6; i <= (payloadLength + 3 - 8); i += 8) {
                        int id = ByteUtils.toUnsignedInt(readbuf[i], readbuf[i + 1], readbuf[i + 2], readbuf[i + 3]);
                        int version = ByteUtils.toUnsignedInt(readbuf[i + 4], readbuf[i + 5], readbuf[i + 6], readbuf[i + 7]);

                        AddonPackage listItem = new AddonPackage(id, version);
                        speakerAddonsList.add(listItem);
                    }
                    com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                            " op: " + speakerAddonsCmd +
                            ", count: " + countId +
                            ", more: " + more
                    );
                    // The last frame sends a shallow copy of the collected list and clears it;
                    // earlier frames only extend the timeout.
                    if (more == 0) {
                        Object[] objOut = new Object[]{cmdCode, SpeakerAddonsCommand.GET_SPEAKER_ADDONS_LIST, speakerAddonsList.clone()};
                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                        speakerAddonsList.clear();
                    } else {
                        dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                    }
                    break;
                case GET_ACTIVE_SPEAKER_ADDONS:
                    // The active add-on id is four bytes, from byte 4.
                    int id = ByteUtils.toUnsignedInt(readbuf[4], readbuf[5], readbuf[6], readbuf[7]);
                    com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                            " op: " + speakerAddonsCmd +
                            ", id: " + id
                    );
                    Object[] objOut = new Object[]{cmdCode, SpeakerAddonsCommand.GET_ACTIVE_SPEAKER_ADDONS, id};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut);
                    break;
                case GET_SPEAKER_ADDONS_STATUS:
                    // The status bit mask is four bytes, from byte 4, passed on as an int.
                    int statusBitMask = ByteUtils.toUnsignedInt(readbuf[4], readbuf[5], readbuf[6], readbuf[7]);
                    com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                            " op: " + speakerAddonsCmd +
                            ", statusMask: " + statusBitMask
                    );
                    Object[] objOut1 = new Object[]{cmdCode, SpeakerAddonsCommand.GET_SPEAKER_ADDONS_STATUS, statusBitMask};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut1);
                    break;
                case GET_SPEAKER_ADDONS_MEM_INFO:
                    // Total space is in bytes 4 to 7 and free space in bytes 8 to 11, each joined
                    // by toUnsignedInt into an int.
                    int spaceTotal = ByteUtils.toUnsignedInt(readbuf[4], readbuf[5], readbuf[6], readbuf[7]);
                    int spaceFree = ByteUtils.toUnsignedInt(readbuf[8], readbuf[9], readbuf[10], readbuf[11]);
                    com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                            " op: " + speakerAddonsCmd +
                            ", spaceTotal: " + spaceTotal +
                            ", spaceFree: " + spaceFree
                    );
                    Object[] objOut2 = new Object[]{cmdCode, SpeakerAddonsCommand.GET_SPEAKER_ADDONS_MEM_INFO, spaceTotal, spaceFree};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut2);
                    break;
                case GET_SPEAKER_ADDONS:
                    // The header reply reads up to byte 13, so any packet under 14 bytes is
                    // rejected before any transfer state changes.
                    if (processSize < 14) {
                        com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Incomplete response!");
                        break;
                    }
                    int responseType = ByteUtils.toUnsignedByte(readbuf[4]);
                    int responseStatus = ByteUtils.toUnsignedByte(readbuf[5]);
                    // File size in bytes 6 to 9 and checksum in bytes 10 to 13.
                    int fileSize = ByteUtils.toUnsignedInt(readbuf[6], readbuf[7], readbuf[8], readbuf[9]);
                    int checksum = ByteUtils.toUnsignedInt(readbuf[10], readbuf[11], readbuf[12], readbuf[13]);

                    // A status of 1 accepts the download. Any other status clears all transfer
                    // fields, so blocks that come later are rejected as lacking a first block.
                    if (responseStatus == 1) {
                        // The reply's type must equal the type that buildTransferPacket stored; on
                        // a mismatch only an error is logged and the state is left as it was.
                        if (transferType == responseType) {
                            // A negative int size is refused before any buffer is allocated.
                            if (fileSize < 0) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Invalid Speaker Addons File Size in response!");
                                break;
                            }
                            // An offset of 0 opens the transfer, so EXPECTING_NEXT_BLOCK and
                            // LAST_BLOCK frames in the default case are accepted from now on.
                            transferOffset = 0;
                            transferChecksum = checksum;
                            transferBuffer = new byte[fileSize];

                            //show scale
                            AddonPackage.scale = (float) ((float) 100 * transferOffset) / transferBuffer.length;
                            AddonPackage.scratchCount = transferBuffer.length;
                            // The header alone completes nothing, so only the timeout is extended
                            // while data blocks are awaited.
                            dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                        } else {
                            com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Invalid Speaker Addons Type in response!");
                        }
                    } else {
                        transferOffset = -1;
                        transferType = -1;
                        transferChecksum = -1;
                        transferId = -1;
                        transferStatus = -1;
                        transferBuffer = null;
                        com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Invalid Speaker Addons File Status in response!");
                    }
                    break;
                // These replies need no decoding here, so no result is sent for them.
                case UNINSTALL_SPEAKER_ADDONS:
                case REORDER_SPEAKER_ADDONS: {
                    break;
                }
                case POST_SPEAKER_ADDONS_DATA: {
                    // Byte 4 says whether this is the first or a later block, and whether more
                    // follow.
                    final int blockType = ByteUtils.toUnsignedByte(readbuf[4]);

                    //Parse Packet for status
                    switch (BlockType.fromCode(blockType)) {
                        // A single-block transfer carries a full header in bytes 5 to 15 and the
                        // chunk from byte 16, so at least 16 bytes are needed.
                        case FIRST_BLOCK_AND_LAST_BLOCK: {
                            if (processSize < 16) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Incomplete data block!");
                                break;
                            }
                            // Header fields: a 4-byte id, a 2-byte transaction id, a type byte, an
                            // error byte, a 2-byte combined length (at most 65535) and a 1-byte
                            // chunk length (at most 255).
                            final int speakerAddonsId = ByteUtils.toUnsignedInt(readbuf[5], readbuf[6], readbuf[7], readbuf[8]);
                            final int speakerAddonsTransactionId = ByteUtils.toUnsignedShort(readbuf[9], readbuf[10]);
                            final int speakerAddonsType = ByteUtils.toUnsignedByte(readbuf[11]);
                            final int speakerAddonsErrorCode = ByteUtils.toUnsignedByte(readbuf[12]);
                            final int lengthCombinedFile = ByteUtils.toUnsignedShort(readbuf[13], readbuf[14]);
                            final int lengthChunk = ByteUtils.toUnsignedByte(readbuf[15]);
                            com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                                    " op: " + speakerAddonsCmd +
                                    ", status: " + blockType +
                                    ", id: " + speakerAddonsId +
                                    ", transactionId: " + speakerAddonsTransactionId +
                                    ", dataType: " + speakerAddonsType +
                                    ", errorCode: " + speakerAddonsErrorCode +
                                    ", bufferSize: " + lengthChunk
                            );
                            // Any transfer already in progress is replaced: offset, buffer, type,
                            // id, transaction and error code are all reset from this header.
                            transferOffset = 0;
                            transferBuffer = new byte[lengthCombinedFile];
                            transferType = speakerAddonsType;
                            transferId = speakerAddonsId;

                            transactionId = speakerAddonsTransactionId;
                            transferErrorCode = speakerAddonsErrorCode;

                            if (transferOffset >= 0) {
                                // The chunk is copied only if it fits the declared combined length
                                // and is wholly inside the packet. Otherwise the buffer is still
                                // sent, with those bytes left at zero.
                                if (transferBuffer.length >= transferOffset + lengthChunk && processSize >= 16 + lengthChunk) {
                                    System.arraycopy(readbuf, 16, transferBuffer, transferOffset, lengthChunk);
                                    transferOffset += lengthChunk;
                                }

                                //dispatch confirmation and Speaker Addons data
                                Object[] objOut3 = new Object[]{cmdCode, SpeakerAddonsCommand.POST_SPEAKER_ADDONS_DATA, transferId, transactionId, transferType, transferErrorCode, transferBuffer};
                                // Result order: command, sub-command, id, transaction id, type,
                                // error code, assembled bytes.
                                dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut3);

                                //reset buffer
                                transferOffset = -1;
                                // The transfer fields go back to idle after the send; checksum and
                                // status are not touched here.
                                transferType = -1;
                                transferId = -1;
                                transferBuffer = null;
                                transactionId = -1;
                                transferErrorCode = -1;
                                break;
                            }
                            com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Last data block received without receiving first data block!");
                            break;
                        }
                        // The first block of a multi-block transfer has the same header layout; it
                        // opens the transfer and keeps the state for the blocks that follow.
                        case FIRST_BLOCK_AND_EXPECTING_NEXT_BLOCK: {
                            if (processSize < 16) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Incomplete data block!");
                                break;
                            }
                            final int speakerAddonsId = ByteUtils.toUnsignedInt(readbuf[5], readbuf[6], readbuf[7], readbuf[8]);
                            final int speakerAddonsTransactionId = ByteUtils.toUnsignedShort(readbuf[9], readbuf[10]);
                            final int speakerAddonsType = ByteUtils.toUnsignedByte(readbuf[11]);
                            final int speakerAddonsErrorCode = ByteUtils.toUnsignedByte(readbuf[12]);
                            final int lengthCombinedFile = ByteUtils.toUnsignedShort(readbuf[13], readbuf[14]);
                            final int lengthChunk = ByteUtils.toUnsignedByte(readbuf[15]);
                            com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                                    " op: " + speakerAddonsCmd +
                                    ", status: " + blockType +
                                    ", id: " + speakerAddonsId +
                                    ", transactionId: " + speakerAddonsTransactionId +
                                    ", dataType: " + speakerAddonsType +
                                    ", errorCode: " + speakerAddonsErrorCode +
                                    ", bufferSize: " + lengthChunk
                            );

                            // Offset 0 and a fresh buffer sized to the combined length; the later
                            // blocks append at transferOffset.
                            transferOffset = 0;
                            transferBuffer = new byte[lengthCombinedFile];
                            transferType = speakerAddonsType;
                            transferId = speakerAddonsId;

                            transactionId = speakerAddonsTransactionId;
                            transferErrorCode = speakerAddonsErrorCode;

                            if (transferOffset >= 0) {
                                // For example, a combined length of 600 and a first chunk of 200
                                // leave the offset at 200 and only extend the timeout.
                                if (transferBuffer.length >= transferOffset + lengthChunk && processSize >= 16 + lengthChunk) {
                                    System.arraycopy(readbuf, 16, transferBuffer, transferOffset, lengthChunk);
                                    transferOffset += lengthChunk;
                                    dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                                } else {
                                    // An oversized chunk is logged but the transfer stays open, so
                                    // later blocks are still accepted.
                                    com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Data size exceeded!");
                                }
                            }
                            break;
                        }
                        // Later blocks have only a chunk length at byte 5 and data from byte 6, so
                        // 6 bytes is the minimum.
                        case SUBSEQUENT_BLOCK_AND_EXPECTING_NEXT_BLOCK: {
                            if (processSize < 6) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Incomplete data block!");
                                break;
                            }
                            final int lengthChunk = ByteUtils.toUnsignedByte(readbuf[5]);
                            com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                                    " op: " + speakerAddonsCmd +
                                    ", status: " + blockType +
                                    ", bufferSize: " + lengthChunk
                            );

                            // Without an open transfer (offset below 0) the block is dropped
                            // without a log.
                            if (transferOffset >= 0) {
                                // Continuing the example, an offset of 500 with a 150-byte chunk
                                // in a 600-byte buffer is refused, because 650 is more than 600.
                                if (transferBuffer.length >= transferOffset + lengthChunk && processSize >= 6 + lengthChunk) {
                                    System.arraycopy(readbuf, 6, transferBuffer, transferOffset, lengthChunk);
                                    transferOffset += lengthChunk;
                                    dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                                } else {
                                    com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Data size exceeded!");
                                }
                            }
                            break;
                        }
                        // The closing block of a multi-block transfer; it needs an open transfer
                        // and then sends the assembled buffer.
                        case SUBSEQUENT_BLOCK_AND_LAST_BLOCK: {
                            if (processSize < 6) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Incomplete data block!");
                                break;
                            }
                            final int lengthChunk = ByteUtils.toUnsignedByte(readbuf[5]);
                            com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                                    " op: " + speakerAddonsCmd +
                                    ", status: " + blockType +
                                    ", bufferSize: " + lengthChunk
                            );
                            // A last block with no open transfer is logged and not sent.
                            if (transferOffset < 0) {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "POST_SPEAKER_ADDONS_DATA: Last data block received without receiving first data block!");
                                break;
                            }

                            // A chunk that does not fit is skipped without a log, and the buffer
                            // is sent anyway.
                            if (transferBuffer.length >= transferOffset + lengthChunk && processSize >= 6 + lengthChunk) {
                                System.arraycopy(readbuf, 6, transferBuffer, transferOffset, lengthChunk);
                                transferOffset += lengthChunk;
                            }

                            //dispatch confirmation and Speaker Addons data
                            Object[] objOut3 = new Object[]{cmdCode, SpeakerAddonsCommand.POST_SPEAKER_ADDONS_DATA, transferId, transactionId, transferType, transferErrorCode, transferBuffer};
                            // Same result layout as the single-block case, with the id,
                            // transaction id, type and error code kept from the first block.
                            dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut3);

                            //reset buffer
                            transferOffset = -1;
                            // The transfer goes back to idle, so a stray later block is rejected.
                            transferType = -1;
                            transferId = -1;
                            transferBuffer = null;
                            transactionId = -1;
                            transferErrorCode = -1;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case INSTALL_SPEAKER_ADDONS:
                    // Installation status is the single byte at index 4.
                    int installationStatus = ByteUtils.toUnsignedByte(readbuf[4]);
                    com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "[RESPONSE_IN] Speaker Addons -" +
                            " op: " + speakerAddonsCmd +
                            ", installationStatus: " + installationStatus
                    );
                    Object[] objOut3 = new Object[]{cmdCode, SpeakerAddonsCommand.INSTALL_SPEAKER_ADDONS, installationStatus};
                    dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut3);
                    break;
                default: {
                    // Data blocks of a GET_SPEAKER_ADDONS download reuse byte 3 as a BlockState
                    // instead of a sub-command; the chunk length is in byte 4 and the data starts
                    // at byte 5.
                    final int blockType = ByteUtils.toUnsignedByte(readbuf[3]);
                    com.fennolor.util.Logger.logDebug("CtProtocolMgr", "Status" + blockType +
                            " EXPECTING_NEXT_BLOCK: " + BlockState.EXPECTING_NEXT_BLOCK.getCode()
                    );
                    switch (BlockState.fromCode(blockType)) {
                        // The transfer must have been opened by an accepted header reply (offset 0
                        // or more); otherwise the block is logged and dropped.
                        case EXPECTING_NEXT_BLOCK:
                            if (transferOffset >= 0) {
                                // A packet of only 4 bytes has no length byte, so it is treated as
                                // a zero-length chunk.
                                int length = processSize > 4 ? ByteUtils.toUnsignedByte(readbuf[4]) : 0;
                                // For example, a 1000-byte buffer at offset 900 refuses a 120-byte
                                // chunk (1020 is more than 1000); it is logged and the offset
                                // stays 900.
                                if (transferBuffer.length >= transferOffset + length && processSize >= 5 + length) {
                                    System.arraycopy(readbuf, 5, transferBuffer, transferOffset, length);
                                    transferOffset += length;

                                    //show scale
                                    AddonPackage.scale = (float) ((float) 100 * transferOffset) / transferBuffer.length;
                                    AddonPackage.scratchCount = transferBuffer.length;

                                    dispatchResult(MessageType.EXTEND_TIMEOUT, null);
                                } else {
                                    com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Combined data size exceeded declared file size!");
                                }

                            } else {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Subsequent data block received without receiving first data block!");
                            }
                            break;

                        // The final block is appended if it fits; either way, the whole buffer is
                        // then hashed and checked.
                        case LAST_BLOCK:
                            if (transferOffset >= 0) {
                                int length = processSize > 4 ? ByteUtils.toUnsignedByte(readbuf[4]) : 0;
                                if (transferBuffer.length >= transferOffset + length && processSize >= 5 + length) {
                                    System.arraycopy(readbuf, 5, transferBuffer, transferOffset, length);
                                    transferOffset += length;

                                    //show scale
                                    AddonPackage.scale = (float) ((float) 100 * transferOffset) / transferBuffer.length;
                                    AddonPackage.scratchCount = transferBuffer.length;
                                }

                                // The Murmur3 hash covers the full declared buffer length, so
                                // bytes never received count as zeros and will not match the
                                // header checksum.
                                int transferHashCode = Murmur3Hash.hash(transferBuffer, transferBuffer.length);
                                com.fennolor.util.Logger.logDebug("CtProtocolMgr", "GET_SPEAKER_ADDONS: Checksum: " + transferChecksum + " hash: " + transferHashCode);

                                // On a checksum mismatch the state is kept and nothing is sent, so
                                // the transfer stays open.
                                if (transferHashCode == transferChecksum) {
                                    // Builds the add-on from the stored type and the received
                                    // bytes; its appId must equal the id that buildTransferPacket
                                    // requested.
                                    AddonPackage newAddon = new AddonPackage(transferType, transferBuffer);

                                    if (transferId == newAddon.appId) {
                                        // Result order: command, sub-command, file type mapped
                                        // from transferType, then the built add-on.
                                        Object[] objOut3_0 = new Object[]{cmdCode, SpeakerAddonsCommand.GET_SPEAKER_ADDONS, AddonFileType.fromCode(transferType), newAddon};
                                        dispatchResult(MessageType.PROTOCOL_INPUTSTREAM, objOut3_0);
                                    } else {
                                        com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Invalid Speaker Addons ID in data blocks received!");
                                    }

                                    //reset buffer
                                    transferOffset = -1;
                                    transferType = -1;
                                    transferChecksum = -1;
                                    transferId = -1;
                                    transferStatus = -1;
                                    transferBuffer = null;
                                } else {
                                    com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Data blocks received checksum error! - checksum: " + transferChecksum + " hash: " + transferHashCode);
                                }
                            } else {
                                com.fennolor.util.Logger.logError("CtProtocolMgr", "GET_SPEAKER_ADDONS: Last data block received without receiving first data block!");
                            }
                            break;
                        // Clears all download fields, so blocks that come later are rejected as
                        // lacking a first block.
                        case CANCELLED:
                            //reset buffer
                            transferOffset = -1;
                            transferType = -1;
                            transferChecksum = -1;
                            transferId = -1;
                            transferStatus = -1;
                            transferBuffer = null;
                            com.fennolor.util.Logger.logDebug("CtProtocolMgr", "GET_SPEAKER_ADDONS: Cancelled.");
                            break;
                        default:
                            com.fennolor.util.Logger.logError("CtProtocolMgr", "Unknown opration in response!");
                            break;
                    }
                    break;
                }
            }
        } else {
            // Command codes outside the handled set are logged and dropped without sending
            // anything.
            com.fennolor.util.Logger.logWarn("CtProtocolMgr", "Unhandled command in response!");
        }
    }

    /**
     * Build a command packet from the given command code and argument
     */
    public byte[] buildPacket(final int cmdCode, final int arg) {
        // Delegates to CommandBuilder.build, passing the code and argument through unchanged.
        return CommandBuilder.build(cmdCode, arg);

    }

    public byte[] buildQuery(final int cmdCode) {
        // Reuses the install encoder with id 0 and no add-on, so the only input is the command
        // code.
        return SpeakerAddonsEncoder.buildInstallSpeakerAddonsCommand(cmdCode, 0, null);
    }

    public byte[] buildSimpleCommand(final int cmdCode) {
        // Builds a request that carries only the command code.
        return RequestBuilder.build(cmdCode);
    }

    public byte[] buildSpeakerAddonsQuery() {
        // Builds a request from RequestBuilder.build with no arguments.
        return RequestBuilder.build();
    }

    public byte[] buildCommand(final int arg) {
        // The argument goes straight to the encoder for setting the active add-on.
        return SpeakerAddonsEncoder.buildSetActiveSpeakerAddonsCommand(arg);
    }

    public byte[] buildClearListRequest() {
        // Clears the collected list before the request is built, so frames of the new reply are
        // not added to items left from an earlier one.
        speakerAddonsList.clear();
        return SpeakerAddonsEncoder.buildGetSpeakerAddonsListCommand();
    }

    public byte[] buildStateRequest() {
        // Builds the query whose reply is decoded in the GET_ACTIVE_SPEAKER_ADDONS case.
        return SpeakerAddonsEncoder.buildGetActiveSpeakerAddonsCommand();
    }

    public byte[] buildListRequest() {
        // Builds the query whose reply is decoded in the GET_SPEAKER_ADDONS_STATUS case.
        return SpeakerAddonsEncoder.buildGetSpeakerAddonsStatusCommand();
    }

    public byte[] buildInfoRequest() {
        // Builds the query whose reply is decoded in the GET_SPEAKER_ADDONS_MEM_INFO case.
        return SpeakerAddonsEncoder.buildGetSpeakerAddonsMemInfoCommand();
    }

    public byte[] buildTransferPacket(int option, int id, int arg) {
        // Stores the type, id and status before building the request. The header reply is accepted
        // only if its type matches, and the finished add-on only if its appId matches, so this
        // must run before the reply is parsed.
        transferType = option;
        transferId = id;
        transferStatus = arg;
        return SpeakerAddonsEncoder.buildGetSpeakerAddonsCommand(option, id, arg);
    }

    public byte[] buildPostDataPacket(int option, int id, int transactionId, int status, byte[] chunk) {
        // Passes the block option, id, transaction id, status and chunk straight to the encoder;
        // no transfer state is changed.
        return SpeakerAddonsEncoder.buildPostSpeakerAddonsDataCommand(option, id, transactionId, status, chunk);
    }

    public byte[] buildSpeakerAddonsPacket(int option, int id, AddonPackage addon) {
        // Delegates to the install encoder with the given option, id and add-on.
        return SpeakerAddonsEncoder.buildInstallSpeakerAddonsCommand(option, id, addon);
    }

    public byte[] buildFlagRequest() {
        // Builds the cancel request; the transfer state is cleared only when a CANCELLED block
        // state comes back.
        return SpeakerAddonsEncoder.buildCancelSpeakerAddonsCommand();
    }

    public byte[] getPlaybackFolderName() {
        // Drops any half-built folder name before querying, so the new reply's fragments start at
        // offset 0.
        synchronized (playbackFolderBuffer) {
            playbackFolderBuffer = new byte[0];
        }
        return QueryBuilder.queryPlaybackFolderName();
    }

    public byte[] getPlaybackFileInfo() {
        // Clears pending file info fragments before building the query.
        synchronized (playbackFileInfoBuffer) {
            playbackFileInfoBuffer = new byte[0];
        }
        return QueryBuilder.queryPlaybackFileInfo();
    }

    public byte[] getRecordPlaybackFolderName() {
        // Clears pending record folder name fragments before building the query.
        synchronized (recordPlaybackFolderBuffer) {
            recordPlaybackFolderBuffer = new byte[0];
        }
        return QueryBuilder.queryRecordPlaybackFolderName();
    }

    public byte[] getRecordPlaybackFileInfo() {
        // Clears pending record file info fragments before building the query.
        synchronized (recordPlaybackFileInfoBuffer) {
            recordPlaybackFileInfoBuffer = new byte[0];
        }
        return QueryBuilder.queryRecordPlaybackFileInfo();
    }

    public byte[] getRecordElapseTime() {
        // Single-frame query with no buffered state to reset.
        return QueryBuilder.queryRecordElapseTime();
    }

    public byte[] getPlaybackElapseTime() {
        // Single-frame query; its reply is scaled by 1000 on decoding.
        return QueryBuilder.queryPlaybackElapseTime();
    }

    public byte[] getRecordRemainingTime() {
        // Single-frame query; its reply is scaled by 1000 on decoding.
        return QueryBuilder.queryRecordRemainingTime();
    }

    public byte[] getMemoryInfo() {
        // Its reply carries two 6-byte space values.
        return QueryBuilder.queryMemoryInfo();
    }

    public byte[] getPlaybackMode() {
        // Its reply is one mode byte, mapped by PlayMode.
        return QueryBuilder.queryPlaybackMode();
    }

    public byte[] buildFlaggedRequest(final int cmdCode) {
        // Delegates to CommandBuilder.buildFlagged with the command code.
        return CommandBuilder.buildFlagged(cmdCode);
    }

    public byte[] buildStatusRequest(final int cmdCode) {
        // Delegates to CommandBuilder.buildStatus with the command code.
        return CommandBuilder.buildStatus(cmdCode);
    }

    public byte[] buildIndexedRequest(final int index) {
        // Passes the index to DeviceNameBuilder.build.
        return DeviceNameBuilder.build(index);
    }

    public byte[] getSpeakerAddonsStatus() {
        // Builds its packet with DeviceNameBuilder.build with no arguments.
        return DeviceNameBuilder.build();
    }

    public byte[] buildMaskedPacket(final int code, final int mask) {
        // Passes the code and mask to the encoder for setting the voice preview enable state.
        return VoicePreviewEncoder.buildSetVoicePreviewEnableStateCommand(code, mask);
    }

    public byte[] buildVoicePreviewQuery(final int target) {
        // Its reply is decoded in the GET_VOICE_PREVIEW_ENABLE_STATE case.
        return VoicePreviewEncoder.buildGetVoicePreviewEnableStateCommand(target);
    }

    public byte[] buildAlternatePacket(final int cmdCode, final int arg) {
        // Delegates to CommandBuilder.buildAlternate with the code and argument.
        return CommandBuilder.buildAlternate(cmdCode, arg);
    }

    @Override
    public void addObserver(Observer obs) {
        // Only delegates; java.util.Observable's own method already synchronizes and ignores an
        // observer that is already registered.
        super.addObserver(obs);
    }

    @Override
    public synchronized void deleteObserver(Observer obs) {
        // Only delegates to Observable's removal.
        super.deleteObserver(obs);
    }

    @Override
    public void notifyObservers(Object arg) {
        // Observable sends nothing unless the changed flag is set, so it is set on every call, and
        // the parent clears it again while notifying.
        setChanged();
        super.notifyObservers(arg);
    }

    public ArrayList<byte[]> encodeSpeakerAddonsBlocks(ArrayList<AddonPackage> addons) {
        // Encodes the reorder request for the given add-ons as a list of packets.
        return SpeakerAddonsEncoder.buildReorderSpeakerAddonsPackets(addons);
    }

    public ArrayList<byte[]> encodeSpeakerAddonsList(ArrayList<AddonPackage> addons) {
        // Encodes the uninstall request for the given add-ons as a list of packets.
        return SpeakerAddonsEncoder.buildUninstallSpeakerAddonsPackets(addons);
    }

    /**
     * @return the maxRetries
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * @param maxRetries the maxRetries to set
     */
    public void setMaxRetries(int maxRetries) {
        // Stored without any range check; zero or negative values are accepted.
        this.maxRetries = maxRetries;
    }

    public void reset() {
        com.fennolor.util.Logger.logVerbose("CtProtocolMgr", "reset");
        // Restores only the retry limit, to 16; the transfer fields and the fragment buffers are
        // left untouched.
        maxRetries = 0x10;
    }
}
