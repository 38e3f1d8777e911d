package com.fennolor.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's broadcast dispatch under Robolectric (tests only): a broadcast already
 * on its way to a receiver that unregisters before it runs is dropped, as the phone drops it;
 * Robolectric would still deliver it. Use with {@code @Config(shadows = ShadowReceiverDispatch.class)}.
 */
@Implements(BroadcastReceiver.class)
public class ShadowReceiverDispatch extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for ( ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers() ) {
            if ( wrapper.broadcastReceiver == real ) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
