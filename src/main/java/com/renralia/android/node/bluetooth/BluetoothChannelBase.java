/*
 * Shared base for Bluetooth channels: passes received frames on to every data listener, counts as
 * connected only in STATE_CONNECTED, and holds the peer's node id, address and name that
 * subclasses fill in on connection.
 */
package com.renralia.android.node.bluetooth;

import com.renralia.android.node.Channel;
import com.renralia.android.node.ChannelBase;

public abstract class BluetoothChannelBase extends ChannelBase implements
		Channel.ConnectedListener, Channel.DataListener
{
	protected String peerNode = null; // 对方的Node
	protected String peerNodeAddress = null; // 对方手机的bluetooth address
	protected String peerNodeName = ""; // 对方Node的名字


	/**
	 * Called from IoThread's read loop, so data listeners run on that thread and delay the next
	 * frame until they return.
	 */
	@Override
	public void onData(byte[] data)
	{
		for (DataListener listener : dataListeners)
		{
			listener.onData(data);
		}
	}

	@Override
	public boolean isConnected()
	{
		return state == STATE_CONNECTED;
	}

	@Override
	public String getPeerNode()
	{
		return peerNode;
	}

	@Override
	public String getPeerNodeAddress()
	{
		return peerNodeAddress;
	}

	@Override
	public String getPeerNodeName()
	{
		return peerNodeName;
	}
}
