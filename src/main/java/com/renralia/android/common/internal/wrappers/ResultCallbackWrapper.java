/*
 * Lets an hll ResultCallback receive Play services results. R2 is the Play services result type
 * the wrapper is registered for and R1 the hll type the callback expects; onResult converts each
 * R2 with ApiAdapter.toHllResult and forwards the outcome.
 */
package com.renralia.android.common.internal.wrappers;

import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.log.Logger;

public class ResultCallbackWrapper<R1 extends Result, R2 extends com.google.android.gms.common.api.Result>
        implements com.google.android.gms.common.api.ResultCallback<R2> {
    private ResultCallback<R1> callback;

    public ResultCallbackWrapper(ResultCallback<R1> callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(R2 r) {
        Logger.log("HllApiManager", "ResultCallbackWrapper#onResult()");
        Result result = ApiAdapter.toHllResult(r);
        // the converted result is handed to the callback without a type check
        ((ResultCallback) callback).onResult(result);
    }

    @Override
    public int hashCode() {
        return callback.hashCode();
    }

    /**
     * Equality and hashing go through the wrapped callback, so wrappers around the same callback
     * are interchangeable as keys.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResultCallbackWrapper && callback.equals(((ResultCallbackWrapper) o).callback);
    }
}
