/*
 * Contract for a proxy that selects its backing API implementation when loadApi is called.
 */
package com.renralia.android.common.internal.adapter;

public interface ApiLoader {

    void loadApi();
}
