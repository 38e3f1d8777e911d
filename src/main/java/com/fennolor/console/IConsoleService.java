/*
 * Operations a console service exposes: state queries, a version, a config Bundle, per-component
 * option and parameter Bundles, per-component reset, callback registration and release;
 * ConsoleServiceStub dispatches transactions to them.
 */
package com.fennolor.console;

import android.os.Bundle;
import android.os.IInterface;

public interface IConsoleService extends IInterface{
		
	void setEnabled(boolean state);
	boolean isBusy();
	boolean isReady();
	boolean isConnected();
	
	int getVersion();

	Bundle getConfig();
	Bundle getOptions(int componentId);	
	void setOptions(int componentId, Bundle optionBundle);
	Bundle getParameters(int componentId);
	void setParameters(int componentId, Bundle paramBundle);
	
	void reset(int componentId);
	
	void registerCallback(IConsoleServiceCallback callback);
	void unregisterCallback(IConsoleServiceCallback callback);	
	
	void release();
}
