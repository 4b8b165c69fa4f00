/*
 * Converts wearable data objects between the Google Play services types and the com.renralia (hll)
 * types, in both directions. Most to-Google overloads wrap the hll object in an anonymous Google
 * interface implementation that reads through to it on each call, and convert nested statuses,
 * nodes, data items and assets by calling back into the matching overload. Most to-hll overloads
 * hand the work to ApiAdapter. Data maps are converted entry by entry in toGoogleDataMap and
 * toHllMap/toHllValue, which recurse into nested maps and lists. Many overloads return null for a
 * null argument, but the data map and builder overloads do not check.
 */
package com.renralia.android.common;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataEvent;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.internal.DataEventParcelable;
import com.renralia.android.wearable.internal.DataItemParcelable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Static two-way converters between the Google Play services wearable types and the com.renralia types.
 * Each convertToGoogle overload is paired with a convertToHll overload, and Java picks the one to
 * call from the argument's static type.
 */
public class HllDataConverter {

	/**
	 * All work is done by ApiAdapter; there is no null check here.
	 */
	public static PutDataRequest convertToGoogle(com.renralia.android.wearable.PutDataRequest request) {
		return ApiAdapter.toGmsPutDataRequest(request);
	}
	
	/**
	 * Returns null when the request or its URI is null. Otherwise it copies the path, the data and
	 * every asset that converts to a non-null value.
	 */
	public static com.renralia.android.wearable.PutDataRequest convertToHll(PutDataRequest request) {
		if (request == null || request.getUri() == null) {
			return null;
		}
		
		// Only the path of the request URI is used, so the scheme and authority of the Google URI
		// are not carried over.
		com.renralia.android.wearable.PutDataRequest hllRequest = com.renralia.android.wearable.PutDataRequest.create(request.getUri().getPath());
		hllRequest.setData(request.getData());
		
		// Assets are converted one at a time. Entries whose asset has none of the four sources
		// convert to null and are skipped rather than stored.
		Iterator<Entry<String, Asset>> assetIterator = request.getAssets().entrySet().iterator();
		while (assetIterator.hasNext()) {
			Entry<String, Asset> entry = assetIterator.next();
			
			com.renralia.android.wearable.Asset asset = convertToHll(entry.getValue());
			if (asset != null) {
				hllRequest.putAsset(entry.getKey(), asset);
			}
		}
		
		return hllRequest;
	}
	
	public static com.google.android.gms.wearable.DataItemAsset convertToGoogle(DataItemAsset dataItemAsset) {
		return ApiAdapter.toGmsDataItemAsset(dataItemAsset);
	}
	
	public static DataItemAsset convertToHll(com.google.android.gms.wearable.DataItemAsset dataItemAsset) {
		return ApiAdapter.toHllDataItemAsset(dataItemAsset);
	}
	
	/**
	 * ApiAdapter does the conversion; convertToHll(Asset) below is the hand-written reverse
	 * direction.
	 */
	public static Asset convertToGoogle(com.renralia.android.wearable.Asset asset) {
		return ApiAdapter.toGmsAsset(asset);
	}
	
	/**
	 * Only one source is carried over. The checks run in the order bytes, fd, URI, digest, so when
	 * several are set, the first non-null one wins. Play services 17 has no public getter for the
	 * bytes: zza() is it.
	 */
	public static com.renralia.android.wearable.Asset convertToHll(Asset asset) {
		if (asset.zza() != null) {
			return com.renralia.android.wearable.Asset.createFromBytes(asset.zza());
		} else if (asset.getFd() != null) {
			return com.renralia.android.wearable.Asset.createFromFd(asset.getFd());
		} else if (asset.getUri() != null) {
			return com.renralia.android.wearable.Asset.createFromUri(asset.getUri());
		} else if (asset.getDigest() != null) {
			return com.renralia.android.wearable.Asset.createFromRef(asset.getDigest());
		}
		// Reached when no source is set. convertToHll(PutDataRequest) relies on this null to drop
		// the entry.
		return null;
	}
	
	
	/**
	 * Only the error code and the resolution are copied into a new Google ConnectionResult;
	 * nothing else from the hll result is used.
	 */
	public static com.google.android.gms.common.ConnectionResult convertToGoogle(ConnectionResult result) {
		if (result == null) {
			return null;
		}
		
		return new com.google.android.gms.common.ConnectionResult(result.getErrorCode(), result.getResolution());
	}
	
	public static ConnectionResult convertToHll(com.google.android.gms.common.ConnectionResult result) {
		return ApiAdapter.toHllConnectionResult(result);
	}
	
	public static Status convertToGoogle(final com.renralia.android.common.api.Status status) {
		if (status == null) {
			return null;
		}
		// Code, message and resolution are copied once at conversion time, unlike the wrappers
		// below, which read through on every call.
		return new Status(status.getStatusCode(), status.getStatusMessage(), status.getResolution());
	}
	
	public static com.renralia.android.common.api.Status convertToHll(final Status status) {
		return ApiAdapter.toHllStatus(status);
	}
	
	public static com.google.android.gms.wearable.Node convertToGoogle(final Node node) {
		if (node == null) {
			return null;
		}
		
		// Each getter forwards to the captured hll node on every call, so later changes to that
		// node show through the wrapper.
		return new com.google.android.gms.wearable.Node() {

			@Override
			public String getDisplayName() {
				return node.getDisplayName();
			}

			@Override
			public String getId() {
				return node.getId();
			}

			@Override
			public boolean isNearby() {
				return node.isNearby();
			}
			
		};
	}

	public static Node convertToHll(com.google.android.gms.wearable.Node node) {
		return ApiAdapter.toHllNode(node);
	}
	
	public static com.google.android.gms.wearable.MessageEvent convertToGoogle(final MessageEvent event) {
		if (event == null) {
			return null;
		}
		
		// The data array is handed out as returned by the hll event, without copying it here.
		return new com.google.android.gms.wearable.MessageEvent() {

			@Override
			public byte[] getData() {
				return event.getData();
			}

			@Override
			public String getPath() {
				return event.getPath();
			}

			@Override
			public int getRequestId() {
				return event.getRequestId();
			}

			@Override
			public String getSourceNodeId() {
				return event.getSourceNodeId();
			}
		};
	}
	
	public static MessageEvent convertToHll(com.google.android.gms.wearable.MessageEvent event) {
		return ApiAdapter.toHllMessageEvent(event);
	}
	
	public static com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult convertToGoogle(final NodeApi.GetConnectedNodesResult result) {
		if (result == null) {
			return null;
		}
		// getStatus runs a new status conversion on every call, so repeated calls return different
		// Status objects.
		return new com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult() {

			@Override
			public Status getStatus() {
				return convertToGoogle(result.getStatus());
			}

			@Override
			public List<com.google.android.gms.wearable.Node> getNodes() {
				// A null node list stays null rather than becoming an empty list.
				if (result.getNodes() == null) {
					return null;
				}
				
				// A new list is built on each call. A null entry in the hll list converts to a
				// null entry here, because convertToGoogle(Node) returns null for null.
				List<com.google.android.gms.wearable.Node> nodes = new ArrayList<com.google.android.gms.wearable.Node>();
				for (Node node : result.getNodes()) {
					nodes.add(convertToGoogle(node));
				}
				
				return nodes;
			}
		};
	}
	
	public static NodeApi.GetConnectedNodesResult convertToHll(com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult result) {
		return ApiAdapter.toHllConnectedNodesResult(result);
	}

	public static com.google.android.gms.wearable.NodeApi.GetLocalNodeResult convertToGoogle(final NodeApi.GetLocalNodeResult result) {
		if (result == null) {
			return null;
		}
		
		// The node is converted again on each getNode call, so two calls return two distinct
		// wrapper objects.
		return new com.google.android.gms.wearable.NodeApi.GetLocalNodeResult() {

			@Override
			public Status getStatus() {
				return convertToGoogle(result.getStatus());
			}

			@Override
			public com.google.android.gms.wearable.Node getNode() {
				return convertToGoogle(result.getNode());
			}
			
		};
	}
	
	public static NodeApi.GetLocalNodeResult convertToHll(com.google.android.gms.wearable.NodeApi.GetLocalNodeResult result) {
		return ApiAdapter.toHllLocalNodeResult(result);
	}
	
	public static com.google.android.gms.wearable.MessageApi.SendMessageResult convertToGoogle(final MessageApi.SendMessageResult result) {
		if (result == null) {
			return null;
		}
		
		// The request id is read from the hll result on each call; only the status goes through a
		// conversion.
		return new com.google.android.gms.wearable.MessageApi.SendMessageResult() {

			@Override
			public Status getStatus() {
				return convertToGoogle(result.getStatus());
			}

			@Override
			public int getRequestId() {
				return result.getRequestId();
			}
			
		};
	}
	
	public static MessageApi.SendMessageResult convertToHll(com.google.android.gms.wearable.MessageApi.SendMessageResult result) {
		return ApiAdapter.toHllSendMessageResult(result);
	}
	
	public static com.google.android.gms.wearable.DataItem convertToGoogle(final DataItem dataItem) {
		if (dataItem == null) {
			return null;
		}
		// URI, validity and assets read through to the hll item, but the data bytes are captured
		// once into the wrapper's own field.
		return new com.google.android.gms.wearable.DataItem() {

			public boolean isDataValid() {
				return dataItem.isDataValid();
			}

			@Override
			public com.google.android.gms.wearable.DataItem freeze() {
				return this;
			}

			// Initialized when the wrapper is created. setData replaces only this field, so after
			// setData(x) getData returns x while the hll item keeps its old bytes.
			private byte[] data = dataItem.getData();
			
			public com.google.android.gms.wearable.DataItem setData(byte[] data) {
				this.data = data;
				return this;
			}

			@Override
			public Uri getUri() {
				return dataItem.getUri();
			}

			@Override
			public byte[] getData() {
				return this.data;
			}

			@Override
			public Map<String, com.google.android.gms.wearable.DataItemAsset> getAssets() {
				// A new HashMap is built on each call, and each asset is converted again, so
				// callers get fresh asset wrappers every time.
				Map<String, com.google.android.gms.wearable.DataItemAsset> assets = new HashMap<String, com.google.android.gms.wearable.DataItemAsset>();
				for (String key : dataItem.getAssets().keySet()) {
					assets.put(key, convertToGoogle(dataItem.getAssets().get(key)));
				}
				return assets;
			}
		};
	}
	
	public static DataItemParcelable convertToHll(com.google.android.gms.wearable.DataItem dataItem) {
		return ApiAdapter.toHllDataItem(dataItem);
	}
	
	public static com.google.android.gms.wearable.DataEvent convertToGoogle(final DataEvent event) {
		if (event == null) {
			return null;
		}
		
		// getDataItem builds a new item wrapper on each call, so a setData made on one returned
		// item is not seen by the next call.
		return new com.google.android.gms.wearable.DataEvent() {

			@Override
			public com.google.android.gms.wearable.DataEvent freeze() {
				return this;
			}

			public boolean isDataValid() {
				return event.isDataValid();
			}

			@Override
			public com.google.android.gms.wearable.DataItem getDataItem() {
				return convertToGoogle(event.getDataItem());
			}

			@Override
			public int getType() {
				return event.getType();
			}
			
		}; 
	}
	
	public static DataEventParcelable convertToHll(com.google.android.gms.wearable.DataEvent event) {
		return ApiAdapter.toHllDataEvent(event);
	}
	
	public static com.google.android.gms.wearable.DataApi.DataItemResult convertToGoogle(final DataApi.DataResult dataItemResult) {
		if (dataItemResult == null) {
			return null;
		}
		
		// The hll DataResult maps to the Google DataItemResult; both the status and the item are
		// converted anew on every call.
		return new com.google.android.gms.wearable.DataApi.DataItemResult() {
			@Override
			public Status getStatus() {
				return convertToGoogle(dataItemResult.getStatus());
			}

			@Override
			public com.google.android.gms.wearable.DataItem getDataItem() {
				return convertToGoogle(dataItemResult.getDataItem());
			}
		};
	}

	public static DataApi.DataResult convertToHll(com.google.android.gms.wearable.DataApi.DataItemResult result) {
		return ApiAdapter.toHllDataResult(result);
	}
	
	public static com.google.android.gms.wearable.DataApi.DeleteDataItemsResult convertToGoogle(final DataApi.DeleteResult deleteDataItemsResult) {
		if (deleteDataItemsResult == null) {
			return null;
		}
		
		// getNumDeleted forwards the hll count unchanged on each call.
		return new com.google.android.gms.wearable.DataApi.DeleteDataItemsResult() {
			
			@Override
			public Status getStatus() {
				return convertToGoogle(deleteDataItemsResult.getStatus());
			}

			@Override
			public int getNumDeleted() {
				return deleteDataItemsResult.getNumDeleted();
			}
			
		}; 
	}
	
	public static DataApi.DeleteResult convertToHll(com.google.android.gms.wearable.DataApi.DeleteDataItemsResult result) {
		return ApiAdapter.toHllDeleteResult(result);
	}
	
	public static com.google.android.gms.wearable.DataApi.GetFdForAssetResult convertToGoogle(final DataApi.FdResult fdResult) {
		if (fdResult == null) {
			return null;
		}
		
		return new com.google.android.gms.wearable.DataApi.GetFdForAssetResult() {
			
			@Override
			public void release() {
				// Release is forwarded to the hll result, which owns the descriptor and stream
				// handed out by getFd and getInputStream.
				fdResult.release();
			}
			
			@Override
			public Status getStatus() {
				return convertToGoogle(fdResult.getStatus());
			}
			
			@Override
			public ParcelFileDescriptor getFd() {
				return fdResult.getFd();
			}

			public InputStream getInputStream() {
				return fdResult.getInputStream();
			}
			
		}; 
	}
	
	public static DataApi.FdResult convertToHll(com.google.android.gms.wearable.DataApi.GetFdForAssetResult result) {
		return ApiAdapter.toHllFdResult(result);
	}

	
	public static com.google.android.gms.wearable.DataMap convertToGoogle(DataMap dataMap) {
		// A nested DataMap value inside this map recurses back into this overload through
		// toGoogleDataMap.
		return toGoogleDataMap(dataMap.getMap());
	}
	
	public static DataMap convertToHll(com.google.android.gms.wearable.DataMap dataMap) {
		// toHllMap turns the Google entries into a plain map, and DataMap.fromMap wraps it in the
		// hll type.
		return DataMap.fromMap(toHllMap(dataMap));
	}
	
	
	public static PutDataMapRequest convertToGoogle(PutDataBuilder builder) {
		// Only the URI path is kept. The entries go through convertToGoogle(DataMap), so an
		// unsupported value type throws IllegalArgumentException here before the request is
		// returned.
		PutDataMapRequest request = PutDataMapRequest.create(builder.getUri().getPath());
		request.getDataMap().putAll(convertToGoogle(builder.getDataMap()));
		return request;
	}

	public static PutDataBuilder convertToHll(PutDataMapRequest request) {
		// The reverse of the overload above: the path is taken from the request URI, and the
		// entries are added with putAll into the builder's own map.
		PutDataBuilder builder = PutDataBuilder.fromPath(request.getUri().getPath());
		builder.getDataMap().putAll(convertToHll(request.getDataMap()));
		return builder;
	}

	/**
	 * Builds a Google DataMap from the entries of an hll DataMap. Nested maps, lists of maps and
	 * assets are converted too.
	 *
	 * @throws IllegalArgumentException when a value has a type the Google DataMap cannot hold
	 */
	@SuppressWarnings("unchecked")
	private static com.google.android.gms.wearable.DataMap toGoogleDataMap(Map<String, Object> map) {
		com.google.android.gms.wearable.DataMap googleMap = new com.google.android.gms.wearable.DataMap();
		for (Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// A null value is stored with putString, so it comes back as a null string whatever
			// type it was meant to have.
			if (value == null || value instanceof String) {
				googleMap.putString(key, (String) value);
			} else if (value instanceof Integer) {
				googleMap.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				googleMap.putLong(key, (Long) value);
			} else if (value instanceof Boolean) {
				googleMap.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				googleMap.putFloat(key, (Float) value);
			} else if (value instanceof Double) {
				googleMap.putDouble(key, (Double) value);
			} else if (value instanceof Byte) {
				googleMap.putByte(key, (Byte) value);
			} else if (value instanceof byte[]) {
				googleMap.putByteArray(key, (byte[]) value);
			} else if (value instanceof String[]) {
				googleMap.putStringArray(key, (String[]) value);
			} else if (value instanceof long[]) {
				googleMap.putLongArray(key, (long[]) value);
			} else if (value instanceof float[]) {
				googleMap.putFloatArray(key, (float[]) value);
			} else if (value instanceof com.renralia.android.wearable.Asset) {
				googleMap.putAsset(key, convertToGoogle((com.renralia.android.wearable.Asset) value));
			} else if (value instanceof DataMap) {
				googleMap.putDataMap(key, convertToGoogle((DataMap) value));
			} else if (value instanceof ArrayList) {
				// The first element tells the list type; an empty list is stored as a string list.
				ArrayList<?> list = (ArrayList<?>) value;
				// Only the first element is checked, and the rest of the list is cast without
				// checks. Any first-element type other than DataMap or Integer, such as a Long,
				// takes the string-list branch.
				Object first = list.isEmpty() ? null : list.get(0);
				if (first instanceof DataMap) {
					ArrayList<com.google.android.gms.wearable.DataMap> maps = new ArrayList<com.google.android.gms.wearable.DataMap>();
					for (Object element : list) {
						// Each element is cast to DataMap, so every element must be an hll DataMap
						// once the first one is.
						maps.add(convertToGoogle((DataMap) element));
					}
					googleMap.putDataMapArrayList(key, maps);
				} else if (first instanceof Integer) {
					googleMap.putIntegerArrayList(key, (ArrayList<Integer>) list);
				} else {
					googleMap.putStringArrayList(key, (ArrayList<String>) list);
				}
			} else {
				// The value cannot be null here, since null took the string branch. Types such as
				// int[], Short or a LinkedList end up here.
				throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName() + " for key " + key);
			}
		}
		return googleMap;
	}

	/**
	 * The entries of a Google DataMap with nested maps, lists of maps and assets in their hll form.
	 */
	private static Map<String, Object> toHllMap(com.google.android.gms.wearable.DataMap googleMap) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : googleMap.keySet()) {
			// Each value goes through toHllValue, so nested maps, assets and lists are converted,
			// while strings, numbers and arrays are stored as the same objects.
			map.put(key, toHllValue(googleMap.get(key)));
		}
		return map;
	}

	/**
	 * Converts a single value recursively. An ArrayList is copied element by element, so a list of
	 * Google DataMaps becomes a new list of hll DataMaps. Any other type falls through unchanged.
	 */
	private static Object toHllValue(Object value) {
		if (value instanceof Asset) {
			return convertToHll((Asset) value);
		} else if (value instanceof com.google.android.gms.wearable.DataMap) {
			return convertToHll((com.google.android.gms.wearable.DataMap) value);
		} else if (value instanceof ArrayList) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object element : (ArrayList<?>) value) {
				list.add(toHllValue(element));
			}
			return list;
		}
		return value;
	}
}
