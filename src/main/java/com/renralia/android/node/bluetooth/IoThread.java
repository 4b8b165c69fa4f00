/*
 * Frames byte messages over a Bluetooth socket and reads them back. Each frame is a four-byte
 * marker, the payload length as four little-endian bytes, then the payload. run reads frames on
 * this thread and passes each payload to the data listener. write and flush hand work to one
 * background executor and wait for it. Any read failure, or a write or flush that throws an I/O
 * error, reports to the connection-lost listener.
 */
package com.renralia.android.node.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.renralia.android.node.Channel.ConnectionLostListener;
import com.renralia.android.node.Channel.DataListener;
import com.renralia.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
public class IoThread extends Thread
{
	/**
	 * Marker written before every outgoing frame; the reader drops bytes until it has seen these
	 * four in order.
	 */
	public static final byte[] frameHeader = { (byte) 0xFB, (byte) 0xEF, (byte) 0xF3, (byte) 0xED };
	// A frame holds one message piece: at most 16384 bytes of data and its envelope.
	private static final int MAX_FRAME_LENGTH = 1024 * 1024;
	
    private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private DataListener dataListener;
	private ConnectionLostListener connectionLostListener;
	/**
	 * Single worker thread, so writes and flushes run one at a time in the order they were
	 * submitted.
	 */
	private ExecutorService executor;

	public IoThread(BluetoothSocket socket, InputStream inputStream, OutputStream outputStream)
	{
		super("BluetoothIoThread");
		// Both streams are buffered, so written frames may not reach the socket until flush is
		// called or the buffer fills.
		this.inputStream = new BufferedInputStream(inputStream);
		this.outputStream = new BufferedOutputStream(outputStream);
		executor = Executors.newSingleThreadExecutor();
		this.socket = socket;
	}

	/**
	 * status 0 scans for the marker, 1 reads the length and 2 reads the payload, then it returns
	 * to 0; the loop ends only through the catch block.
	 */
	public void run()
	{
		Logger.info("BluetoothTransferService", "BEGIN mConnectedThread");
		byte[] buffer = null;
		int frameLength = 0;
		
		int status = 0;
		// Keep listening to the InputStream while connected
		while (true)
		{
			try
			{
				if (status == 0) 
				{
					// i counts how many marker bytes have matched so far; a mismatching byte
					// resets the count to zero.
					for (int i = 0; i < frameHeader.length;)
					{
						int read = inputStream.read();
						if (read < 0)
						{
							throw new IOException("End of stream");
						}
						if ((byte) (read & 0xff) == frameHeader[i])
						{
							i=i+1;
						}
						else
						{
							i=0;
							Logger.warn("BluetoothTransferService","Not find the TAG");						
						}	
					}
					status=1;
				}
				else if (status == 1)
				{
					byte lengthbuffer[] = new byte[4];
					for (int i = 0; i < lengthbuffer.length; i++)
					{
						int read = inputStream.read();
						lengthbuffer[i] = (byte) (read & 0xff);
					}
					
					// Example: length bytes 2C 01 00 00 give 44 | 256 = 300. A set top bit in the
					// last byte gives a negative value, which is rejected.
					int length = bytesToInt(lengthbuffer);
					if (length < 0 || length > MAX_FRAME_LENGTH)
					{
						throw new IOException("Invalid frame length " + length);
					}
					frameLength = length;
					status = 2;
				}
				else if (status == 2)
				{
					// The initial capacity is capped at 8192, so a large declared length does not
					// allocate its full size before the bytes arrive.
					ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.min(frameLength, 8192));
					for (int i = 0; i < frameLength; i++)
					{
						int read = inputStream.read();
						if (read < 0)
						{
							throw new IOException("End of stream");
						}
						frame.write(read & 0xff);
					}
					buffer = frame.toByteArray();
					dispatchData(buffer);
					status = 0;
				}
			}
			catch (Exception e)
			{
				// End of stream, a bad length, or a failed read after close() all end the loop
				// here, after the listener is told.
				Logger.debug("BluetoothTransferService", "disconnected", e);
				notifyConnectionLost();
				break;
			}
		}
	}
	
	private void notifyConnectionLost()
	{
		if (connectionLostListener != null)
		{
			connectionLostListener.onConnectionLost();
		}
	}
	
	private void dispatchData(byte[] data)
	{
		if (dataListener != null)
		{
			dataListener.onData(data);
		}
	}
	
	private class WriteTask implements Runnable
	{
		private final byte[] data;
	
		public WriteTask(byte[] data)
		{
			this.data = data;
		}
	
		@Override
		public void run()
		{
			if (outputStream != null)
			{
				try
				{
            		outputStream.write(frameHeader);
            		outputStream.write(intToBytes(data.length));
					outputStream.write(data);
				}
				catch (IOException e)
				{
					Logger.debug("BluetoothTransferService", "Fail to write bytes to output stream of bluetoothiothread", e);
					// The error is handled here, so the Future completes normally and
					// runWithTimeout still returns true.
					notifyConnectionLost();
				}
			}
		}
	}
	
	private class FlushTask implements Runnable
	{
		@Override
		public void run()
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.flush();
				}
				catch (Exception e1)
				{
					Logger.debug("BluetoothTransferService", "Fail to flush bytes to output stream of bluetoothiothread", e1);
					notifyConnectionLost();
				}
				
			}
		}
	}
	
	public void setDataListener(DataListener listener)
	{
		dataListener = listener;
	}
	
	public void setConnectionLostListener(ConnectionLostListener l)
	{
		connectionLostListener = l;
	}
	
	public boolean write(byte[] data)
	{
		return runWithTimeout(new WriteTask(data));
	}
	
	/**
	 * Waits up to 30 seconds for the task; a timeout, interruption or task exception closes the
	 * socket and returns false.
	 */
	private boolean runWithTimeout(Runnable task)
	{
		try
		{
			executor.submit(task).get(30, TimeUnit.SECONDS);
			return true;
		}
		catch (Exception e)
		{
			Logger.debug("BluetoothTransferService", "do output action timeout.", e);
			close();
		}
		return false;
	}
	
	public void flush()
	{
		runWithTimeout(new FlushTask());
	}

    /**
     * Little-endian decode matching intToBytes; any array not exactly four bytes long gives -1.
     */
    public static int bytesToInt(byte[] bytes)
    {
    	
        if (bytes.length == 4)
        {
            int b1 = bytes[0] & 0xFF;
            int b2 = (bytes[1] & 0xFF) << 8;
            int b3 = (bytes[2] & 0xFF) << 16;
            int b4 = (bytes[3] & 0xFF) << 24;

            return b1 | b2 | b3 | b4;
        }
        else
        {
            return -1;
        }
    }
	
    public static byte[] intToBytes(int val)
    {
        byte[] b = new byte[4];
        b[0] = (byte) (val & 0xff);
        b[1] = (byte) ((val >> 8) & 0xff);
        b[2] = (byte) ((val >> 16) & 0xff);
        b[3] = (byte) ((val >> 24) & 0xff);
        return b;
    }
	
	/**
	 * Closing the socket makes a blocked read in run fail, which ends the read loop. If close
	 * throws, interrupt is skipped.
	 */
	public void close()
	{
		try
		{
			socket.close();
			interrupt();
		}
		catch (IOException e)
		{
			Logger.debug("BluetoothTransferService", "close() of connect socket failed", e);
		}
	}
}
