/*
 * Holds the static singletons that clients use. These are an Api pairing CLIENT_KEY with a builder
 * that creates a WearableClient, the data, message and node API objects, and helper objects for
 * the local node, the configuration and the peer connection. All fields are initialized once, in
 * textual order, when the class loads. The aliases under other names point at these same instances
 * rather than creating new ones.
 */
package com.renralia.android.wearable;

import android.content.Context;
import android.os.Looper;

import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.impl.internal.InternalApiImpl;
import com.renralia.android.wearable.internal.WearableClient;

/**
 * Wear API 的主要入口点。
 * 提供数据 API、消息 API 和节点 API。
 */
public class Wearable {

    /**
     * Paired with CLIENT_BUILDER to form API below.
     */
    public static final Api.Key<WearableClient> CLIENT_KEY  = new Api.Key<WearableClient>();

    /**
     * 内部使用的Wearable的访问接口。
     */

    public static final com.renralia.android.wearable.internal.InternalApi INTERNAL_API = new InternalApiImpl();
    /**
     * 创建 wear api 使用的客户端
     */
    private static final Api.Builder<WearableClient> CLIENT_BUILDER =
            new Api.Builder<WearableClient>() {
                // Each build call creates a fresh WearableClient from the context, looper and both
                // callbacks; nothing is kept between calls.
                @Override
                public Api.Connection build(Context context, Looper looper,HllApiClient.ConnectionCallbacks callbacks,
                                        HllApiClient.OnConnectionFailedListener optionsBullder) {
                    return createClient(context, looper, callbacks,optionsBullder);
                }
                public  WearableClient createClient(Context context, Looper looper,HllApiClient.ConnectionCallbacks callbacks,
                                       HllApiClient.OnConnectionFailedListener optionsBullder) {
                    return  new WearableClient(context, looper, callbacks,optionsBullder);
                }
                @Override
                public int getPriority() {
                    // Integer.MAX_VALUE, so no other priority value can exceed this one.
                    return Integer.MAX_VALUE;
                }
            };

    /**
     * 数据 API。
     */
    public static final DataApi DATA_API = new com.renralia.android.common.internal.adapter.DataApiImpl();

    /**
     * 消息 API。
     */
    public static final MessageApi MESSAGE_API = new com.renralia.android.common.internal.adapter.MessageApiImpl();

    /**
     * 节点 API。
     */

    public static final NodeApi NODE_API = new com.renralia.android.common.internal.adapter.NodeApiImpl();

    /**
     * 可穿戴设备的 Api，由 CLIENT_BUILDER 和 CLIENT_KEY 组成。
     *
     */
    public static final Api API = new Api(
            CLIENT_BUILDER, CLIENT_KEY);

    // The same APIs under the other names callers use.
    public static final DataApi dataApi = DATA_API;
    /**
     * Static fields initialize top to bottom, so these aliases must stay below DATA_API,
     * MESSAGE_API and NODE_API; placed above them, they would capture null.
     */
    public static final DataApi DataApi = DATA_API;
    public static final MessageApi messageApi = MESSAGE_API;
    public static final MessageApi MessageApi = MESSAGE_API;
    public static final NodeApi nodeApi = NODE_API;
    public static final com.renralia.android.wearable.internal.NodeApiImpl NodeApi =
            (com.renralia.android.wearable.internal.NodeApiImpl) NODE_API;

    /**
     * 本地节点及其连接状态。
     */
    public static final com.renralia.android.wearable.internal.LocalNodeApi localNodeApi =
            new com.renralia.android.wearable.internal.LocalNodeApi();

    /**
     * 连接配置 API。
     */
    public static final com.renralia.android.wearable.internal.ConfigApi CONFIG_API =
            new com.renralia.android.wearable.internal.ConfigApi();
    /**
     * Alias of CONFIG_API, placed after it for the same initialization-order reason.
     */
    public static final com.renralia.android.wearable.internal.ConfigApi ConfigApi = CONFIG_API;

    /**
     * 与对端节点的连接。
     */
    public static final com.renralia.android.wearable.internal.ConnectionApi ConnectionApi =
            new com.renralia.android.wearable.internal.ConnectionApi();





}
