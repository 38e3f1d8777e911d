/*
 * Tests use this binder in two directions. call and bundle write a transaction to the console's
 * service, interface token first and then each argument in the order the service reads them, and
 * return the reply. Passed as an IBinder argument, the same object receives the console's
 * callbacks in onTransact. Each callback is stored as a name string in calls, with its bundle (or
 * null) at the same index in bundles. last and value search that pair of lists from the newest
 * entry back. Both lists are only touched under the calls lock, so a name and its bundle are
 * always added and read together.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Another app's side of the console's binder API in the tests: it writes each call's parcel as a
 * client in another process does and reads the reply; as a callback it is a binder of its own
 * that records what the console sends it.
 */
final class SdkClient extends Binder {

    static final String DESCRIPTOR = "com.fennolor.libs.sbxconsolelink.IConsoleService";
    static final String CALLBACK_DESCRIPTOR = "com.fennolor.libs.sbxconsolelink.IConsoleServiceCallback";

    static final int GET_VERSION = FIRST_CALL_TRANSACTION;
    static final int REGISTER_CALLBACK = FIRST_CALL_TRANSACTION + 1;
    static final int UNREGISTER_CALLBACK = FIRST_CALL_TRANSACTION + 2;
    static final int GET_CONFIG = FIRST_CALL_TRANSACTION + 4;
    static final int GET_OPTIONS = FIRST_CALL_TRANSACTION + 5;
    static final int SET_OPTIONS = FIRST_CALL_TRANSACTION + 6;
    static final int GET_PARAMETERS = FIRST_CALL_TRANSACTION + 7;
    static final int SET_PARAMETERS = FIRST_CALL_TRANSACTION + 9;
    static final int IS_CONNECTED = FIRST_CALL_TRANSACTION + 12;

    /** Callbacks received: "onDataChanged", or "onComplete 14" etc. with their bundles. */
    final List<String> calls = new ArrayList<>();
    final List<Bundle> bundles = new ArrayList<>();
    /**
     * Reported by isBinderAlive, so a test can make this callback look dead without ending
     * anything.
     */
    volatile boolean alive = true;

    private final IBinder service;

    SdkClient(IBinder service) {
        this.service = service;
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String[] names = { "onDataChanged", "onValueChanged", "onError", "onComplete" };
        // Only the four callback codes are handled here; any other code, such as the framework's
        // own interface query, goes to Binder's handling.
        if ( code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3 ) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws if the caller wrote another interface token, so a call meant for a different
        // interface is never recorded.
        data.enforceInterface(CALLBACK_DESCRIPTOR);
        String call = names[code - FIRST_CALL_TRANSACTION];
        // Every callback but onDataChanged carries an int first, so code FIRST_CALL_TRANSACTION +
        // 3 with 14 is recorded as "onComplete 14".
        if ( code != FIRST_CALL_TRANSACTION ) {
            call += " " + data.readInt();
        }
        // A zero flag means no bundle; null is still stored so the indexes of calls and bundles
        // stay matched.
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        synchronized (calls) {
            calls.add(call);
            bundles.add(bundle);
        }
        return true;
    }

    /** The last bundle received with call that holds key, or null. */
    Bundle last(String call, String key) {
        synchronized (calls) {
            for ( int i = calls.size() - 1; i >= 0; i-- ) {
                // A null key matches any call of that name, while a non-null key needs a bundle
                // holding it; so the empty Bundle below is only returned for a null key.
                if ( calls.get(i).equals(call) && (key == null || bundles.get(i) != null && bundles.get(i).containsKey(key)) ) {
                    return bundles.get(i) == null ? new Bundle() : bundles.get(i);
                }
            }
        }
        return null;
    }

    /** The int under key in the last such call that held it; -1 before any did. */
    int value(String call, String key) {
        Bundle bundle = last(call, key);
        return bundle == null ? -1 : bundle.getInt(key);
    }

    /** Calls the service; args are ints, bundles (with their presence flag) and binders. */
    Parcel call(int code, Object... args) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // Any other argument, null included, is written as a zero int, which is how a caller sends
        // the absent-bundle flag.
        for ( Object arg : args ) {
            if ( arg instanceof Integer ) {
                data.writeInt((Integer) arg);
            } else if ( arg instanceof Bundle ) {
                data.writeInt(1);
                ((Bundle) arg).writeToParcel(data, 0);
            } else if ( arg instanceof IBinder ) {
                data.writeStrongBinder((IBinder) arg);
            } else {
                data.writeInt(0);
            }
        }
        try {
            service.transact(code, data, reply, 0);
        } catch (RemoteException e) {
            // Made unchecked so tests need no throws clause; a failed transact ends the test.
            throw new IllegalStateException(e);
        }
        data.recycle();
        // The reply is rewound before reading, and readException throws if the service wrote an
        // exception. Otherwise the reply is left at the first result value, and the caller must
        // recycle it.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    /** A call that answers a bundle; null when the service sent none. */
    Bundle bundle(int code, Object... args) {
        Parcel reply = call(code, args);
        // Reads the same presence flag as onTransact: a zero int means the service returned no
        // bundle.
        Bundle bundle = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return bundle;
    }

    static Bundle of(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }
}
