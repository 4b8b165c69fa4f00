/*
 * Client-side Bluetooth channel. connect starts a ConnectThread to the given address; when that
 * reports a socket, an IoThread is started to read frames and write data. Connection, failure and
 * loss callbacks arrive from those worker threads and move the state through connecting,
 * connected, failed or lost. The state-changing methods are synchronized on the channel, so worker
 * callbacks and caller requests do not interleave.
 */
package com.renralia.android.node.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.node.Channel;
import com.renralia.android.node.bluetooth.BtVar.BtSocketType;
import com.renralia.android.util.TextUtil;
import com.renralia.android.wearable.Node;
import com.renralia.log.Logger;

import java.io.IOException;

public class BluetoothChannel extends BluetoothChannelBase implements
		Channel.ConnectFailListener, Channel.ConnectionLostListener
{
	private ConnectThread connectThread;
	private IoThread ioThread;

	public BluetoothChannel()
	{
	}


	@Override
	public synchronized void disconnect()
	{
		closeConnections();
		setState(STATE_NONE);
	}

	/**
	 * Listeners are detached before closing, so the exception caused by closing a thread's socket
	 * does not call back into this channel with a failure or loss event.
	 */
	private void closeConnections()
	{
		if (connectThread != null)
		{
			connectThread.removeFailListener(this);
			connectThread.cancel();
			connectThread = null;
		}
		if (ioThread != null)
		{
			ioThread.setConnectionLostListener(null);
			ioThread.close();
			ioThread = null;
		}
	}

	@Override
	public synchronized void listen()
	{
		// Only records the listening state; no accept thread is started here.
		setState(STATE_LISTEN);
	}

	@Override
	public boolean send(byte[] bytes, Node to)
	{
		try
		{
			if (ioThread != null)
			{
				// Blocks for up to IoThread's 30-second write timeout; false means no connection
				// or a timed-out write.
				return ioThread.write(bytes);
			}
		}
		catch (Exception e)
		{
			Logger.debug("BluetoothTransferService", "Fail to send the bytes length" + bytes.length, e);
		}
		return false;
	}

	@Override
	public void flush()
	{
		try
		{
			if (ioThread != null)
			{
				ioThread.flush();
			}
		}
		catch (Exception e)
		{
			Logger.debug("BluetoothTransferService", "Fail to flush the io thread", e);
		}
	}

	@Override
	public synchronized void connect(String nodeAddress, boolean secure)
	{
		// Any earlier attempt or live connection is torn down first, so only one ConnectThread and
		// one IoThread exist at a time.
		closeConnections();
		// Start the thread to connect with the given device
		BluetoothDevice device = ChannelHandler.getBluetoothAdapter().getRemoteDevice(nodeAddress);
		connectThread = new ConnectThread(device, secure ? BtSocketType.SECURE_ANDROID_CLIENT : BtSocketType.INSECURE_ANDROID_CLIENT);
		connectThread.addConnectedListener(this);
		connectThread.addFailListener(this);
		connectThread.start();

		setState(STATE_CONNECTING);
	}

	@Override
	public synchronized void onConnected(BluetoothSocket socket, BtSocketType socketType)
	{
		// The old IoThread is detached before closing so that its shutdown is not reported as loss
		// of the new connection.
		if (ioThread != null)
		{
			ioThread.setConnectionLostListener(null);
			ioThread.close();
		}
		try
		{
			ioThread = new IoThread(socket, socket.getInputStream(),socket.getOutputStream());
			ioThread.setConnectionLostListener(this);
			ioThread.setDataListener(this);
			ioThread.start();

			// peerNode holds TextUtil.transform of the remote address, while peerNodeAddress keeps
			// the raw address.
			peerNode = TextUtil.transform(socket.getRemoteDevice().getAddress());
			peerNodeAddress = socket.getRemoteDevice().getAddress();
			peerNodeName = socket.getRemoteDevice().getName();
			Log.i("janedoe", "BluetoothClient onConnected peerNode = " + peerNode + "---peerNodeAddress = " + peerNodeAddress + "---peerNodeName = " + peerNodeName);
			setState(STATE_CONNECTED);
		}
		catch (IOException e)
		{
			Logger.debug("BluetoothTransferService", "Failed to create bluetooth io thread", e);
			// If the socket's streams cannot be opened, this is reported as a lost connection,
			// which closes everything and sets STATE_CONNECTION_LOST.
			onConnectionLost();
		}

	}

	@Override
	public synchronized void onConnectFailed()
	{
		closeConnections();

		setState(STATE_CONNECTION_FAILED);
	}

	@Override
	public synchronized void onConnectionLost()
	{
		closeConnections();
		setState(STATE_CONNECTION_LOST);
	}

}
