/*
 * Holds path constants for location and push messages, grouped into nested classes, and two
 * process-wide listener registries keyed by string. The registries are plain static HashMaps with
 * no synchronization.
 */
package com.renralia.android.common;

import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.MessageApi;

import java.util.HashMap;
import java.util.Map;

public class MmsHost {

	public static class Location {
		public static final String LOCATION     = "/mms/location";
		public static final String SET_LOCATION = "/mms/location/set";
	}
	
	public static class Push {
		public static final String PUSH         = "/mms/push";
		public static final String BYPASS_PUSH  = "/mms/push/pass";
	}
	
	/**
	 * A second put with the same key replaces the earlier listener.
	 */
	public static Map<String, MessageApi.MessageListener> messageListeners = new HashMap<String, MessageApi.MessageListener>();
	public static Map<String, DataApi.DataListener> dataListeners          = new HashMap<String, DataApi.DataListener>();

}
