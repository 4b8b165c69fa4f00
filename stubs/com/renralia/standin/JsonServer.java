package com.renralia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stand-in servers of the account area: an HTTP server on port 80 of its host's
 * loopback address (stubs/hosts), with the helpers they share to read a request and answer it in
 * UTF-8, saying so in the Content-Type.
 */
public abstract class JsonServer {
    protected final HttpServer server;

    protected JsonServer(String address) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 80), 0);
    }

    public void stop() {
        server.stop(0);
    }

    protected static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    values.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /** A query string's parameters, names and values decoded; a name alone has the empty value. */
    static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(bytes(exchange), StandardCharsets.UTF_8);
    }

    protected static byte[] bytes(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
        }
        return body.toByteArray();
    }

    protected static void answer(HttpExchange exchange, String contentType, byte[] answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    protected static void answer(HttpExchange exchange, String json) throws IOException {
        answer(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
