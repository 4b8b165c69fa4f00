/*
 * Channel over an MQTT link. Construction binds MqttService; once the service connects, a
 * LinkClient is built with this node's id and role. It is wired to a message handler that passes
 * data to the data listeners and a connection listener that maps link events to channel states.
 * connect, send and disconnect act on that LinkClient and have no effect on the link until the
 * binding has produced it. link and bound are written under lock in the service callbacks and in
 * unbind.
 */
package com.renralia.android.node.wifi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renralia.android.node.ChannelBase;
import com.renralia.android.wearable.Node;
import com.renralia.link.LinkClient;
import com.renralia.log.Logger;
import com.renralia.mqtt.ConnectionListener;
import com.renralia.mqtt.MessageHandler;
import com.renralia.mqtt.client.service.MqttService;

public class WifiChannel extends ChannelBase
{
	private LinkClient link = null;
	private WifiMessageListener messageListener = null;
	
	private Context context = null;
	
	/**
	 * bound tracks whether the service connection is live; registered tracks whether bindService
	 * was called and an unbind is still owed.
	 */
	private boolean bound = false;
	private boolean registered = false;
	
	private String peerNode = null;
	private String peerNodeAddress = null;
	private String peerNodeName = "";
	private String address;
	private WifiStateListener stateListener = null;
	private Object lock = new Object();
	private String role;
	private String id;
	
	public WifiChannel(Context context, String id, String role)
	{
		this.context = context;
		this.role = role;
		this.id = id;
		bindService();
	}
	
	private void bindService()
	{
		Intent intent = new Intent(context, MqttService.class);
		intent.putExtra("ROLE", role);
		intent.putExtra("ID", id);
		// Binding is asynchronous: link stays null until onServiceConnected runs on the main
		// thread.
		context.bindService(intent,	connection, Context.BIND_AUTO_CREATE);
		registered = true;
	}
	
	private void unbindService()
	{
		// registered prevents unbinding twice or unbinding a connection that was never bound.
		if (context != null && connection != null && registered)
		{
			synchronized (lock)
			{
				link = null;
				bound = false;
			}
			registered = false;
			context.unbindService(connection);
		}
	}
	
	/**
	 * Logs whether the new state is connected and widens setState to public, so other code can
	 * drive this channel's state.
	 */
	@Override
	public void setState(int state)
	{
		Logger.debug("WifiChannel", "connected?" + (state == STATE_CONNECTED));
		super.setState(state);
	}
	
	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Logger.debug("WifiChannel", "onMqttServiceConnectCallback()");
			MqttService binder = ((MqttService.LocalBinder) service).getService();			
			MqttService pmclient = binder;
			// The service is started on every connection, but a LinkClient is built only while
			// link is null; after onServiceDisconnected clears it, the next connection builds a
			// new one.
			pmclient.start();
			synchronized (lock)
			{
				if (link == null)
				{
					link = new LinkClient(id, role, pmclient);
					messageListener = new WifiMessageListener();
					stateListener = new WifiStateListener();
					link.addMessageHandler(messageListener);
					link.addConnectionListener(stateListener);
				}
				bound = true;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Logger.debug("WifiChannel", "onServiceDisconnected()");
			synchronized (lock)
			{
				bound = false;
				link = null;
			}
		}
	};
	
	@Override
	public boolean send(byte[] bytes, Node to)
	{
		if (link == null)
		{
			return false;
		}
		Logger.debug("WifiChannel", "Sending to Matched");
		// Bytes go out under the WifiChannel tag to the link's current target; true means only
		// that a link existed, not that delivery succeeded.
		link.send("WifiChannel", bytes);
		return true;
	}

	@Override
	public void connect(String nodeAddress, boolean secure)
	{
		// Without a link, connect only binds again and the address is not kept, so the caller must
		// call connect again once the service is bound.
		if (link != null)
		{
			this.address = nodeAddress;
			link.setTarget(nodeAddress);
			link.connect();
		}
		else
		{
			bindService();
		}
	}

	@Override
	public boolean isConnected()
	{
		// Polls the link and writes STATE_CONNECTED straight into state, bypassing setState so no
		// listener fires; only later link events move it away again.
		if (link != null)
		{
			if (link.isConnected())
			{
				state = STATE_CONNECTED;
			}
		}
		return state == STATE_CONNECTED;
	}

	@Override
	public void disconnect()
	{
		Logger.debug("WifiChannel", "stop connection to " + address);
		if (link != null)
		{
			// Clearing the target detaches from the peer before unbinding; the channel state is
			// left as it is.
			if (link.isConnected())
			{
				link.setTarget("");
			}
		}
		unbindService();
	}
	
	@Override
	public void listen()
	{
		Logger.debug("WifiChannel", "start connection");
		// Already bound with a link means there is nothing to do; otherwise it binds again, which
		// also recovers after a disconnect.
		if (bound == true && link != null) return;
		bindService();
	}
	
	/**
	 * Has no work for this channel; send hands bytes straight to the link.
	 */
	@Override
	public void flush()
	{
		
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
	
	/**
	 * Peer identity is not taken from the link; callers set the node and name, and peerNodeAddress
	 * stays null.
	 */
	public void setPeerNode(String peerNode)
	{
		this.peerNode = peerNode;
	}
	
	public void setPeerNodeName(String peerNodeName)
	{
		this.peerNodeName = peerNodeName;
	}
	
	class WifiMessageListener implements MessageHandler
	{
		@Override
		public String getTag()
		{
			return "WifiChannel";
		}

		@Override
		public void onMessage(byte[] data)
		{
			Logger.debug("WifiChannel", "wifichannel received a message");
			for (DataListener listener : dataListeners)
			{
				Logger.debug("WifiChannel", "send to listener");
				listener.onData(data);
			}
		}
	}
	
	/**
	 * Maps link events to states: a disconnect returns to STATE_LISTEN, while a loss becomes
	 * STATE_CONNECTION_LOST.
	 */
	class WifiStateListener implements ConnectionListener
	{
		@Override
		public void onDisconnected()
		{
			setState(STATE_LISTEN);
		}

		@Override
		public void onConnected()
		{
			setState(STATE_CONNECTED);
		}

		@Override
		public void onConnectionLost()
		{
			setState(STATE_CONNECTION_LOST);
		}
	}
}
