/*
 * Waits on the server side for one incoming Bluetooth RFCOMM connection. The constructor opens a
 * listening server socket for the requested socket type, retrying a few times. Then run blocks in
 * accept and hands the accepted socket to connected listeners, or tells fail listeners. Listeners
 * must be added before start, because run reads the lists on its own thread. cancel closes the
 * server socket from another thread to unblock accept.
 */
package com.renralia.android.node.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.renralia.android.node.Channel.ConnectFailListener;
import com.renralia.android.node.Channel.ConnectedListener;
import com.renralia.android.node.bluetooth.BtVar.BtSocketType;
import com.renralia.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AcceptThread extends Thread
{
	private BtSocketType socketType;
	private BluetoothServerSocket serverSocket = null;
	private List<ConnectedListener> connectedListeners = new ArrayList<ConnectedListener>();
	private List<ConnectFailListener> failListeners = new ArrayList<ConnectFailListener>();

	public AcceptThread(BluetoothAdapter adapter, BtSocketType socketType)
	{
		this.socketType = socketType;
		// With Bluetooth off no server socket is opened; serverSocket stays null, so run reports
		// failure at once.
		if (!adapter.isEnabled()) return;
		// Up to three attempts 500 ms apart, logged as attempt 1, 2 and 3; an interrupt during the
		// sleep just moves on to the next attempt.
		for (int attempts = 3; attempts > 0; --attempts)
		{
			Logger.debug("BluetoothTransferService", "Listen to the bluetooth socket at times " + (3 - attempts + 1));
			serverSocket = createServerSocket(adapter);
			if (serverSocket != null) break;
			try
			{ Thread.sleep(500); }
			catch (InterruptedException e)
			{ }
		}
	}

	/**
	 * Maps the socket type to a service name and UUID. Client types throw
	 * IllegalArgumentException, which escapes the constructor because only IOException is caught
	 * here. An IOException yields null so the constructor can retry.
	 */
	private BluetoothServerSocket createServerSocket(BluetoothAdapter adapter)
	{
		BluetoothServerSocket socket = null;
		try
		{
			switch (socketType)
			{
			case SECURE_ANDROID_SERVER:
				socket = adapter.listenUsingRfcommWithServiceRecord("BluetoothTransferSecure", BtVar.secureUuid);
				break;
			case INSECURE_ANDROID_SERVER:
				socket = adapter.listenUsingInsecureRfcommWithServiceRecord("BluetoothTransferInsecure",BtVar.insecureUuid);
				break;
			case SECURE_IOS_SERVER:
				socket = adapter.listenUsingRfcommWithServiceRecord("BluetoothIosTransfer", BtVar.iosServerUuid);
				break;
			default:
				throw new IllegalArgumentException("Bluetooth accept thread cannot create socket of type " + socketType.name());
			}
		}
		catch (IOException e)
		{
			Logger.error("BluetoothTransferService", "Socket Type: " + socketType + " listen() failed", e);
		}
		return socket;
	}

	public void run()
	{
		setName("AcceptThread." + socketType);
		BluetoothSocket socket;

		// Listen to the server socket
		try
		{
			if (serverSocket == null)
			{
				notifyFailed();
				return;
			}
			Logger.debug("BluetoothTransferService", "Socket Type: " + socketType + " BEGIN mAcceptThread" + this);
			// Blocks until a peer connects or cancel closes the server socket, which makes accept
			// throw and takes the failure path.
			socket = serverSocket.accept();

		}
		catch (Exception e)
		{
			Logger.error("BluetoothTransferService", "Socket Type: " + socketType + " accept() failed", e);
			notifyFailed();
			return;
		}

		String remoteSocketAddress = socket.getRemoteDevice().getAddress();
		Log.i("janedoe", "BluetoothAcceptThread run remoteSocketAddress = " + remoteSocketAddress);
		// A null remote address counts as a failed connection: the accepted socket is closed
		// before fail listeners run.
		if (remoteSocketAddress != null)
		{
			// The connected listeners take over the accepted socket; this thread never closes it.
			notifyConnected(socket);
			if (Logger.isLoggable())
			{
				Logger.info("BluetoothTransferService", "END mAcceptThread, socket Type: " + socketType);
			}
		}
		else
		{
			try
			{
				if(socket != null)
				socket.close();
			}
			catch (Exception e1)
			{
				Log.i("janedoe", "BluetoothAcceptThread run socket.close e = " + e1.toString());
			}
			notifyFailed();
		}
	}

	private void notifyConnected(BluetoothSocket socket)
	{
		for (ConnectedListener listener : connectedListeners)
		{
			listener.onConnected(socket, socketType);
		}
	}

	private void notifyFailed()
	{
		for (ConnectFailListener listener : failListeners)
		{
			listener.onConnectFailed();
		}
	}

	/**
	 * Closing the server socket is what stops a thread blocked in accept; an error while closing
	 * is only logged.
	 */
	public void cancel()
	{
		try
		{
			if (serverSocket != null)
			{
				Logger.debug("BluetoothTransferService", "Socket Type " + socketType + " cancel " + this);
				serverSocket.close();
			}
		}
		catch (IOException e)
		{
			Logger.debug("BluetoothTransferService", "Socket Type " + socketType + " close() of server failed", e);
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
