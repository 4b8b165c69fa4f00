package com.renralia.android.wearable;

/**
 * 一个 wear 节点标识。此节点可能是本地或远程联网设备。（见
 * {@link #isNearby})
 */
public interface Node {

    /**
     * 返回此节点的 ID。
     */
    String getId();

    /**
     * 返回该节点的可显示名称。
     */
    String getDisplayName();

    /**
     * 此节点是否直接连接到本地节点。
     */
    boolean isNearby();
}
