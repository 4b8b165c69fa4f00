/*
 * A single-method callback interface, so callers can supply it as an anonymous class.
 */
package com.renralia.android.common.api;

/**
 * Receives the result of a {@link PendingResult}, on the looper of the client that made the call.
 */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
