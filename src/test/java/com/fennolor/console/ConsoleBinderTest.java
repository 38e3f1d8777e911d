/*
 * Tests the console's binder stubs without a second process. Each call is written into a Parcel by
 * hand, in the order the stub's transaction code reads it, and passed to transact; the reply is
 * then read back in the order it was written. The recording subclasses keep the last arguments
 * they received, so the test can see what arrived. The second test passes a client callback
 * through a parcel and then calls it from the service side.
 */
package com.fennolor.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleBinderTest {

    /**
     * Keeps the last onValueChanged arguments; componentId starts at -1 so that a call carrying 0
     * still shows. The callback is its own binder, which is what lets it be written into a parcel.
     */
    static class RecordingCallback extends ConsoleServiceCallbackStub {
        int componentId = -1;
        Bundle bundle;

        @Override public IBinder asBinder() { return this; }
        @Override public void onValueChanged(int componentId, Bundle paramValue) { this.componentId = componentId; bundle = paramValue; }
        @Override public void onDataChanged(Bundle dataBundle) { }
        @Override public void onError(int componentId, Bundle errorBundle) { }
        @Override public void onComplete(int componentId, Bundle completeBundle) { }
    }

    /**
     * Only setOptions, getOptions and registerCallback keep or give back what they received, and
     * the rest return fixed values; getOptions returns the stored bundle whatever the component
     * id.
     */
    static class RecordingService extends ConsoleServiceStub {
        int componentId = -1;
        Bundle options;
        IConsoleServiceCallback callback;

        @Override public void setEnabled(boolean state) { }
        @Override public boolean isBusy() { return false; }
        @Override public boolean isReady() { return true; }
        @Override public boolean isConnected() { return false; }
        @Override public int getVersion() { return 3; }
        @Override public Bundle getConfig() { return null; }
        @Override public Bundle getOptions(int componentId) { return options; }
        @Override public void setOptions(int componentId, Bundle optionBundle) { this.componentId = componentId; options = optionBundle; }
        @Override public Bundle getParameters(int componentId) { return null; }
        @Override public void setParameters(int componentId, Bundle paramBundle) { }
        @Override public void reset(int componentId) { }
        @Override public void registerCallback(IConsoleServiceCallback callback) { this.callback = callback; }
        @Override public void unregisterCallback(IConsoleServiceCallback callback) { }
        @Override public void release() { }
    }

    /**
     * The interface token goes first and names the service descriptor the stub checks before
     * reading arguments; the component id follows.
     */
    private static Parcel request(int componentId) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.fennolor.libs.sbxconsolelink.IConsoleService");
        data.writeInt(componentId);
        return data;
    }

    @Test
    public void callsReachTheServiceWithTheirArguments() throws Exception {
        RecordingService service = new RecordingService();
        Bundle volume = new Bundle();
        volume.putInt("volume", 12);

        Parcel data = request(2);
        // A 1 marks a non-null Bundle ahead of its contents, as AIDL writes parcelable arguments;
        // a 0 would mean null.
        data.writeInt(1);
        volume.writeToParcel(data, 0);
        Parcel reply = Parcel.obtain();
        assertTrue(service.transact(ConsoleServiceStub.TRANSACTION_setOptions, data, reply, 0));
        // readException must come before any reply value, because it consumes the exception header
        // and throws if the service threw.
        reply.readException();
        assertEquals(2, service.componentId);
        assertEquals(12, service.options.getInt("volume"));

        reply = Parcel.obtain();
        service.transact(ConsoleServiceStub.TRANSACTION_getOptions, request(2), reply, 0);
        reply.readException();
        // The same non-null marker comes first, then the Bundle itself, mirroring how the request
        // was written.
        assertEquals(1, reply.readInt());
        assertEquals(12, Bundle.CREATOR.createFromParcel(reply).getInt("volume"));
    }

    @Test
    public void aRegisteredCallbackReachesTheClientWithItsArguments() throws Exception {
        RecordingService service = new RecordingService();
        RecordingCallback client = new RecordingCallback();
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.fennolor.libs.sbxconsolelink.IConsoleService");
        data.writeStrongBinder(client);
        service.transact(ConsoleServiceStub.TRANSACTION_registerCallback, data, Parcel.obtain(), 0);

        Bundle value = new Bundle();
        value.putInt("voicefx_index", 4);
        service.callback.onValueChanged(3, value);

        assertEquals(3, client.componentId);
        assertEquals(4, client.bundle.getInt("voicefx_index"));
    }
}
