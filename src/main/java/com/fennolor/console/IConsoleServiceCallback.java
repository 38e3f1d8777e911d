/*
 * Notifications sent back to a registered client, each carrying a Bundle and, except
 * onDataChanged, a component id; ConsoleServiceCallbackStub decodes transactions into these calls.
 */
package com.fennolor.console;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IConsoleServiceCallback extends IInterface{
	public void onValueChanged(int componentId, Bundle paramValue)throws RemoteException;
	public void onDataChanged(Bundle dataBundle)throws RemoteException;
	public void onError(int componentId, Bundle errorBundle)throws RemoteException;
	public void onComplete(int componentId, Bundle completeBundle)throws RemoteException;
}
