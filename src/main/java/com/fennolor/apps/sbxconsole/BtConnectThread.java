/*
 * Runs one Bluetooth RFCOMM connection on its own thread. run() first tries channel 1 through the
 * reflective socket factory, then falls back to the service UUID with up to three attempts 3
 * seconds apart. Once connected it sets owner.state to 4, then reads up to 2048 bytes at a time
 * and hands each chunk to SbxBluetoothManager.onPacketReceived. The socket is shared with write2
 * and cancel under lock. cancel closes the socket and sets owner.state to 2, and write2 sends only
 * while owner.state is 4.
 */
package com.fennolor.apps.sbxconsole;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BtConnectThread extends Thread
{
	final BtConnection owner;

	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private  boolean connected = false;
	/**
	 * Guards socket, which is touched by this thread and by callers of write2 and cancel.
	 */
	private Object lock = new Object();

	public BtConnectThread(BtConnection owner, BluetoothDevice device)
	{
		super();

		this.owner = owner;

		this.device = device;
	}
	
	/**
	 * interrupt() sets the flag that run() checks between connection steps. Closing the socket
	 * makes a blocked connect or read end with an exception.
	 */
	public void cancel()
	{
		try
		{
			interrupt();
			interrupt();
			interrupt();

			synchronized (lock)
			{
				if (socket != null)
				{
					socket.close();
					socket = null;
					owner.state = 2; // Not Connected
				}
			}

			interrupt();
			interrupt();
			interrupt();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void write2(byte[] buf, int offset, int len)
	{
		try
		{
			synchronized (lock)
			{
				// Writes made before the connection reaches state 4 are dropped without an error.
				if (socket != null && owner.state == 4)
				{
					// Only payloads under 100 bytes are logged, as hex pairs.
					if(len < 100) //don't print out anything large
					{
						StringBuilder stringBuilder = new StringBuilder();
						for (int i = 0; i < len; i++)
							stringBuilder.append(String.format("%02X ", buf[offset + i]));
			
						SbxLog.logDebug("SbxConsole.BtCxn", "write - " + stringBuilder);
					}
					
					OutputStream os = socket.getOutputStream();
					os.write(buf, offset, len);
				}
			}
		}
		catch (Exception ex)
		{
			// Any write failure tears down the whole connection, not just this write.
			cancel();
			ex.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		// With no device the thread ends without touching owner.state, so it stays at whatever
		// connect() set.
		if (device == null) 
			return;

		try
		{
			// Closes a socket left over from an earlier attempt before creating a new one.
			synchronized (lock)
			{
				if (socket != null)
				{
					socket.close();
					socket = null;
					owner.state = 2; // Not Connected
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Stops any discovery in progress, since discovery slows RFCOMM connects.
		if (owner.adapter != null)
			owner.adapter.cancelDiscovery();

		connected = false;

		if (!connected)
		{
			try
			{
				BluetoothSocket tmp;
				// The socket is captured under the lock, but connect() runs outside it, so
				// cancel() can still close it meanwhile.
				synchronized (lock)
				{
					socket = BtConnection.createSocket(device, 1, null, false, false);
					tmp = socket;
				}
				SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] bluetooth socket connecting - ch1");
				tmp.connect();
				SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] bluetooth socket connected.");
				connected = true;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}

		// interrupted() also clears the flag, so each check consumes a pending cancel request.
		if (interrupted())
			return;

		if (!connected)
		{
			BluetoothSocket tmp = null;
			
			synchronized (lock)
			{
				try
				{
					// If the reflective factory throws, the public factories are used instead:
					// insecure from SDK 10, secure below.
					socket = BtConnection.createSocket(device, -1, BtConnection.serviceUuid, false, false);
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
		
					try
					{
						if (Build.VERSION.SDK_INT >= 10)
						{
							socket = device.createInsecureRfcommSocketToServiceRecord(BtConnection.serviceUuid);
						}
						else
						{
							socket = device.createRfcommSocketToServiceRecord(BtConnection.serviceUuid);
						}
					}
					catch (IOException ex1)
					{
						ex1.printStackTrace();
					}
				}			
				
				tmp = socket;
			}

			// Make a connection to the BluetoothSocket
			for (int retry = 0; retry < 3; ++retry)
			{
				// Retries 0 and 1 sleep 3000 ms after failing. Retry 2 cancels and returns, so
				// this fallback waits at most about 6 seconds.
				if (interrupted())
					return;

				try
				{
					// This is a blocking call and will only return on a
					// successful connection or an exception
					SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] bluetooth socket connecting - " + retry);
					tmp.connect();
					SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] bluetooth socket connected.");
					connected = true;
					break;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				if (retry >= 2)
				{
					cancel();
					return;
				}

				try
				{
					sleep(3000);
				}
				catch (InterruptedException ex1)
				{
					cancel();
					return;
				}
			}
		}

		if (interrupted())
			return;

		if (!connected)
		{
			try
			{
				BluetoothSocket tmp;
				synchronized (lock)
				{
					socket = BtConnection.createSocket(device, 1, null, false, false);
					tmp = socket;
				}
				SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] bluetooth socket connecting - ch1");
				tmp.connect();
				SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] bluetooth socket connected.");
				connected = true;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}

		if (!connected)
			return;
		
		if (interrupted())
     			return;

		// From here write2 accepts data and BtConnection.isConnected() reports true.
		owner.state = 4; // Connected
		SbxLog.logDebug("SbxConsole.BtCxn", "cxn thread connected");
		
		InputStream reader = null;
		
		try
		{
			synchronized (lock)
			{		
				reader = socket.getInputStream();
			}
		}
		catch (Exception ex)
		{
			cancel();
			ex.printStackTrace();
			return;
	    }

		// The same array is reused for every read, so onPacketReceived must use the bytes before
		// returning; the next read overwrites them.
		byte[] buffer = new byte[2048];
		int  bytesRead = 0;

		try
	    { 
			while ((bytesRead = reader.read(buffer)) != -1)
			{
				if(bytesRead < 100) //don't print out anything large
				{
					StringBuilder stringBuilder = new StringBuilder();
					for (int i = 0; i < bytesRead; i++)
						stringBuilder.append(String.format("%02X ", buffer[i]));
					SbxLog.logDebug("SbxConsole.BtCxn", "read - " + stringBuilder);
				}
				
	            // Packets are passed on only while a handler is set; otherwise they are read and
	            // discarded. The Message serves only to carry the buffer and count.
	            if (owner.handler != null)
	            {
		    		// Pass the received bytes on to the Bluetooth manager
					Message msg = Message.obtain(owner.handler, 3);
					msg.arg1 = bytesRead;
					msg.obj = buffer;
					SbxBluetoothManager.onPacketReceived((byte[]) msg.obj, msg.arg1);
	            }
			}

			// End of stream: the remote side closed the connection
			cancel();
			SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] input stream socket closed.");
	    }
	    catch (Exception ex)
	     {
			// Any read error is handled like the remote side closing the connection.
			cancel();
			SbxLog.logDebug("SbxConsole.BtCxn", "[CxnThread] input stream socket closed.");
	     }
	}
}
