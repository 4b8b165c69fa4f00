package com.renralia.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the watch vendor's log servers (heartbeat.watchvendor.example, heartbeat.logs.example
 * and heartbeat.example, which the hosts file maps to this machine): it takes the logs and files
 * posted to /query on 127.0.0.1:80 and keeps each request's query and body, and gives the file
 * uploader's config at /api/config/watch/fitwear.
 */
public class LogServer {
    public static final class Upload {
        public final String query;
        public final String body;

        Upload(String query, String body) {
            this.query = query;
            this.body = body;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    /** The "file_uploader" object of the watch config (JSON); while null, the config is 404. */
    public volatile String uploaderConfig;
    private final HttpServer server;

    public LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/query", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            uploads.add(new Upload(exchange.getRequestURI().getRawQuery(), body.toString("UTF-8")));
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/api/config/watch/fitwear", exchange -> {
            String config = uploaderConfig;
            byte[] answer = (config == null ? "no config" : "{\"config\":{\"file_uploader\":" + config + "}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(config == null ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
