/*
 * Wraps a JSON-bodied Volley request whose parsed result is the untouched response body, so
 * decoding is left to the listener rather than done inside Volley.
 */
package com.renralia.watch.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

/**
 * A Volley request that sends a JSON body and hands back the response body as raw bytes; the
 * callers run them through ByteEncoder.decode.
 */
public class JsonRequest2 extends JsonRequest<byte[]> {

    public JsonRequest2(int method, String url, String body,
                        Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Runs on a Volley worker thread; the body bytes are passed on as they came, and the cache
        // headers are parsed so Volley's cache can store the response.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
