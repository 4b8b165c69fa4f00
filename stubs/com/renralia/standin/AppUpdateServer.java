package com.renralia.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's own update server (update.example, which stubs/hosts maps to 127.0.0.12):
 * POST /softapi/update/newsoft.htm on port 80 answers
 * {"success":1,"soft":{"title","content","version","s_url"}} for the release it holds (only
 * {"success":1} when it holds none), and serves that release's APK at s_url. It keeps each check's
 * body and counts the APK's downloads.
 */
public class AppUpdateServer extends JsonServer {
    public final List<String> checks = new CopyOnWriteArrayList<>();
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    private volatile JSONObject soft;
    private volatile byte[] apk;

    public AppUpdateServer() throws IOException {
        super("127.0.0.12");
        server.createContext("/softapi/update/newsoft.htm", exchange -> {
            checks.add(body(exchange));
            try {
                JSONObject answer = new JSONObject().put("success", 1);
                if (soft != null) {
                    answer.put("soft", soft);
                }
                answer(exchange, answer.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/apk/", exchange -> {
            downloads.add(exchange.getRequestURI().getPath());
            answer(exchange, "application/vnd.android.package-archive", apk);
        });
        server.start();
    }

    /** Holds this release, whose APK is served at the returned s_url. */
    public String setRelease(String title, String content, String version, byte[] apk) {
        String url = "http://update.example/apk/" + version + ".apk";
        try {
            soft = new JSONObject().put("title", title).put("content", content).put("version", version).put("s_url", url);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.apk = apk;
        return url;
    }
}
