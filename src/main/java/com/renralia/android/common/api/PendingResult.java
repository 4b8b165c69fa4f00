package com.renralia.android.common.api;

import java.util.concurrent.TimeUnit;

/**
 * The result of an API call, to be waited for or received through a callback.
 */
public interface PendingResult<R extends Result> {

    /**
     * Blocks until the result is ready. The result is set on the thread the service answers on, not
     * through the main looper, so any thread may wait; but the client's connection is reported on
     * the main thread, so the main thread must not wait for a call made before the client is
     * connected.
     */
    R await();

    /**
     * Like {@link #await()}, but gives up after the timeout with a result whose status is 15
     * (timeout).
     */
    R await(long time, TimeUnit unit);

    /**
     * The callback runs on the client's looper once the result is ready (at once if it already is).
     */
    void setResultCallback(ResultCallback<R> callback);

    /**
     * Like {@link #setResultCallback(ResultCallback)}, but the call fails with status 15 (timeout)
     * if no result has come after the given time.
     */
    void setResultCallback(ResultCallback<R> callback, long time, TimeUnit unit);
}
