/*
 * Server side of the console service: a subclass supplies the IConsoleService methods, and
 * onTransact decodes each transaction code, calls the matching method and writes its result. The
 * constructor attaches this object under DESCRIPTOR so queryLocalInterface on this binder yields
 * the object itself. Every handler checks the interface token first and writes the no-exception
 * header before any result, so a reader must consume that header before the value. Callback
 * binders sent to registerCallback and unregisterCallback become IConsoleServiceCallback objects
 * through ConsoleServiceCallbackStub.asInterface.
 */
package com.fennolor.console;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class ConsoleServiceStub extends Binder implements IConsoleService{
	
	/**
	 * Checked by enforceInterface in every handler; it differs from the callback descriptor, so a
	 * callback parcel sent here is rejected.
	 */
	private static final String DESCRIPTOR = "com.fennolor.libs.sbxconsolelink.IConsoleService";
	/**
	 * Offsets are not declared in numeric order; each must match what the calling side writes,
	 * e.g. setEnabled is FIRST_CALL_TRANSACTION + 10, so renumbering one routes old callers to
	 * another method.
	 */
	static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int TRANSACTION_isBusy = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 12;
	static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 0;	
	static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_getOptions = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_setOptions = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_getParameters = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_setParameters = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;	
	static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 13;		
	
	public ConsoleServiceStub(){
		this.attachInterface(this, DESCRIPTOR);
	}
	
	@Override
	public IBinder asBinder(){
		return this;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	throws RemoteException{
		switch (code){
		case INTERFACE_TRANSACTION:{
			reply.writeString(DESCRIPTOR);
			return true;
		}
		
		case TRANSACTION_setEnabled:{			
			data.enforceInterface(DESCRIPTOR);			
			// Booleans travel as ints: any nonzero value reads as true, so a sender writing 1
			// enables and 0 disables.
			boolean enabled = (data.readInt() != 0);			
			setEnabled(enabled);			
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isBusy:{
			data.enforceInterface(DESCRIPTOR);
			boolean isBusy = isBusy();
			reply.writeNoException();
			// After the header, the boolean result goes out as 1 or 0.
			reply.writeInt((isBusy ? 1 : 0));
			return true;
		}
		case TRANSACTION_isReady:{
			data.enforceInterface(DESCRIPTOR);			
			boolean result = isReady();			
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));			
			return true;
		}
		case TRANSACTION_isConnected:{	
			data.enforceInterface(DESCRIPTOR);			
			boolean connected = isConnected();
			reply.writeNoException();
			reply.writeInt((connected ? 1 : 0));			
			return true;
		}
		case TRANSACTION_getVersion:{
			data.enforceInterface(DESCRIPTOR);
			int version = getVersion();
			reply.writeNoException();
			reply.writeInt(version);
			return true;
		}
		
		case TRANSACTION_getConfig:{
			data.enforceInterface(DESCRIPTOR);
			Bundle config = getConfig();
			reply.writeNoException();
			// A nullable Bundle is preceded by a presence flag: a null config yields just the
			// header and 0, while a non-null one yields 1 followed by the Bundle's own parcel
			// data.
			if(config != null){
				reply.writeInt(1);  // writing 1 to indicate that Bundle is returned
				config.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			}
			else{
				reply.writeInt(0);
			}
			return true;
		}
		
		case TRANSACTION_getOptions:{
			data.enforceInterface(DESCRIPTOR);
			// The component id is passed to the implementation unchanged; no range check happens
			// here.
			int componentId = data.readInt();
			Bundle options = getOptions(componentId);
			reply.writeNoException();
			if(options != null){
				reply.writeInt(1);
				options.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			}
			else{
				reply.writeInt(0);
			}
			return true;
		}
		
		case TRANSACTION_setOptions:{
			data.enforceInterface(DESCRIPTOR);
			int componentId = data.readInt();
			Bundle options = null;
			// Read side of the same presence flag: 0 means the caller sent null, and setOptions
			// receives null.
			if(data.readInt() != 0){
				options = Bundle.CREATOR.createFromParcel(data);
			}
			setOptions(componentId, options);
			reply.writeNoException();
			return true;
		}
		
		case TRANSACTION_getParameters:{
			data.enforceInterface(DESCRIPTOR);
			int componentId = data.readInt();
			Bundle parameters = getParameters(componentId);
			reply.writeNoException();
			if(parameters != null){
				reply.writeInt(1);
				parameters.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			}
			else{
				reply.writeInt(0);
			}
			return true;
		}
		
		case TRANSACTION_setParameters:{
			data.enforceInterface(DESCRIPTOR);
			int componentId = data.readInt();
			Bundle param = null;			
			if(data.readInt() != 0){
				param = Bundle.CREATOR.createFromParcel(data);				
			}
			setParameters(componentId, param);
			reply.writeNoException();
			return true;
		}
		
		case TRANSACTION_reset:{
			data.enforceInterface(DESCRIPTOR);
			int componentId = data.readInt();
			reset(componentId);
			reply.writeNoException();
			return true;
		}
		
		case TRANSACTION_registerCallback:{
			data.enforceInterface(DESCRIPTOR);
			// asInterface wraps the received binder so registerCallback gets an
			// IConsoleServiceCallback, or null if the caller sent a null binder.
			IConsoleServiceCallback callback = ConsoleServiceCallbackStub.asInterface(data.readStrongBinder());
			registerCallback(callback);
			reply.writeNoException();
			return true;
		}
		
		case TRANSACTION_unregisterCallback:{
			data.enforceInterface(DESCRIPTOR);
			// For a remote binder each call builds a new ConsoleServiceCallbackProxy, so this
			// object is not the instance registerCallback received earlier.
			IConsoleServiceCallback callback = ConsoleServiceCallbackStub.asInterface(data.readStrongBinder());
			unregisterCallback(callback);
			reply.writeNoException();
			return true;
		}
		
		case TRANSACTION_release:{
			data.enforceInterface(DESCRIPTOR);			
			// Like the other void methods, release sends back only the exception header.
			release();			
			reply.writeNoException();
			return true;
		}
	}
		// Codes not handled above, including unknown ones, fall through to Binder's default
		// handling.
		return super.onTransact(code, data, reply, flags);
	}
}
