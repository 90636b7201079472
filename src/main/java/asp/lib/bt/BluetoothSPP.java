/*
 * Keeps one process-wide RFCOMM link to a remote device and reports its life to the listeners set
 * last. setupService fetches the default adapter and startService picks the serial-port UUID;
 * connect then opens the socket on a new thread, which after connecting stays in a read loop
 * handing each chunk to the data listener. The link and its state live in static fields shared by
 * every instance. drop, reached from disconnect or from the end of reading, clears the link under
 * a class lock, so each socket is reported disconnected only once. send writes to the current
 * socket on the caller's thread.
 */
package asp.lib.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A link over the Bluetooth serial port profile. The service, its link, state and listeners are
 * one per process and shared by every BluetoothSPP; the listeners are the ones set last.
 */
public class BluetoothSPP
{
	public interface OnDataReceivedListener
	{
		void onDataReceived(byte[] data, String message);
	}
	
	public interface BluetoothConnectionListener
	{
		void onDeviceConnected(String name, String address);
		void onDeviceDisconnected();
		void onDeviceConnectionFailed();
	}
	
	/**
	 * The standard Bluetooth Serial Port Profile service UUID.
	 */
	private static final UUID UuidSpp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private static BluetoothAdapter _adapter;
	private static UUID _uuid;
	private static volatile BluetoothSocket _socket;
	// 0: none, 2: connecting, 3: connected
	private static volatile int _state;
	private static OnDataReceivedListener _dataListener;
	private static BluetoothConnectionListener _connectionListener;
	
	/**
	 * Instances hold no state of their own, so any instance drives the same link.
	 */
	public BluetoothSPP(Context context)
	{
	}
	
	public void setOnDataReceivedListener(OnDataReceivedListener listener)
	{
		_dataListener = listener;
	}
	
	public void setBluetoothConnectionListener(BluetoothConnectionListener listener)
	{
		_connectionListener = listener;
	}
	
	public boolean isServiceAvailable()
	{
		return _adapter != null;
	}
	
	public void setupService()
	{
		_adapter = BluetoothAdapter.getDefaultAdapter();
		_state = 0;
	}
	
	public void startService(boolean isAndroid)
	{
		// The printer is a serial-port device.
		_uuid = UuidSpp;
	}
	
	public int getServiceState()
	{
		return _state;
	}
	
	public void connect(final String address)
	{
		// Any earlier link is dropped and reported first; setting state 2 before the thread starts
		// lets getServiceState read "connecting" at once.
		disconnect();
		_state = 2;
		new Thread()
		{
			public void run()
			{
				BluetoothSocket socket = null;
				BluetoothDevice device;
				try
				{
					// If setupService has not run, the null adapter throws here and counts as a
					// failed connection.
					device = _adapter.getRemoteDevice(address);
					socket = device.createRfcommSocketToServiceRecord(_uuid);
					socket.connect();
				}
				catch (Exception e)
				{
					close_socket(socket);
					_state = 0;
					_connectionListener.onDeviceConnectionFailed();
					return;
				}
				// After publishing the socket, this same thread stays in read() until the stream
				// ends.
				_socket = socket;
				_state = 3;
				_connectionListener.onDeviceConnected(device.getName(), address);
				read(socket);
			}
		}.start();
	}
	
	private void read(BluetoothSocket socket)
	{
		byte buf[] = new byte[1024];
		int length;
		try
		{
			InputStream in = socket.getInputStream();
			// The loop ends when read returns -1, or on IOException once the socket is closed, for
			// example by disconnect; drop then finds the link already gone and does nothing.
			while((length = in.read(buf)) > 0)
			{
				// Copied because buf is reused by the next read.
				byte data[] = Arrays.copyOf(buf, length);
				_dataListener.onDataReceived(data, new String(data));
			}
		}
		catch (IOException e){}
		drop(socket);
	}
	
	public void disconnect()
	{
		drop(_socket);
	}
	
	// Drops the link if it is still on this socket, and reports it: once per link.
	private void drop(BluetoothSocket socket)
	{
		// Checking and clearing under one lock means that, of a disconnect racing the reader's
		// exit, only one passes. Closing and notifying happen outside the lock.
		synchronized(BluetoothSPP.class)
		{
			if(socket == null || _socket != socket)
				return;
			_socket = null;
			_state = 0;
		}
		close_socket(socket);
		_connectionListener.onDeviceDisconnected();
	}
	
	public void send(byte[] data, boolean crlf)
	{
		// The volatile field is read once, so it can't turn null between the check and the writes.
		BluetoothSocket socket = _socket;
		if(socket == null)
			return;
		try
		{
			socket.getOutputStream().write(data);
			if(crlf)
				socket.getOutputStream().write("\r\n".getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void stopService()
	{
		disconnect();
		_adapter = null;
	}
	
	private static void close_socket(BluetoothSocket socket)
	{
		try
		{
			if(socket != null)
				socket.close();
		}
		catch (IOException e){}
	}
}
