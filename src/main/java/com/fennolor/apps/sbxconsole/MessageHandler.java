/*
 * Turns message codes into speaker requests on a worker looper. Each code builds frames through
 * SbxBluetoothManager or its protocolClient and sends them through send, which holds the worker
 * until a reply or a 3 s timeout. Shared state lives in SbxBluetoothManager's static flags:
 * waitingForReply, firmwareSending, addonsInstalling, addonsFetching, addonsUninstalling and the
 * connection flags. Callers set some of these before posting, and this class clears them when the
 * work ends. A firmware upload re-posts itself one block per message. An add-on install instead
 * loops inside one message and checks addonsInstalling before every chunk.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.speakeraddons.PlaybackSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * SbxBluetoothManager's worker, on its own HandlerThread. Each message code becomes the request
 * frames for the speaker, built by SbxBluetoothManager's native encoders or ProtocolManager, and
 * written to the link one at a time: every write waits for the speaker's reply or ACK before the
 * next one, so the queue order is the order the speaker sees. The replies come back through the
 * JNI callbacks and handleProtocolEvent, which update ConsoleState.
 */
class MessageHandler extends Handler {

    private static final String TAG = "SbxConsole.MessageHandler";

    /**
     * EQ bands 0 to 9 for ParamCommandBuffer.queueBandGains.
     */
    private static final int[] EQ_BANDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    /**
     * Address the link was last opened to; a connect to the same address while the link is up
     * only asks for control again.
     */
    private static String linkedAddress = null;

    /**
     * Each send waits for a reply, so this looper's thread is held for the whole of every message,
     * up to 3 s per frame.
     */
    MessageHandler(Looper looper) {
        super(looper);
    }

    /**
     * Writes one frame and waits up to 3 s for the speaker's answer. Nothing is written while the
     * link is down.
     */
    private static boolean send(byte[] data, int offset, int length) {
        // A false return ends every batch loop that checks it. Null data, a zero or negative
        // length and a down link all return false without writing.
        if ( data == null || length <= 0 || !SbxBluetoothManager.protocolHandler.isConnected() ) {
            return false;
        }
        // Raised before the write, so a reply that comes back quickly still finds the flag set.
        SbxBluetoothManager.waitingForReply = true;
        SbxBluetoothManager.protocolHandler.write(data, offset, length);
        return SbxBluetoothManager.waitForReply(3000);
    }

    private static boolean send(byte[] data) {
        // Null data gives false here instead of reading data.length.
        return data != null && send(data, 0, data.length);
    }

    /**
     * Sends each frame of a batch (several frames back to back) on its own.
     */
    private static boolean sendFrames(byte[] frames) {
        // Frames lie back to back. Each one's third byte holds its payload length, so a frame
        // spans 3 plus that value. Example: a length byte of 2 gives a 5-byte frame, and the next
        // frame starts 5 bytes later. Fewer than 3 bytes left ends the loop.
        int offset = 0;
        while ( frames != null && offset + 3 <= frames.length ) {
            // The & 0xFF reads the length unsigned, so byte values 0x80 to 0xFF count as 128 to
            // 255 instead of going negative.
            int length = 3 + (frames[offset + 2] & 0xFF);
            // The first unanswered frame ends the batch, and the frames after it are not sent.
            if ( !send(frames, offset, length) ) {
                return false;
            }
            offset += length;
        }
        return true;
    }

    private static void sendParams() {
        // The queue is cleared even when a frame fails, so the next message starts from an empty
        // queue.
        sendFrames(ParamCommandBuffer.buildMalcolmParams());
        ParamCommandBuffer.clearCommands();
    }

    /**
     * The speaker's answer to a changed add-on set: its list, active add-on and memory.
     */
    private static void refreshAddons() {
        // The results are ignored, but each send still waits, so the three requests reach the
        // speaker in this order.
        send(SbxBluetoothManager.protocolClient.buildClearListRequest());
        send(SbxBluetoothManager.protocolClient.buildStateRequest());
        send(SbxBluetoothManager.protocolClient.buildInfoRequest());
    }

    private static void setDeviceMode(int mode) {
        // The mode goes out with the alternate packet. deviceModeReady is cleared between that set
        // and the query (command 156, value 1, the same query message 66 sends), so a value from
        // before the change cannot stand.
        send(SbxBluetoothManager.protocolClient.buildAlternatePacket(156, mode));
        SbxBluetoothManager.deviceModeReady = false;
        send(SbxBluetoothManager.protocolClient.buildPacket(156, 1));
    }

    private static void endFirmwareSend() {
        // Messages 36 and 37 end every stop of an upload here, so FirmwareSender's state and
        // firmwareSending are always reset together.
        FirmwareSender.reset();
        SbxBluetoothManager.firmwareSending = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        // Any throwable from a message, such as a ClassCastException from a wrong msg.obj, is
        // printed and swallowed, so the worker keeps taking later messages.
        try {
            switch (msg.what) {
                case 1:
                    // msg.obj is the Bluetooth address string.
                    connect((String) msg.obj);
                    break;

                case 2:
                    SbxLog.logDebug(TAG, "[MSG_DISCONNECT]");
                    // Control release is attempted only while the link is up. The disconnect and
                    // the flag reset below run either way.
                    if ( SbxBluetoothManager.protocolHandler.isConnected() ) {
                        SbxBluetoothManager.sendReleaseControl();
                    }
                    SbxBluetoothManager.protocolHandler.disconnect();
                    // Clearing linkedAddress makes the next connect open the link again, even to
                    // the same address.
                    linkedAddress = null;
                    SbxBluetoothManager.protocolInitDone = false;
                    SbxBluetoothManager.controlGranted = false;
                    SbxBluetoothManager.deviceModeReady = false;
                    SbxBluetoothManager.sdPlaybackFolderSet = false;
                    SbxBluetoothManager.sdPlaybackFileSet = false;
                    SbxBluetoothManager.sdRecordFolderSet = false;
                    SbxBluetoothManager.sdRecordFileSet = false;
                    SbxBluetoothManager.sdPlaybackModeSet = false;
                    break;

                case 6:
                    SbxLog.logWarning(TAG, "[MSG_DEVICE_INFO_TIMEOUT] no device info, disconnecting.");
                    SbxBluetoothManager.scheduleDelayedRequest(0);
                    break;

                case 7:
                    send(SbxBluetoothManager.getMaxPayloadSize());
                    break;

                case 10: {
                    // Speaker sound mode: the preset's effects and the smart volume mode.
                    ArrayList<?> params = (ArrayList<?>) msg.obj;
                    EffectPreset preset = (EffectPreset) params.get(0);
                    SmartVolumeMode smartVolume = (SmartVolumeMode) params.get(1);
                    // Clearing first drops anything left queued, so the batch holds only this
                    // message's parameters.
                    ParamCommandBuffer.clearCommands();
                    if ( preset != null ) {
                        // Each object is read under its own lock, so code that changes it while
                        // holding the same lock cannot interleave with this read.
                        synchronized (preset) {
                            ParamCommandBuffer.queueBoolType0(preset.surroundEnabled);
                            ParamCommandBuffer.queueFloatType1(preset.surroundLevel);
                            ParamCommandBuffer.queueBoolType2(preset.crystalizerEnabled);
                            ParamCommandBuffer.queueFloatType3(preset.crystalizerLevel);
                            ParamCommandBuffer.queueBoolType4(preset.hdsXBassEnabled);
                            // The X-Bass level is a percent (30 in most presets); the speaker
                            // takes levels as fractions, as for the crystalizer.
                            ParamCommandBuffer.queueFloatType5(preset.hdsLevelNumber / 100f);
                            ParamCommandBuffer.queueFloatType6(preset.hdsXOverFreq);
                            ParamCommandBuffer.queueBoolType9(preset.dialogPlusEnabled);
                            ParamCommandBuffer.queueFloatType10(preset.dialogPlusLevel);
                            // The bass and treble controls are folded into eqGains.
                            ParamCommandBuffer.queueBoolType24(preset.hdsUserEqEnabled > 0);
                            // EQ_BANDS pairs band i with eqGains[i].
                            ParamCommandBuffer.queueBandGains(EQ_BANDS, preset.eqGains);
                        }
                    }
                    if ( smartVolume != null ) {
                        synchronized (smartVolume) {
                            ParamCommandBuffer.queueBoolType7(smartVolume.enabled);
                            ParamCommandBuffer.queueFloatType8(smartVolume.strength);
                            ParamCommandBuffer.queueFloatType112(smartVolume.mode);
                            ParamCommandBuffer.queueFloatType113(smartVolume.width);
                        }
                    }
                    sendParams();
                    break;
                }

                case 11: {
                    // CrystalVoice smart volume (near / far).
                    SmartVolumeSettings settings = (SmartVolumeSettings) msg.obj;
                    ParamCommandBuffer.clearCommands();
                    // Only the two CrystalVoice parameters go out; the cleared queue keeps
                    // sound-mode values out of this batch.
                    ParamCommandBuffer.queueBoolType44(settings.enabled);
                    ParamCommandBuffer.queueFloatType45(settings.level);
                    sendParams();
                    break;
                }

                case 12: {
                    VoiceFocusSettings settings = (VoiceFocusSettings) msg.obj;
                    ParamCommandBuffer.clearCommands();
                    // Same sequence as 11: clear, queue, and send, with sendParams clearing the
                    // queue again.
                    ParamCommandBuffer.queueBoolType6(settings.enabled);
                    ParamCommandBuffer.queueBoolType10(settings.focusEnabled);
                    ParamCommandBuffer.queueFloatType8Alt(settings.gain);
                    sendParams();
                    break;
                }

                case 15:
                    send(SbxBluetoothManager.protocolClient.buildClearListRequest());
                    break;

                case 16:
                    // Back after a lost connection: the speaker gets the chosen effects again.
                    DeviceManager.commitAllEffects(SbxBluetoothManager.appContext);
                    break;

                case 18:
                    // Each setter is followed by its getter, so the reply to the read reports the
                    // value the speaker actually kept. Cases 18 and 20 differ only in the on or
                    // off constant.
                    send(SbxBluetoothManager.setBtAutoConnect(SbxBluetoothManager.autoConnectOff));
                    send(SbxBluetoothManager.getBtAutoConnect());
                    break;

                case 20:
                    send(SbxBluetoothManager.setBtAutoConnect(SbxBluetoothManager.autoConnectOn));
                    send(SbxBluetoothManager.getBtAutoConnect());
                    break;

                case 21:
                    send(SbxBluetoothManager.getHwBtnSupport());
                    break;

                case 22:
                    // arg1 and arg2 are passed to setHwBtn as they are. Both the button mapping
                    // and its enabled state are then read back.
                    send(SbxBluetoothManager.setHwBtn(msg.arg1, msg.arg2));
                    send(SbxBluetoothManager.getHwBtn());
                    send(SbxBluetoothManager.hwBtnEnabled());
                    break;

                case 23:
                    send(SbxBluetoothManager.getBatteryLevel());
                    break;

                case 24:
                    send(SbxBluetoothManager.getBatteryStatus());
                    break;

                case 25:
                    // What a reset sets is read back, as the connect sequence reads it: the
                    // prompts, auto-connect, the buttons and the voice profiles.
                    send(SbxBluetoothManager.resetFactoryDefault());
                    send(SbxBluetoothManager.getVoicePromptCtrl());
                    send(SbxBluetoothManager.getBtAutoConnect());
                    send(SbxBluetoothManager.getHwBtn());
                    send(SbxBluetoothManager.hwBtnEnabled());
                    send(SbxBluetoothManager.getActiveProfileRec());
                    send(SbxBluetoothManager.getActiveProfileMega());
                    break;

                case 32:
                    send(SbxBluetoothManager.getFwInfo(msg.arg1));
                    break;

                case 36: {
                    // msg.obj is the firmware file path.
                    SbxLog.logDebug(TAG, "[MSG_SEND_FIRMWARE] " + msg.obj);
                    boolean opened = false;
                    // An IOException leaves opened false, and the upload then ends below without
                    // sending anything.
                    try {
                        opened = FirmwareSender.openFile(new File((String) msg.obj));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int size = FirmwareSender.fileSize;
                    // The 32-bit size is split into its low and high 16 bits. Example: 70000 bytes
                    // (0x11170) gives 4464 (0x1170) and 1. The first block is queued only when the
                    // speaker answers the size frame.
                    if ( opened && send(SbxBluetoothManager.setFileSize(size & 0xFFFF, size >>> 16)) ) {
                        sendEmptyMessage(37);
                    } else {
                        endFirmwareSend();
                    }
                    break;
                }

                case 37: {
                    // One block per message, so a cancel (38) gets in between blocks.
                    byte[] block = FirmwareSender.readBlock();
                    // The flag is checked after readBlock, so clearing firmwareSending elsewhere
                    // stops the upload at the next block.
                    if ( !SbxBluetoothManager.firmwareSending || !send(block) ) {
                        endFirmwareSend();
                        break;
                    }
                    SbxBluetoothManager.firmwareSentCount = FirmwareSender.bytesSent;
                    // Computed in long, so 100 * bytesSent cannot overflow int on large files.
                    // Example: 52428 of 104857 bytes gives 49, because the division rounds down.
                    SbxBluetoothManager.upgradeProgress = (int) (100L * FirmwareSender.bytesSent / FirmwareSender.fileSize);
                    if ( FirmwareSender.hasRemaining() ) {
                        // Queued behind any messages already waiting, so they run before the next
                        // block.
                        sendEmptyMessage(37);
                    } else {
                        SbxLog.logDebug(TAG, "[MSG_SEND_FIRMWARE] sent " + FirmwareSender.bytesSent + " bytes.");
                        endFirmwareSend();
                    }
                    break;
                }

                case 38:
                    // This message does not touch firmwareSending. Message 37 keeps going until
                    // that flag drops or a block goes unanswered.
                    send(SbxBluetoothManager.cancelFileTransfer());
                    break;

                case 39:
                    send(SbxBluetoothManager.getDeviceFwString());
                    break;

                case 40:
                    // msg.obj must be a Context; the check is started on this worker thread.
                    FirmwareManager.startFirmwareCheck((Context) msg.obj, true, null);
                    break;

                case 41:
                    // then VoicePreviewCommand GET for VoiceFxTarget 2 (megaphone)
                    send(SbxBluetoothManager.setActiveProfileMegaVoicePreview(msg.arg1));
                    send(SbxBluetoothManager.protocolClient.buildVoicePreviewQuery(2));
                    break;

                case 42:
                    send(SbxBluetoothManager.getActiveProfileRec());
                    break;

                case 43:
                    send(SbxBluetoothManager.setActiveProfileRec(msg.arg1));
                    send(SbxBluetoothManager.getActiveProfileRec());
                    break;

                case 44:
                    // then VoicePreviewCommand GET for VoiceFxTarget 1 (recording)
                    send(SbxBluetoothManager.setActiveProfileRecVoicePreview(msg.arg1));
                    send(SbxBluetoothManager.protocolClient.buildVoicePreviewQuery(1));
                    break;

                case 45:
                    send(SbxBluetoothManager.getActiveProfileMega());
                    break;

                case 46:
                    send(SbxBluetoothManager.setActiveProfileMega(msg.arg1));
                    send(SbxBluetoothManager.getActiveProfileMega());
                    break;

                case 47:
                    send(SbxBluetoothManager.getVoicePromptCtrl());
                    break;

                case 48:
                    send(SbxBluetoothManager.setVoicePromptCtrl(msg.arg1));
                    send(SbxBluetoothManager.getVoicePromptCtrl());
                    break;

                case 49:
                    send(SbxBluetoothManager.hwBtnEnabled());
                    break;

                case 51:
                    send(SbxBluetoothManager.getHwBtn());
                    break;

                case 53:
                    send(SbxBluetoothManager.getHwBtnStatusSupport());
                    break;

                case 54:
                    setDeviceMode(msg.arg1);
                    break;

                case 55:
                    setDeviceMode(PlaybackSource.SD_PLAYBACK_RECORDING.getCode());
                    break;

                case 56:
                    send(SbxBluetoothManager.protocolClient.buildClearListRequest());
                    send(SbxBluetoothManager.protocolClient.buildStateRequest());
                    break;

                case 57: {
                    // msg.obj is an int[3] passed to buildTransferPacket in order. Index 0 is the
                    // file type compared with PACKED_FILE below.
                    int[] file = (int[]) msg.obj;
                    send(SbxBluetoothManager.protocolClient.buildTransferPacket(file[0], file[1], file[2]));
                    if ( file[0] == AddonFileType.PACKED_FILE.getCode() ) {
                        // Cleared before the refresh, so the fetch counts as finished whatever the
                        // transfer reply was.
                        SbxBluetoothManager.addonsFetching = false;
                        // the list, active add-on and memory again, as after the other transfers: a
                        // copy that fails its checksum sends no event of its own
                        refreshAddons();
                    }
                    break;
                }

                case 58:
                    installAddon(msg.arg1, msg.arg2, (AddonPackage) msg.obj);
                    break;

                case 59: {
                    // A failed frame does not stop this loop; the rest are still sent. The
                    // uninstall flag is cleared and the state reread afterwards.
                    for ( byte[] frame : SbxBluetoothManager.protocolClient.encodeSpeakerAddonsList((ArrayList<AddonPackage>) msg.obj) ) {
                        send(frame);
                    }
                    SbxBluetoothManager.addonsUninstalling = false;
                    refreshAddons();
                    break;
                }

                case 60: {
                    // Same loop as 59, without a flag to clear.
                    for ( byte[] frame : SbxBluetoothManager.protocolClient.encodeSpeakerAddonsBlocks((ArrayList<AddonPackage>) msg.obj) ) {
                        send(frame);
                    }
                    refreshAddons();
                    break;
                }

                case 61:
                    send(SbxBluetoothManager.protocolClient.buildInfoRequest());
                    break;

                case 62: {
                    // Object[]{add-on id, transaction id, data format, data}
                    Object[] args = (Object[]) msg.obj;
                    // The first packet goes with option 1 and every later one with option 2. The
                    // builder returns null when no data is left, which ends the loop, and a failed
                    // send ends it early.
                    int option = 1;
                    byte[] frame;
                    while ( (frame = SbxBluetoothManager.protocolClient.buildPostDataPacket(option, (Integer) args[0], (Integer) args[1], (Integer) args[2], (byte[]) args[3])) != null ) {
                        if ( !send(frame) ) {
                            break;
                        }
                        option = 2;
                    }
                    break;
                }

                case 63: {
                    // ShortcutCommand SET_SHORTCUT_PRESET with the VoiceType code, then read it back.
                    byte[] frame = { 0x5A, (byte) 0xA0, 3, 8, (byte) msg.arg1, (byte) (msg.arg1 >> 8) };
                    send(frame);
                    send(SbxBluetoothManager.protocolClient.buildPacket(160, 9));
                    break;
                }

                case 64:
                    send(SbxBluetoothManager.protocolClient.buildCommand(msg.arg1));
                    send(SbxBluetoothManager.protocolClient.buildStateRequest());
                    break;

                case 65:
                    send(SbxBluetoothManager.protocolClient.buildListRequest());
                    break;

                case 66:
                    send(SbxBluetoothManager.protocolClient.buildPacket(156, 1));
                    break;

                case 68:
                    send(SbxBluetoothManager.getAudioCtrlInfo());
                    break;

                case 69:
                    send(SbxBluetoothManager.getAudioLvlRange(msg.arg1));
                    break;

                case 70:
                    send(SbxBluetoothManager.getAudioLvl(msg.arg1));
                    break;

                case 71:
                    // arg2 is narrowed to short, so values outside -32768..32767 wrap; example:
                    // 40000 becomes -25536.
                    send(SbxBluetoothManager.setAudioLvl(msg.arg1, (short) msg.arg2));
                    send(SbxBluetoothManager.getAudioLvl(msg.arg1));
                    break;

                case 72:
                    send(SbxBluetoothManager.protocolClient.getPlaybackFolderName());
                    break;

                case 73:
                    send(SbxBluetoothManager.protocolClient.getPlaybackFileInfo());
                    break;

                case 74:
                    send(SbxBluetoothManager.protocolClient.getRecordPlaybackFolderName());
                    break;

                case 75:
                    send(SbxBluetoothManager.protocolClient.getRecordPlaybackFileInfo());
                    break;

                case 76:
                    send(SbxBluetoothManager.protocolClient.getPlaybackElapseTime());
                    break;

                case 77:
                    send(SbxBluetoothManager.protocolClient.getRecordElapseTime());
                    break;

                case 78:
                    send(SbxBluetoothManager.protocolClient.getRecordRemainingTime());
                    break;

                case 79:
                    send(SbxBluetoothManager.protocolClient.getPlaybackMode());
                    break;

                case 80:
                    send(SbxBluetoothManager.protocolClient.getMemoryInfo());
                    break;

                default:
                    // Unknown codes are only logged.
                    SbxLog.logDebug(TAG, "[handleMessage] unhandled message - " + msg.what);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the link (up to the connect thread's three tries), asks for control and then for the
     * device info, whose callback goes on with the firmware info and the init queries. Listeners
     * see a busy indicator meanwhile. The device-info timeout (6) is set before the request, as
     * its callback clears it.
     */
    private void connect(String address) {
        SbxLog.logDebug(TAG, "[MSG_CONNECT] " + address);
        // This event and the one at the end differ only in their second value, TRUE here and FALSE
        // there. The end one is sent on every path, including a failed connect.
        SbxBluetoothManager.dispatchUpdateEvent(UpdateEvent.onUpdateProgress, new ObjectList().add(Boolean.TRUE).add(Boolean.TRUE).add(Integer.valueOf(0)));

        BtConnection link = SbxBluetoothManager.protocolHandler;
        // The link is reopened when it is down, when no address is given, or when the address
        // differs from linkedAddress ignoring case. Example: an already linked address written in
        // lower case goes straight to the control request.
        if ( !link.isConnected() || address == null || !address.equalsIgnoreCase(linkedAddress) ) {
            link.connect(address);
            // Polls every 100 ms while the connect thread is still trying, for at most 15 s (150
            // polls). An interrupt stops the wait early, and isConnected below decides the
            // outcome.
            for ( int waited = 0; link.isConnecting() && waited < 15000; waited += 100 ) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        if ( link.isConnected() ) {
            // Recorded only after a successful open, so a failed attempt never counts as linked.
            linkedAddress = address;
            // Without granted control, neither the timeout nor the info request is sent.
            if ( SbxBluetoothManager.sendRequestControl() ) {
                sendEmptyMessageDelayed(6, 5000);
                send(SbxBluetoothManager.getGeneralInfo());
            }
        } else {
            SbxLog.logWarning(TAG, "[MSG_CONNECT] could not open the link to " + address);
        }

        SbxBluetoothManager.dispatchUpdateEvent(UpdateEvent.onUpdateProgress, new ObjectList().add(Boolean.TRUE).add(Boolean.FALSE).add(Integer.valueOf(0)));
    }

    /**
     * arg1 1 (cmdStart) sends the file's header and then its chunks, each after the speaker's ACK
     * of the one before, until the last one or a cancel; arg1 3 (cmdCancel) tells the speaker to
     * drop the transfer. The speaker answers the last chunk with the install status.
     */
    private static void installAddon(int command, int fileType, AddonPackage addon) {
        // A cancel sends packet kind 3 with no file and skips the refresh.
        if ( command == SbxBluetoothManager.cmdCancel ) {
            send(SbxBluetoothManager.protocolClient.buildSpeakerAddonsPacket(3, 0, null));
            return;
        }

        // The header goes out only while addonsInstalling is set.
        boolean sent = SbxBluetoothManager.addonsInstalling && send(SbxBluetoothManager.protocolClient.buildSpeakerAddonsPacket(1, fileType, addon));
        byte[] chunk;
        // The flag is checked again before every chunk, so clearing it elsewhere stops the upload
        // after the chunk in flight. The builder returns null after the last chunk.
        while ( sent && SbxBluetoothManager.addonsInstalling
                && (chunk = SbxBluetoothManager.protocolClient.buildSpeakerAddonsPacket(2, fileType, addon)) != null ) {
            sent = send(chunk);
        }
        // Whatever ended the loop, the flag is cleared and the add-on state reread, so a partial
        // or cancelled install is reported too.
        SbxBluetoothManager.addonsInstalling = false;
        refreshAddons();
    }
}
