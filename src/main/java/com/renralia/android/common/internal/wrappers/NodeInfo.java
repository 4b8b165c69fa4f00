package com.renralia.android.common.internal.wrappers;

import com.google.android.gms.wearable.h;

/**
 * Instances are immutable; freeze() hands back this same object instead of a copy.
 */
public class NodeInfo implements h {
    private String id;
    private String displayName;

    @Override
    public Object freeze() {
        return asNode();
    }

    public NodeInfo(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public h asNode() {
        return this;
    }

    @Override
    public String a() {
        return id;
    }

    @Override
    public String b() {
        return displayName;
    }
}
