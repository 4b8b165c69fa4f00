package com.renralia.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the sports data server (the "sport_info" setting "server", 127.0.0.1:8080 in runs
 * and tests): it keeps the fields of each form posted to /pass/api/sport/upSport, names and values
 * decoded, and answers 200; any other method is answered 405.
 */
public class SportServer {
    /** The forms posted, in order. */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/pass/api/sport/upSport", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            uploads.add(JsonServer.parse(JsonServer.body(exchange)));
            JsonServer.answer(exchange, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
