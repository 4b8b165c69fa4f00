/*
 * Makes one outgoing RFCOMM connection to a remote device. The constructor creates an unconnected
 * socket for the given client socket type. run cancels discovery, blocks in connect, and then
 * hands the connected socket to connected listeners or tells fail listeners. Listeners must be
 * registered before start. cancel closes the socket from another thread to abort a pending
 * connect.
 */
package com.renralia.android.node.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.node.Channel.ConnectFailListener;
import com.renralia.android.node.Channel.ConnectedListener;
import com.renralia.android.node.bluetooth.BtVar.BtSocketType;
import com.renralia.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConnectThread extends Thread
{
	private BtSocketType socketType;
	private boolean secure = false;

	private final BluetoothSocket socket;

	private List<ConnectedListener> connectedListeners = new ArrayList<ConnectedListener>();
	private List<ConnectFailListener> failListeners = new ArrayList<ConnectFailListener>();

	public ConnectThread(BluetoothDevice device, BtSocketType socketType)
	{
		this.socketType = socketType;

		BluetoothSocket tmp = null;

		// Get a BluetoothSocket for a connection with the given BluetoothDevice
		if (ChannelHandler.getBluetoothAdapter().isEnabled())
		{
			try
			{
				switch (socketType)
				{
				case SECURE_ANDROID_CLIENT:
					tmp = device.createRfcommSocketToServiceRecord(BtVar.secureUuid);
					break;
				case INSECURE_ANDROID_CLIENT:
					tmp = device.createInsecureRfcommSocketToServiceRecord(BtVar.insecureUuid);
					break;
				case SECURE_IOS_CLIENT:
					tmp = device.createRfcommSocketToServiceRecord(BtVar.iosClientUuid);
					break;
				default:
					// Server types throw IllegalArgumentException out of the constructor, since
					// only IOException is caught.
					throw new IllegalArgumentException("Bluetooth connect thread cannot create socket of type " + socketType.name());
				}
			}
			catch (IOException e)
			{
				Logger.debug("BluetoothTransferService", "Socket Type: " + socketType + " create() failed", e);
			}
		}
		socket = tmp;
	}

	public void run()
	{
		setName("ConnectThread" + socketType);

		// Make a connection to the BluetoothSocket
		try
		{
			if (socket != null)
			{
				// This is a blocking call and will only return on a
				// successful connection or an exception
				Logger.debug("BluetoothTransferService", "BEGIN mConnectThread SocketType:" + socketType);

				// Discovery is cancelled first because an ongoing device scan slows down or
				// disrupts RFCOMM connection setup.
				ChannelHandler.getBluetoothAdapter().cancelDiscovery();
				socket.connect();
				String remoteDeviceAddress = socket.getRemoteDevice().getAddress();
				Log.i("janedoe", "BluetoothConnectThread run remoteDeviceAddress = " + remoteDeviceAddress);
				// A null remote address counts as failure; the socket is closed before fail
				// listeners run.
				if (remoteDeviceAddress != null)
				{
					notifyConnected();
				}
				else
				{
					try
					{
						socket.close();
					}
					catch (Exception e1)
					{
						Log.i("janedoe", "mmSocket.close e = " + e1.toString());
					}
					notifyFailed();
				}
			}
			else
			{
				notifyFailed();
			}

		}
		catch (Exception e)
		{
			// Any exception lands here, including the one thrown when cancel closes the socket
			// during connect; the socket is closed and failure goes to whichever listeners remain
			// registered.
			Logger.debug("BluetoothTransferService", "Fail to connect", e);
			// Close the socket
			try
			{
				socket.close();
			}
			catch (Exception e2)
			{
				Logger.debug("BluetoothTransferService", "unable to close() " + socketType + " socket during connection failure", e2);
			}
			notifyFailed();
		}
	}

	private void notifyFailed()
	{
		for (ConnectFailListener listener : failListeners)
		{
			listener.onConnectFailed();
		}
	}

	private void notifyConnected()
	{
		for (ConnectedListener listener : connectedListeners)
		{
			// The connected socket passes to the listeners, which own it from here on; only cancel
			// would still close it.
			listener.onConnected(socket, socketType);
		}
	}

	public void cancel()
	{
		try
		{
			if (socket != null)
			socket.close();
		}
		catch (IOException e)
		{
			Logger.debug("BluetoothTransferService", "close() of connect " + socketType + " socket failed", e);
		}
	}
	
	public void addConnectedListener(ConnectedListener l)
	{
		connectedListeners.add(l);
	}

	public void removeConnectedListener(ConnectedListener l)
	{
		connectedListeners.remove(l);
	}

	public void addFailListener(ConnectFailListener l)
	{
		failListeners.add(l);
	}

	public void removeFailListener(ConnectFailListener l)
	{
		failListeners.remove(l);
	}
}
