/*
 * Declares the result type for reading the connection configuration; GetConfigResult in ConfigApi
 * extends it.
 */
package com.renralia.android.wearable.internal;

import com.renralia.android.common.api.Result;

/**
 * Results of the internal data layer calls.
 */
public interface DataApi {

    interface ConfigResult extends Result {

        /**
         * The connection configuration; null when the call failed.
         */
        ConnectionConfiguration getConfig();
    }
}
