/*
 * Volley request base that sends a caller-supplied body and content type, and routes every outcome
 * to a single ResponseCallback instead of Volley's listeners. Subclasses supply
 * parseNetworkResponse. Volley then calls deliverResponse or deliverError, which turn nulls and
 * message-less errors into a generic server-error message and report whether the Activity is still
 * alive.
 */
package com.renralia.companion.account.network;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;

import java.lang.ref.WeakReference;

public abstract class CallbackRequest<T> extends JsonRequest<T> {

    /**
     * Stays null when no callback is given, in which case both delivery methods return without
     * doing anything.
     */
    private ResponseCallback<T> callback;
    /**
     * Held weakly so that a pending request doesn't keep a finished Activity from being collected.
     */
    private WeakReference<Activity> activity;

    private String contentType;
    private byte[] body;

    private CallbackRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    public CallbackRequest(Activity activity, int method, String url, String contentType, byte[] body, ResponseCallback responseCallback) {
        // Volley's own listeners are null because deliverResponse and deliverError are overridden
        // and never use them; the JSON body string is null because getBody returns the raw bytes
        // instead.
        this(method, url, null, null, null);
        this.contentType = contentType;
        this.body = body;
        if (responseCallback != null) {
            this.callback = responseCallback;
        }
        if (activity != null) {
            this.activity = new WeakReference<Activity>(activity);
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (callback == null)
            return;
        if (response != null)
            callback.onSuccess(response, hasActivity());
        else
            callback.onError(serverError(), hasActivity());
    }

    @Override
    public void deliverError(VolleyError error) {
        if (callback == null)
            return;
        if (error != null && error.getMessage() != null) {
            // Only the message is carried over into a fresh error; a null error or a null message
            // falls back to the generic server-error text.
            callback.onError(new VolleyError(error.getMessage()), hasActivity());
        } else {
            callback.onError(serverError(), hasActivity());
        }
    }

    private VolleyError serverError() {
        return new VolleyError(CompanionApplication.getInstance().getString(R.string.tips_server_error));
    }

    /**
     * True only when an Activity was given and the collector has not cleared it.
     */
    private boolean hasActivity() {
        return !(activity == null || activity.get() == null);
    }

    @Override
    public String getBodyContentType() {
        // Null falls back to JsonRequest's default JSON content type.
        if (contentType != null)
            return contentType;
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    public static interface ResponseCallback<T> {
        public void onSuccess(T result, boolean activityValid);

        public void onError(VolleyError error, boolean activityValid);
    }
}
