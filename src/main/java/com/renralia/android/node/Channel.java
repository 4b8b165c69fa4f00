/*
 * Defines the contract for a link to one peer node: callers either connect to an address or
 * listen, register state and data listeners, send bytes and read back the peer's identity. State
 * codes reach callers through StateListener. The connected, connect-fail and connection-lost
 * listener interfaces carry events from worker threads back to the channel that owns them.
 */
package com.renralia.android.node;

import android.bluetooth.BluetoothSocket;

import com.renralia.android.node.bluetooth.BtVar;
import com.renralia.android.wearable.Node;

public interface Channel
{
	// 网络状态变化
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTION_LOST = 1000;
	public static final int STATE_CONNECTION_FAILED= 1001;
	
	/**
	 * 连接端需要连接目标节点的设备
	 */
	public void connect(String address, boolean secure);
	public void listen();
	public void disconnect();
	
	public boolean isConnected();
	
	public void addStateListener(StateListener listener);
	
	public void addDataListener(DataListener listener);
	
	public void flush();
	
	// 打包消息，发送消息
	public boolean send(byte[] bytes, Node node);

	// 对端的节点信息
	public String getPeerNode();
	public String getPeerNodeAddress();
	public String getPeerNodeName();
	
	public static interface StateListener
	{
		/**
		 * ChannelBase passes the channel itself as obj and calls this only when the state really
		 * changes.
		 */
		public void onStateChanged(int oldState, int state, Object obj);
	}
	
	public static interface DataListener
	{
		// 收到消息（data）
		public void onData(byte[] data);
	}
	
	public static interface ConnectedListener
	{
		public void onConnected(BluetoothSocket socket, BtVar.BtSocketType socketType);
	}
	
	public static interface ConnectFailListener
	{
		public void onConnectFailed();
	}
	
	public static interface ConnectionLostListener
	{
		public void onConnectionLost();
	}
}
