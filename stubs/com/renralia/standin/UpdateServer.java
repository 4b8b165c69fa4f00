package com.renralia.standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Umeng app-update server (update.umeng.example, which the hosts file maps to
 * 127.0.0.2): /check?package=&version_code=&channel= on port 80 answers {"update":false}, or the
 * newest release that a test put in for that package with a higher versionCode, as
 * {"update":true,"version":..,"notes":..,"url":..}. It keeps each check's parameters.
 */
public class UpdateServer {
    private static final class Release {
        final String packageName;
        final int versionCode;
        final String version;
        final String notes;
        final String url;

        Release(String packageName, int versionCode, String version, String notes, String url) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.version = version;
            this.notes = notes;
            this.url = url;
        }
    }

    public final List<Map<String, String>> checks = new CopyOnWriteArrayList<>();
    private final List<Release> releases = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        server.createContext("/check", exchange -> {
            Map<String, String> query = JsonServer.parse(exchange.getRequestURI().getRawQuery());
            checks.add(query);
            byte[] answer = answer(query).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public void addRelease(String packageName, int versionCode, String version, String notes, String url) {
        releases.add(new Release(packageName, versionCode, version, notes, url));
    }

    private String answer(Map<String, String> query) {
        int current;
        try {
            current = Integer.parseInt(query.get("version_code"));
        } catch (NumberFormatException e) {
            current = 0;
        }
        Release newest = null;
        for (Release release : releases) {
            if (release.packageName.equals(query.get("package")) && release.versionCode > current
                    && (newest == null || release.versionCode > newest.versionCode)) {
                newest = release;
            }
        }
        try {
            JSONObject json = new JSONObject().put("update", newest != null);
            if (newest != null) {
                json.put("version", newest.version).put("notes", newest.notes).put("url", newest.url);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
