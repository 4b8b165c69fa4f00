/*
 * Holds the RFCOMM service UUIDs and the socket-type enum that AcceptThread and ConnectThread
 * switch on to choose a secure or insecure socket and its UUID.
 */
package com.renralia.android.node.bluetooth;

import java.util.UUID;

public class BtVar
{
	/**
	 * 服务器/客户端的原安卓设备的Bluetooth uuid
	 */
	public static final UUID secureUuid = UUID.fromString("58724AF1-54FA-9D9E-E9F0-5FE143DBD517");
	public static final UUID insecureUuid = UUID.fromString("7903EA8C-1C2A-9350-092A-47FD746ADD9C");
	
	/**
	 * 原iOS设备的Bluetooth uuid
	 */
	public static final UUID iosServerUuid = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFF");
	public static final UUID iosClientUuid = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFE");

	
	/**
	 * AcceptThread accepts only the server types and ConnectThread only the client types; each
	 * throws IllegalArgumentException for the others.
	 */
	public enum BtSocketType
	{
		SECURE_ANDROID_SERVER,
		INSECURE_ANDROID_SERVER,
		SECURE_ANDROID_CLIENT,
		INSECURE_ANDROID_CLIENT,
		SECURE_IOS_SERVER,
		SECURE_IOS_CLIENT
	}
	
	
}
