/*
 * Tests ProtocolManager's frames in both directions. Outgoing frames are checked byte for byte.
 * Incoming ones are posted as raw bytes and come back as ProtocolEvents to an Observer, which
 * queues them so the test can wait with a timeout. Every frame here is 0x5A, a command byte, a
 * payload length and that many payload bytes, with multi-byte values little-endian. The manager is
 * a shared singleton that keeps state between calls, so tearDown removes the observer and resets
 * it.
 */
package com.fennolor.ctprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.speakeraddons.DeviceModeCommand;
import com.fennolor.speakeraddons.PlaybackSource;
import com.fennolor.speakeraddons.SpeakerAddonsCommand;
import com.fennolor.speakeraddons.VoiceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProtocolManagerTest {

    private final ProtocolManager manager = ProtocolManager.getInstance();
    private final LinkedBlockingQueue<ProtocolEvent> events = new LinkedBlockingQueue<>();
    private final Observer observer = (o, arg) -> events.add((ProtocolEvent) arg);

    @Before
    public void setUp() {
        manager.init2(RuntimeEnvironment.getApplication());
        manager.addObserver(observer);
    }

    @After
    public void tearDown() {
        manager.deleteObserver(observer);
        manager.reset();
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /**
     * Returns the next event, or null after five seconds, so a frame that produces nothing fails
     * at the first getArg.
     */
    private ProtocolEvent receive(int... frame) throws InterruptedException {
        manager.postReceivedBytes(bytes(frame), frame.length);
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void requestsAreBuiltAsFrames() {
        assertArrayEquals(bytes(0x5A, 0x9A, 1, 0x01), manager.buildClearListRequest());
        assertArrayEquals(bytes(0x5A, 0x9A, 1, 0x09), manager.buildStateRequest());
        // Length 5 is the sub-command 0x0A plus the four bytes of 0x01020304, lowest byte first.
        assertArrayEquals(bytes(0x5A, 0x9A, 5, 0x0A, 0x04, 0x03, 0x02, 0x01), manager.buildCommand(0x01020304));
        assertArrayEquals(bytes(0x5A, 0x9D, 1, 0x01), manager.getPlaybackFolderName());
        assertArrayEquals(bytes(0x5A, 0x9D, 1, 0x08), manager.getPlaybackMode());
        assertArrayEquals(bytes(0x5A, 0x9E, 1, 0x01), manager.getMemoryInfo());
        assertArrayEquals(bytes(0x5A, 0x9C, 1, 0x01), manager.buildPacket(156, DeviceModeCommand.GET_DEVICE_MODE.getCode()));
        assertArrayEquals(bytes(0x5A, 0x9C, 2, 0x00, 0x02), manager.buildAlternatePacket(156, 2));
        assertArrayEquals(bytes(0x5A, 0x97, 2, 0x01, 0x03), manager.buildIndexedRequest(3));
        assertArrayEquals(bytes(0x5A, 0x9A, 0), manager.buildSpeakerAddonsQuery());
    }

    @Test
    public void installSplitsTheFileIntoPacketSizedChunks() {
        // The 16 set here is the packet size the chunk counts below are worked from.
        manager.setMaxRetries(16);
        AddonPackage addon = new AddonPackage(7, 1);
        addon.manifestBytes = new byte[30];
        for (int i = 0; i < addon.manifestBytes.length; i++) {
            addon.manifestBytes[i] = (byte) i;
        }

        // Step 1 gives the 17-byte start packet: the install command at index 3, app id 7 at index
        // 5 and the manifest size 30 at index 9.
        byte[] first = manager.buildSpeakerAddonsPacket(1, AddonFileType.MANIFEST.getCode(), addon);
        assertEquals(17, first.length);
        assertEquals(SpeakerAddonsCommand.INSTALL_SPEAKER_ADDONS.getCode(), first[3]);
        assertEquals(7, first[5]);
        assertEquals(30, first[9]);

        // 14 bytes a chunk at a packet size of 16: 14, 14, then the last 2, then nothing.
        List<byte[]> chunks = new ArrayList<>();
        byte[] chunk;
        // Each step-2 call returns the next chunk from where the previous one stopped, and null
        // once the manifest is used up.
        while ((chunk = manager.buildSpeakerAddonsPacket(2, AddonFileType.MANIFEST.getCode(), addon)) != null) {
            chunks.add(chunk);
        }
        assertEquals(3, chunks.size());
        assertEquals((byte) 0x80, chunks.get(0)[3]);
        assertEquals(14, chunks.get(0)[4]);
        assertEquals((byte) 0x81, chunks.get(2)[3]);
        assertEquals(2, chunks.get(2)[4]);
        // Data starts at index 5, after the 0x80 or 0x81 marker and the length, so the last chunk
        // holds bytes 28 and 29, and index 6 is 29.
        assertEquals(29, chunks.get(2)[6]);
    }

    @Test
    public void receivedFramesReachObserversWithTheirValues() throws InterruptedException {
        // After sub-command 0x01 come count 2, a 0 meaning no more frames follow, then each
        // add-on's app id and version as four-byte values: (1, 5) and (2, 6). Length 19 = 1 + 2 +
        // 16.
        ProtocolEvent list = receive(0x5A, 0x9A, 19, 0x01, 2, 0, 1, 0, 0, 0, 5, 0, 0, 0, 2, 0, 0, 0, 6, 0, 0, 0);
        assertEquals(SpeakerAddonsCommand.GET_SPEAKER_ADDONS_LIST, list.getArg(1));
        ArrayList<?> addons = (ArrayList<?>) list.getArg(2);
        assertEquals(2, addons.size());
        assertEquals(2, ((AddonPackage) addons.get(1)).appId);
        assertEquals(6, ((AddonPackage) addons.get(1)).version);

        ProtocolEvent active = receive(0x5A, 0x9A, 5, 0x09, 0x2A, 0, 0, 0);
        assertEquals(SpeakerAddonsCommand.GET_ACTIVE_SPEAKER_ADDONS, active.getArg(1));
        assertEquals(42, active.getArg(2));

        ProtocolEvent memory = receive(0x5A, 0x9A, 9, 0x06, 0x00, 0x10, 0, 0, 0x00, 0x04, 0, 0);
        assertEquals(4096, memory.getArg(2));
        assertEquals(1024, memory.getArg(3));

        ProtocolEvent mode = receive(0x5A, 0x9C, 6, 0x01, 0x02, 0x05, 0, 0, 0);
        assertEquals(156, mode.getArg(0));
        assertEquals(PlaybackSource.SD_PLAYBACK, mode.getArg(2));
        assertEquals(5, mode.getArg(3));

        // An acknowledgement (command 0x02) of command 0x9A, which is 154; the 0x01 comes out as
        // arg 2 and the 0x03 as arg 4.
        ProtocolEvent ack = receive(0x5A, 0x02, 3, 0x9A, 0x03, 0x01);
        assertEquals(MessageType.PROTOCOL_INPUTSTREAM, ack.getType());
        assertEquals(154, ack.getArg(1));
        assertEquals(1, ack.getArg(2));
        assertEquals(3, ack.getArg(4));
    }

    @Test
    public void aListThatContinuesOnlyExtendsTheTimeout() throws InterruptedException {
        // A continuation byte of 1 yields only EXTEND_TIMEOUT; the entries are kept until a frame
        // with 0 delivers both frames' add-ons together.
        ProtocolEvent more = receive(0x5A, 0x9A, 11, 0x01, 1, 1, 1, 0, 0, 0, 5, 0, 0, 0);
        assertEquals(MessageType.EXTEND_TIMEOUT, more.getType());
        ProtocolEvent last = receive(0x5A, 0x9A, 11, 0x01, 1, 0, 2, 0, 0, 0, 6, 0, 0, 0);
        assertEquals(2, ((ArrayList<?>) last.getArg(2)).size());
    }

    @Test
    public void everySupportedPresetIsListed() throws InterruptedException {
        int first = VoiceType.values()[1].getCode();
        int second = VoiceType.values()[2].getCode();
        // Each preset code goes out as two bytes, low then high, and the narrowing in bytes keeps
        // only the low eight bits of each.
        ProtocolEvent presets = receive(0x5A, 0x9F, 9, 0x03, 0x00, 2, 0, 0, first, first >> 8, second, second >> 8);
        ArrayList<?> list = (ArrayList<?>) presets.getArg(3);
        assertEquals(VoiceType.values()[2], list.get(list.size() - 1));

        // asked again, the speaker's answer lists each preset once
        presets = receive(0x5A, 0x9F, 9, 0x03, 0x00, 2, 0, 0, first, first >> 8, second, second >> 8);
        assertEquals(2, ((ArrayList<?>) presets.getArg(3)).size());
    }

    @Test
    public void framesShorterThanTheirLengthAreDropped() throws InterruptedException {
        // The header promises 5 payload bytes but only 2 follow, so no event may arrive within 500
        // ms.
        manager.postReceivedBytes(bytes(0x5A, 0x9A, 5, 0x09, 1), 5);
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
