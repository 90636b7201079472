/*
 * A stand-in for the Bluetooth label printer, a device that can't be had here. It takes the socket
 * that Robolectric hands out, keeps all that the app sends, and answers each status query 1D 99
 * with 1D 99 Status, or not at all while Status is null. It renders nothing.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StubPrinter
{
	public static final String Address = "00:11:22:33:AA:BB";
	
	public volatile Integer Status;
	private final ByteArrayOutputStream _received = new ByteArrayOutputStream();
	private InputStream _in;
	
	// Switched off, it closes the socket before the app connects, so connecting fails.
	public StubPrinter(boolean switchedOn) throws Exception
	{
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Address)
				.createRfcommSocketToServiceRecord(null);
		if(!switchedOn)
		{
			socket.close();
			return;
		}
		_in = shadowOf(socket).getOutputStreamSink();
		final OutputStream out = shadowOf(socket).getInputStreamFeeder();
		Thread thread = new Thread()
		{
			public void run()
			{
				int last = 0;
				try
				{
					while(true)
					{
						synchronized(_received)
						{
							// The app's writer threads come and go: read only what is there.
							byte buf[] = new byte[_in.available()];
							_in.read(buf);
							_received.write(buf);
							for(byte value : buf)
							{
								if(last == 0x1d && value == (byte)0x99 && Status != null)
									out.write(new byte[]{0x1d, (byte)0x99, Status.byteValue()});
								last = value;
							}
						}
						Thread.sleep(2);
					}
				}
				catch (Exception e){}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
	
	// All that the app sent since the last call, once the printer has read it.
	public byte[] take() throws Exception
	{
		while(true)
		{
			synchronized(_received)
			{
				if(_in.available() == 0)
				{
					byte data[] = _received.toByteArray();
					_received.reset();
					return data;
				}
			}
			Thread.sleep(2);
		}
	}
}
