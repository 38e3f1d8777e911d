/*
 * Sends IConsoleServiceCallback calls across a Binder. Each method obtains a Parcel and writes the
 * interface token, then the component id if the call has one, then the Bundle behind a presence
 * flag. It then transacts one-way with no reply parcel. The codes and the token come from
 * ConsoleServiceCallbackStub, which must read the fields in this same order. The parcel is
 * recycled in finally, so it goes back to the pool even when transact throws.
 */
package com.fennolor.console;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The calling side of IConsoleServiceCallback: marshals each call the way
 * ConsoleServiceCallbackStub reads it. The stub writes no reply, so each call is one-way.
 */
class ConsoleServiceCallbackProxy implements IConsoleServiceCallback{
	
	private final IBinder remote;
	
	ConsoleServiceCallbackProxy(IBinder remote){
		this.remote = remote;
	}
	
	@Override
	public IBinder asBinder(){
		return remote;
	}
	
	@Override
	public void onDataChanged(Bundle dataBundle) throws RemoteException{
		Parcel data = Parcel.obtain();
		try{
			data.writeInterfaceToken(ConsoleServiceCallbackStub.DESCRIPTOR);
			writeBundle(data, dataBundle);
			// FLAG_ONEWAY returns without waiting for the receiver, so nothing is read back and
			// failures inside the callback do not reach the caller.
			remote.transact(ConsoleServiceCallbackStub.TRANSACTION_onDataChanged, data, null, IBinder.FLAG_ONEWAY);
		}
		finally{
			data.recycle();
		}
	}
	
	@Override
	public void onValueChanged(int componentId, Bundle paramValue) throws RemoteException{
		transact(ConsoleServiceCallbackStub.TRANSACTION_onValueChanged, componentId, paramValue);
	}
	
	@Override
	public void onError(int componentId, Bundle errorBundle) throws RemoteException{
		transact(ConsoleServiceCallbackStub.TRANSACTION_onError, componentId, errorBundle);
	}
	
	@Override
	public void onComplete(int componentId, Bundle completeBundle) throws RemoteException{
		transact(ConsoleServiceCallbackStub.TRANSACTION_onComplete, componentId, completeBundle);
	}
	
	private void transact(int code, int componentId, Bundle bundle) throws RemoteException{
		Parcel data = Parcel.obtain();
		try{
			data.writeInterfaceToken(ConsoleServiceCallbackStub.DESCRIPTOR);
			// The component id comes before the bundle. onDataChanged has no id and writes the
			// bundle right after the token.
			data.writeInt(componentId);
			writeBundle(data, bundle);
			remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
		}
		finally{
			data.recycle();
		}
	}
	
	// Presence flag, then the Bundle: the stub delivers null when the flag is zero.
	private static void writeBundle(Parcel data, Bundle bundle){
		if(bundle != null){
			data.writeInt(1);
			bundle.writeToParcel(data, 0);
		}
		else{
			data.writeInt(0);
		}
	}
}
