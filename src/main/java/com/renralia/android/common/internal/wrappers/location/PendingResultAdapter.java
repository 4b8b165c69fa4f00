/*
 * Wraps a Play services PendingResult as an hll PendingResult. Blocking reads convert the Play
 * services result with ApiAdapter.toHllResult, and callbacks are wrapped with
 * ApiAdapter.toGmsResultCallback so that conversion happens on delivery.
 */
package com.renralia.android.common.internal.wrappers.location;

import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.common.internal.adapter.ApiAdapter;

import java.util.concurrent.TimeUnit;

/**
 * An hll PendingResult over a Play services one: results are converted with
 * ApiAdapter.toHllResult when they are read or delivered.
 */
public class PendingResultAdapter<R1 extends Result, R2 extends com.google.android.gms.common.api.Result> implements PendingResult<R1> {
    /**
     * The wrapped Play services result; every method delegates to it.
     */
    private com.google.android.gms.common.api.PendingResult<R2> pendingResult;

    public PendingResultAdapter(com.google.android.gms.common.api.PendingResult<R2> pendingResult) {
        this.pendingResult = pendingResult;
    }

    @Override
    public R1 await() {
        return ApiAdapter.toHllResult(pendingResult.await());
    }

    @Override
    public R1 await(long time, TimeUnit unit) {
        return ApiAdapter.toHllResult(pendingResult.await(time, unit));
    }

    @Override
    public void setResultCallback(ResultCallback<R1> callback) {
        pendingResult.setResultCallback(ApiAdapter.<R1, R2>toGmsResultCallback(callback));
    }

    @Override
    public void setResultCallback(ResultCallback<R1> callback, long time, TimeUnit unit) {
        // The time and unit go to Play services unchanged, so Play services enforces the timeout.
        pendingResult.setResultCallback(ApiAdapter.<R1, R2>toGmsResultCallback(callback), time, unit);
    }
}
