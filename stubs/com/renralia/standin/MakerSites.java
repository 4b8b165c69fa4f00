package com.renralia.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the watch maker's sites feedback.example, phonebk.example, config.example and
 * help.example (which the hosts file maps to 127.0.0.1), on port 80: it serves the files of a
 * folder by path (stubs/maker-sites: the switch configuration, the instructions' images), answers
 * 404 for any other path, and keeps each request (host, path, query, body).
 */
public class MakerSites {
    public static final class Request {
        public final String host;
        public final String path;
        public final String query;
        public final String body;

        Request(String host, String path, String query, String body) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MakerSites(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            requests.add(new Request(host == null ? null : host.replaceFirst(":.*", ""), path,
                    exchange.getRequestURI().getRawQuery(), body.toString("UTF-8")));
            File file = new File(folder, path);
            boolean found = !path.contains("..") && file.isFile();
            byte[] answer = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? answer.length : -1);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** The requests to a host's path, oldest first. */
    public List<Request> requests(String host, String path) {
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request request : requests) {
            if (host.equals(request.host) && path.equals(request.path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }
}
