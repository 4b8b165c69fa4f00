/*
 * Holds one asynchronous request and its outcome: the client calls execute with the connection,
 * run starts the work, and the answer arrives through complete, or fail when only a status is
 * known. A one-count latch releases blocking await calls, while a stored callback is posted to a
 * Handler on the client's looper. The first result wins under the object's lock. A timeout
 * runnable, scheduled only by the timed setResultCallback, fails the call with status 15 unless
 * complete removes it first.
 */
package com.renralia.android.common.internal.call;

import android.os.Handler;
import android.os.RemoteException;

import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One API call and its pending result. The client runs it on the connection of its key
 * ({@link HllApiClient#setResult}); the call then completes exactly once, from whatever thread the
 * answer comes on. Waiters are released directly, callbacks are posted to the client's looper.
 */
public abstract class ApiCall<R extends Result, A extends Api.Connection> implements PendingResult<R> {

    /** Status codes of calls that end without an answer, as in Play services. */
    public static final int INTERNAL_ERROR = 8;
    public static final int INTERRUPTED = 14;
    public static final int TIMEOUT = 15;

    /**
     * Selects which connection the client runs this call on.
     */
    private final Api.Key<A> key;
    private final Handler handler;
    /**
     * Counted down once, on the first complete; both await variants wait on it.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Null while pending; set once under the lock and never replaced.
     */
    private R result;
    private ResultCallback<R> callback;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail(new Status(TIMEOUT));
        }
    };

    protected ApiCall(Api.Key<A> key, HllApiClient client) {
        this.key = key;
        // Callbacks and the timeout both run on this handler, so they arrive on the client's
        // looper thread.
        this.handler = new Handler(client.getLooper());
    }

    public Api.Key<A> getKey() {
        return key;
    }

    /**
     * Starts the call on the connection; the answer later completes it.
     */
    protected abstract void run(A connection) throws RemoteException;

    /**
     * The result to complete with when the call ends with nothing but a status.
     */
    protected abstract R createFailedResult(Status status);

    /**
     * Called by the client once the connection is up. A call that cannot be started fails with
     * status 8.
     */
    @SuppressWarnings("unchecked")
    public final void execute(Api.Connection connection) {
        // A failing cast or any exception from run, including a RemoteException, ends in fail with
        // the exception's text as the status message.
        try {
            run((A) connection);
        } catch (Exception e) {
            fail(new Status(INTERNAL_ERROR, e.toString(), null));
        }
    }

    /**
     * Sets the result. Only the first result counts; later ones are dropped.
     */
    public final void complete(R result) {
        ResultCallback<R> cb;
        // Reading the stored callback under the same lock as setResultCallback means each callback
        // is delivered exactly once, either here or there.
        synchronized (this) {
            if (this.result != null) {
                return;
            }
            this.result = result;
            cb = callback;
        }
        // Removing the timeout keeps it from firing on a finished call.
        handler.removeCallbacks(timeout);
        latch.countDown();
        if (cb != null) {
            deliver(cb, result);
        }
    }

    /**
     * Completes with a result carrying only the status. For calls whose result is a Status this
     * is the regular answer.
     */
    public final void fail(Status status) {
        // A failed result is still built when the call has already completed; complete then drops
        // it.
        complete(createFailedResult(status));
    }

    @Override
    public R await() {
        try {
            // On interrupt the flag is restored and the call fails with 14; get then returns
            // whichever result won, which may be a real one that arrived first.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(new Status(INTERRUPTED));
        }
        return get();
    }

    @Override
    public R await(long time, TimeUnit unit) {
        try {
            // For example await(2, SECONDS) with no answer by then fails with 15 and returns that
            // failed result.
            if (!latch.await(time, unit)) {
                fail(new Status(TIMEOUT));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(new Status(INTERRUPTED));
        }
        return get();
    }

    @Override
    public void setResultCallback(ResultCallback<R> callback) {
        R ready;
        synchronized (this) {
            // A result already set is delivered at once, still posted to the looper; otherwise the
            // callback is stored for complete.
            ready = result;
            if (ready == null) {
                this.callback = callback;
                return;
            }
        }
        deliver(callback, ready);
    }

    @Override
    public void setResultCallback(ResultCallback<R> callback, long time, TimeUnit unit) {
        // Example: a 5-second timeout posts the runnable with 5000 ms, and if no answer comes by
        // then the callback receives the status-15 result.
        setResultCallback(callback);
        synchronized (this) {
            // Checked under the lock, so complete cannot set the result between this check and the
            // post, and its removeCallbacks then runs after the post.
            if (result == null) {
                handler.postDelayed(timeout, unit.toMillis(time));
            }
        }
    }

    private synchronized R get() {
        return result;
    }

    /**
     * Posting rather than calling keeps onResult on the looper thread even when complete runs on
     * another thread.
     */
    private void deliver(final ResultCallback<R> callback, final R result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
