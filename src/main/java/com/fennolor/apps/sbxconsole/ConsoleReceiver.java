/*
 * Turns system broadcasts about the Bluetooth adapter, bonding, device names, ACL links, A2DP and
 * headset connections, boot, screen and locale into start requests for ConsoleService. Boolean
 * extras on each request tell the service what to redo: "notify", "refresh_device" or "refresh".
 * For adapter state changes and A2DP connect or disconnect, the receiver first updates the device
 * record kept by SbxBluetoothManager and only then starts the service. The ACL branches only log,
 * and any action not matched still starts the service with no extras.
 */
package com.fennolor.apps.sbxconsole;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Each branch is picked by exact action string, so one broadcast causes at most one service start.
 */
public class ConsoleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] received intent with action " + action);
		
		// if bluetooth state change, clear the saved device and start the service
		if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
			SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothAdapter.ACTION_STATE_CHANGED");
			
			int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			
			// The adapter broadcast carries no device, so the saved device is cleared whichever
			// device it was, and null is passed in its place.
			SbxBluetoothManager.clearConnectedDevice(context, null);
			Intent svcIntent = new Intent(context, ConsoleService.class);
			// Both extras are set, so the service is asked to notify and to re-read the device.
			svcIntent.putExtra("notify", true);
			svcIntent.putExtra("refresh_device", true);
			context.startService(svcIntent);
		}
		
		// of bond state changes and it is already fully bonded (to avoid bond in process)
		else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
			
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// If the extra is missing, the default BOND_NONE makes the broadcast count as not
			// bonded, so it is ignored.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE );
			SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothDevice.ACTION_BOND_STATE_CHANGED " + bondState);
			// Only the final BOND_BONDED state starts the service, so the BOND_BONDING steps in
			// between cause no restarts.
			if(device != null && bondState == BluetoothDevice.BOND_BONDED){
				SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothDevice.ACTION_BOND_STATE_CHANGED " + device.getName() + "[" + device.getAddress() + "]");
				Intent svcIntent = new Intent(context, ConsoleService.class);
				svcIntent.putExtra("notify", true);
				svcIntent.putExtra("refresh_device", true);
				context.startService(svcIntent);
			}
			
		}
		
		// device name has beeen changed
		else if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action) || "android.bluetooth.device.action.ALIAS_CHANGED".equals(action)){
			
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The new name is logged from the intent's own extra before the device is
			// null-checked.
			SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothDevice.ACTION_NAME/ALIAS_CHANGED " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME) );
			
			if(device != null){
				SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothDevice.ACTION_NAME/ALIAS_CHANGED " + device.getName() + "[" + device.getAddress() + "]");
			
				// check if device is selected one.
				if(ConsoleState.connectionState == 2 && device != null && device.getAddress() != null && device.getAddress().equalsIgnoreCase(ConsoleState.deviceAddress)){ 
					Intent svcIntent = new Intent(context, ConsoleService.class);
					svcIntent.putExtra("notify", true);
					svcIntent.putExtra("refresh_device", true);
					context.startService(svcIntent);
				}
			}
				
		}
		
		// device become connected
		else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device != null){
				// ACL connect, disconnect-request and disconnect events are only logged and never
				// start the service.
				SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothDevice.ACTION_ACL_CONNECTED " + device.getName() + "[" + device.getAddress() + "]");
			}
		}
		
		// device begin to disconnect
		else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device != null){
				SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED " + device.getName() + "[" + device.getAddress() + "]");
			}
		}
		
		// device is disconnected
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device != null){
				SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothDevice.ACTION_ACL_DISCONNECTED " + device.getName() + "[" + device.getAddress() + "]");
			}
		}
		
		// handle change in a2dp connection state
		else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
			 int prevState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, -1);
			 int currentState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
			 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
 
			 // a2dp is connecting
			 if (currentState == BluetoothA2dp.STATE_CONNECTING){
				 SbxBluetoothManager.init(context);
			 }
			 
			 // a2dp is connected
			 else if(device != null && currentState == BluetoothA2dp.STATE_CONNECTED){
				 SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED CONNECTED " + device.getName() + "[" + device.getAddress() + "]");
				 // The device is saved before startService is called, so the record is already
				 // updated when the refresh is requested.
				 SbxBluetoothManager.saveConnectedDevice(context, device);
				 Intent svcIntent = new Intent(context, ConsoleService.class);
				 svcIntent.putExtra("notify", true);
				 svcIntent.putExtra("refresh_device", true);
				 context.startService(svcIntent);
			 }
			 
			 // a2dp is disconnected
			 else if(device != null && currentState == BluetoothA2dp.STATE_DISCONNECTED){
				 SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED DISCONNECTED " + device.getName() + "[" + device.getAddress() + "]");
				 // Unlike the adapter branch, this one passes the disconnected device to
				 // clearConnectedDevice.
				 SbxBluetoothManager.clearConnectedDevice(context, device);
				 Intent svcIntent = new Intent(context, ConsoleService.class);
				 svcIntent.putExtra("notify", true);
				 svcIntent.putExtra("refresh_device", true);
				 context.startService(svcIntent);
			 }
			
		}
		
		// handle change in hfp connection state
		else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
			 int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
			 int currentState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
			 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
 
			 // hfp is connecting
			 if(currentState == BluetoothHeadset.STATE_CONNECTING){
				 SbxBluetoothManager.init(context);
			 }
			 
			 // hfp is connected
			 else if(device != null && currentState == BluetoothHeadset.STATE_CONNECTED){
				 SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED CONNECTED " + device.getName() + "[" + device.getAddress() + "]");
				 
				 Intent svcIntent = new Intent(context, ConsoleService.class);
				 svcIntent.putExtra("notify", true);
				 svcIntent.putExtra("refresh_device", true);
				 context.startService(svcIntent);
			 }
			 
			 // hfp is disconnected
			 else if(device != null && currentState == BluetoothHeadset.STATE_DISCONNECTED){
				 SbxLog.logDebug("SbxConsole.ConsoleReceiver", "[onReceive] BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED DISCONNECTED " + device.getName() + "[" + device.getAddress() + "]");
				 
				 Intent svcIntent = new Intent(context, ConsoleService.class);
				 svcIntent.putExtra("notify", true);
				 svcIntent.putExtra("refresh_device", true);
				 context.startService(svcIntent);
			 }
			 
		}
		
		// device has booted
		else if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
			// After boot, only "notify" is set, so the service is started without a device
			// refresh.
			Intent svcIntent = new Intent(context, ConsoleService.class);
			svcIntent.putExtra("notify", true);
			context.startService(svcIntent);
		}
		
		// screen is on
		else if(action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_USER_PRESENT)){
			Intent svcIntent = new Intent(context, ConsoleService.class);
			svcIntent.putExtra("notify", true);
			context.startService(svcIntent);
		}
		
		// if locale has changed.. update the strings to the current locale
		else if(action.equals(Intent.ACTION_LOCALE_CHANGED)){
			Intent svcIntent = new Intent(context, ConsoleService.class);
			svcIntent.putExtra("notify", true);
			// Here "refresh" is sent rather than "refresh_device", so the locale change asks for a
			// general refresh instead of a device re-read.
			svcIntent.putExtra("refresh", true);
			context.startService(svcIntent);
		}
		
		// else just start the service
		else{
			// Any action not matched above starts the service with no extras.
			Intent svcIntent = new Intent(context, ConsoleService.class);
			context.startService(svcIntent);
		}
		
	}

}
