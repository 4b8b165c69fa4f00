/*
 * A Volley request that takes an optional JSON body and decodes the response body to text. It uses
 * the charset from the response headers and the server's cache headers.
 */
package com.renralia.watch.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

/**
 * A Volley request to a server API: an optional JSON body (null for none) and the response as text
 * in the charset the server names. Subclasses add headers through getHeaders().
 */
public class ApiRequest extends JsonRequest<String> {

    public ApiRequest(int method, String url, String body,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // HttpHeaderParser reads the charset from the Content-Type header.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // A charset name the platform does not support falls back to its default charset
            // instead of failing the request.
            text = new String(response.data);
        }
        // The cache entry follows the server's cache headers, so Volley may answer later identical
        // requests from its cache.
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }
}
