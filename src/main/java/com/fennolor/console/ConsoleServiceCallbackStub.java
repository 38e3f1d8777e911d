/*
 * Receiving side of the callback channel: asInterface turns a binder into an
 * IConsoleServiceCallback, and onTransact unpacks incoming parcels into calls on the abstract
 * callback methods a subclass implements. Each callback case checks the interface token, reads the
 * component id where the call has one, reads a Bundle preceded by a presence flag, then
 * dispatches, and none of them writes to the reply. ConsoleServiceStub relies on asInterface to
 * turn binders sent with register and unregister requests into callback objects.
 */
package com.fennolor.console;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ConsoleServiceCallbackStub extends Binder implements IConsoleServiceCallback{
	
	/**
	 * Token the sender must write first; enforceInterface rejects a parcel carrying a different
	 * token, and INTERFACE_TRANSACTION answers with this string.
	 */
	static final String DESCRIPTOR = "com.fennolor.libs.sbxconsolelink.IConsoleServiceCallback";
	/**
	 * Codes are offsets from FIRST_CALL_TRANSACTION and must equal the numbers the sending side
	 * writes, or a call lands on the wrong method.
	 */
	static final int TRANSACTION_onDataChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_onValueChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 3;
	
	/**
	 * Returns null for a null binder, the local object when queryLocalInterface finds one
	 * registered under DESCRIPTOR, and otherwise a new ConsoleServiceCallbackProxy around the
	 * binder.
	 */
	public static IConsoleServiceCallback asInterface(IBinder iBinder){
		if(iBinder == null){
			return null;
		}
		
		IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
		if(iInterface!= null && iInterface instanceof IConsoleServiceCallback){
			return (IConsoleServiceCallback)iInterface;
		}
		
		return new ConsoleServiceCallbackProxy(iBinder);
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	throws RemoteException{
		switch(code){
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			
			case TRANSACTION_onDataChanged:{
				data.enforceInterface(DESCRIPTOR);				
				Bundle dataBundle = null;				
				// A leading int of 0 means the sender passed a null Bundle, so no Bundle data
				// follows and the callback receives null.
				if(data.readInt() != 0){
					dataBundle = Bundle.CREATOR.createFromParcel(data);					
				}				
				onDataChanged(dataBundle); 			
				return true;
			}
			
			case TRANSACTION_onValueChanged:{
				data.enforceInterface(DESCRIPTOR);
				int componentId = data.readInt();
				Bundle paramValue = null;
				if(data.readInt() != 0){
					paramValue = Bundle.CREATOR.createFromParcel(data);
				}
				onValueChanged(componentId, paramValue);
				return true;
			}
			
			case TRANSACTION_onError:{
				data.enforceInterface(DESCRIPTOR);
				int componentId = data.readInt();
				Bundle errorBundle = null;
				if(data.readInt() != 0){
					errorBundle = Bundle.CREATOR.createFromParcel(data);
				}
				onError(componentId, errorBundle);
				return true;
			}
			
			case TRANSACTION_onComplete:{
				data.enforceInterface(DESCRIPTOR);
				int componentId = data.readInt();
				Bundle completeBundle = null;				
				if(data.readInt() != 0){
					completeBundle = Bundle.CREATOR.createFromParcel(data);
				}
				onComplete(componentId, completeBundle);
				return true;
			}
		}
		
		// Codes not matched above go to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
	
}
