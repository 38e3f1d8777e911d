/*
 * Process-wide singleton that owns the default Bluetooth adapter and at most one BtConnectThread.
 * Its state field is shared with that thread: 0 no adapter, 1 adapter off, 2 not connected, 3
 * connecting, 4 connected. connect replaces any running thread, write forwards bytes to it, and
 * disconnect cancels it. These methods synchronize on the instance, while the thread updates state
 * without that lock.
 */
package com.fennolor.apps.sbxconsole;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class BtConnection 
{
	final static UUID serviceUuid = UUID.fromString("C1ABBDD7-6B68-4b3e-846C-98987A4CA639");
	
	/**
	 * Callers pass either a channel with a null uuid or channel -1 with a uuid. Reflection
	 * failures become RuntimeExceptions, while an IOException thrown by the constructor is
	 * rethrown as is.
	 */
	static BluetoothSocket createSocket(BluetoothDevice device,
			int channel,
			UUID uuid,
			boolean authenticated,
			boolean encrypted) throws IOException
	{
		// Builds an RFCOMM socket through the hidden BluetoothSocket constructor via reflection.
		BluetoothSocket socket = null;

		try
		{
			Constructor<BluetoothSocket> ctor = BluetoothSocket.class.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class);
			if (ctor == null)
				throw new RuntimeException("can't find the constructor for socket");

			ctor.setAccessible(true);

			Field tm = BluetoothSocket.class.getDeclaredField("TYPE_RFCOMM");
			tm.setAccessible(true);
			// TYPE_RFCOMM is a static field, so it is read with a null receiver.
			int TYPE_RFCOMM = (Integer)tm.get(null);

			socket = ctor.newInstance(Integer.valueOf(TYPE_RFCOMM), Integer.valueOf(-1), authenticated, encrypted, device, Integer.valueOf(channel), uuid != null ? new ParcelUuid(uuid) : null);
		}
		catch (NoSuchMethodException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (NoSuchFieldException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (IllegalAccessException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (InstantiationException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (InvocationTargetException ex)
		{
			// Unwraps the constructor's own exception so socket errors reach callers as
			// IOException.
			if (ex.getCause() instanceof IOException)
				throw (IOException)ex.getCause();
			throw new RuntimeException(ex.getCause());
		}

		return socket;
	}
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	Handler handler = null;
	private BtConnectThread connectThread = null;

	BluetoothAdapter adapter;
	int state;

	private static final BtConnection instance = new BtConnection();

	public static BtConnection getInstance()
	{
		return instance;
	}

	private BtConnection()
	{
		// The initial state depends only on whether an adapter exists and is enabled.
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) 
		{
			this.state = 0;
		}
		else if (!adapter.isEnabled())
		{
			this.state = 1;
		}
		else 
		{
			this.state = 2;
		}
	}

	public synchronized void connect(String mac)
	{
		// An address that fails validation is upper-cased, since checkBluetoothAddress accepts
		// only upper-case hex. If it is still invalid, getRemoteDevice throws and the warning
		// below is logged.
		if (!BluetoothAdapter.checkBluetoothAddress(mac))
		{
			mac = mac.toUpperCase();
		}

		try
		{
			BluetoothDevice remote = adapter.getRemoteDevice(mac);

			if (this.connectThread != null)
			{
				// Any previous thread is cancelled first, so only one connection attempt runs at a
				// time.
				this.connectThread.cancel();
				this.connectThread = null;
			}

			// Set before the thread starts, so isConnecting() is true until the thread moves state
			// to 4 or cancel moves it to 2.
			this.state = 3;

			this.connectThread = new BtConnectThread(this, remote);
			this.connectThread.start();
		}
		catch (IllegalArgumentException e)
		{
			SbxLog.logWarning("SbxConsole.BtCxn", "Invalid MAC address");
		}
	}

	public synchronized void write(byte[] packet)
	{
		// With no thread, the packet is dropped.
		if (connectThread != null)
		{
			connectThread.write2(packet, 0, packet.length);
		}
	}
	
	public synchronized void write(byte[] packet, int offset, int length)
	{
		if (connectThread != null)
		{
			connectThread.write2(packet, offset, length);
		}
	}
	
	public synchronized boolean isConnecting()
	{
		return (state == 3);
	}
	
	public synchronized boolean isConnected()
	{
		return (state == 4);
	}

	public synchronized void disconnect()
	{
		if (connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}
	}
}
