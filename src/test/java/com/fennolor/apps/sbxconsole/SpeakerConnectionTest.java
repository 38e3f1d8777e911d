/*
 * Checks the console's Bluetooth side against the test speaker. A saved connected device plus
 * refreshState leads the console to read the speaker's name, battery, volume range, buttons,
 * prompt mode and firmware into ConsoleState. The second test skips pairing and feeds raw byte
 * reads to SbxBluetoothManager.onPacketReceived. One frame is split across two reads; the other is
 * passed on past the native decoder.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class SpeakerConnectionTest {

    /**
     * Phone.waitFor's result is ignored; the assertions that follow each wait name the value that
     * did not arrive.
     */
    private static void waitFor(BooleanSupplier done) {
        Phone.waitFor(done);
    }

    @Test
    public void connectsToThePairedSpeakerAndShowsItsState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeakerStandIn speaker = new SpeakerStandIn("00:02:3C:4A:10:01");
        // Pairs the speaker with the adapter SbxBluetoothManager returns for this context.
        BluetoothDevice device = ShadowSpeakerDevice.pair(speaker, SbxBluetoothManager.getBluetoothAdapter(context));

        // as ConsoleReceiver and ConsoleService do when the speaker connects
        SbxBluetoothManager.saveConnectedDevice(context, device);
        DeviceControl.refreshState(context);
        // All fields are checked at once, so the wait only ends when the whole state has been read
        // or Phone.waitFor gives up.
        BooleanSupplier shown = () -> DeviceControl.isConnected()
                && "SPEAKER IROAR".equals(ConsoleState.deviceName)
                && ConsoleState.batteryLevel == 76 && ConsoleState.batteryCharging
                && ConsoleState.volumeMinRange == 0 && ConsoleState.volumeMaxRange == 30 && ConsoleState.volumeStepRange == 2
                && ConsoleState.hwButtonSupportMask == speaker.buttonSupport
                && DeviceControl.isButtonActive(19) && ConsoleState.sbxEnabled
                && ConsoleState.voiceFocusState && !ConsoleState.megaphoneButtonState
                && ConsoleState.voicePromptMode == SbxBluetoothManager.VOICE_PROMPTS_MODE
                && "1.02.07".equals(ConsoleState.firmwareVersion)
                && "IROAR FW 1.02.07".equals(ConsoleState.firmwareVersionString);
        waitFor(shown);

        assertTrue(DeviceControl.isConnected());
        assertEquals("SPEAKER IROAR", ConsoleState.deviceName);
        assertEquals(76, ConsoleState.batteryLevel);
        assertEquals(30, ConsoleState.volumeMaxRange);
        assertEquals(speaker.buttonSupport, ConsoleState.hwButtonSupportMask);
        assertTrue(ConsoleState.sbxEnabled && ConsoleState.voiceFocusState);
        assertEquals(SbxBluetoothManager.VOICE_PROMPTS_MODE, ConsoleState.voicePromptMode);
        assertEquals("1.02.07", ConsoleState.firmwareVersion);
        SbxBluetoothManager.scheduleDelayedRequest(0);
    }

    @Test
    public void framesSplitAcrossReadsAreJoinedAndOthersReachProtocolManager() throws Exception {
        SbxBluetoothManager.init(RuntimeEnvironment.getApplication());
        // Set directly instead of connecting, so no link has to be made before packets are fed in.
        ConsoleState.connectionState = 2;

        // a battery reply (native frame) in two reads
        byte[] battery = { 0x5A, (byte) 0x92, 2, 1, 42 };
        // The second argument is the count of bytes in the read: 2 here and 3 below, 5 in all.
        SbxBluetoothManager.onPacketReceived(Arrays.copyOfRange(battery, 0, 2), 2);
        SbxBluetoothManager.onPacketReceived(Arrays.copyOfRange(battery, 2, 5), 3);
        // Checked without waiting, because the frame is decoded within the second call, once its
        // last three bytes arrive.
        assertEquals(42, ConsoleState.batteryLevel);

        // the active add-on (ProtocolManager's frame), declined by the native decoder
        byte[] active = { 0x5A, (byte) 0x9A, 5, 9, 7, 0, 0, 0 };
        SbxBluetoothManager.onPacketReceived(active, active.length);
        // This frame is handled later than the call, so the test waits for the add-on id.
        waitFor(() -> ConsoleState.activeAddonId == 7);
        assertEquals(7, ConsoleState.activeAddonId);
    }
}
