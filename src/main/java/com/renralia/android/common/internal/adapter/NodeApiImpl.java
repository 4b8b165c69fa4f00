package com.renralia.android.common.internal.adapter;

/**
 * The Node API implementation under the name Wearable.NODE_API is created by; all of it is in
 * {@link com.renralia.android.wearable.internal.NodeApiImpl}.
 */
public class NodeApiImpl extends com.renralia.android.wearable.internal.NodeApiImpl {
}
