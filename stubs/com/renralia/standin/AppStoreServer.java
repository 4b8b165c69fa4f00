package com.renralia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app store's servers, market.example (/store/: category lists, search, detail)
 * and apps.example (/api/: categories, sublists, comments; the APK and logo files), which the
 * hosts file maps to 127.0.0.1:80. It answers from a catalogue that the test fills and records each
 * request. Nothing is sold in the store, so it knows no payment.
 */
public class AppStoreServer {
    public static final class App {
        public final int id;
        public final String packageName;
        public String nameZh, nameEn, summaryZh, summaryEn, descriptZh, descriptEn;
        public String versionName = "1.0";
        public int versionCode = 1;
        public final List<Integer> categoryIds = new ArrayList<>();
        public final List<String> sublists = new ArrayList<>();
        public byte[] apk = new byte[0];
        public byte[] logo = new byte[0];
        public long createTime;

        public App(int id, String packageName, String nameEn, String nameZh) {
            this.id = id;
            this.packageName = packageName;
            this.nameEn = nameEn;
            this.nameZh = nameZh;
            this.summaryEn = nameEn + " summary";
            this.summaryZh = nameZh + "简介";
            this.descriptEn = nameEn + " description";
            this.descriptZh = nameZh + "介绍";
        }
    }

    public static final class Comment {
        public final String nickname, content, avatar;
        public final int score, uid;
        public final long time;

        public Comment(int uid, String nickname, String content, int score, long time) {
            this.uid = uid;
            this.nickname = nickname;
            this.content = content;
            this.avatar = "http://apps.example/avatar/" + uid + ".png";
            this.score = score;
            this.time = time;
        }
    }

    /** One request as the server got it. */
    public static final class Request {
        public final String host, path, range;
        public final Map<String, String> query;

        Request(String host, String path, String range, Map<String, String> query) {
            this.host = host;
            this.path = path;
            this.range = range;
            this.query = query;
        }
    }

    /** Category id to name. */
    public final Map<Integer, String> categories = new LinkedHashMap<>();
    public final List<App> apps = new CopyOnWriteArrayList<>();
    public final Map<Integer, List<Comment>> comments = new HashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** While set and closed, an APK answer stops after its first half (a slow transfer). */
    public volatile CountDownLatch apkHold;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public AppStoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (JSONException | RuntimeException e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The requests made to paths that start with the prefix. */
    public List<Request> requestsTo(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(new Request(exchange.getRequestHeaders().getFirst("Host"), path, range, query));
        String[] parts = path.split("/");
        if (path.startsWith("/apk/") || path.startsWith("/logo/")) {
            App app = findApp(parts[2].substring(0, parts[2].lastIndexOf('.')));
            if (app == null) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                sendFile(exchange, path.startsWith("/apk/") ? app.apk : app.logo, range,
                        path.startsWith("/apk/") ? apkHold : null);
            }
            return;
        }
        JSONObject body = new JSONObject();
        if (path.equals("/api/category/")) {
            JSONArray data = new JSONArray();
            for (Map.Entry<Integer, String> category : categories.entrySet()) {
                data.put(new JSONObject().put("id", category.getKey()).put("category_name", category.getValue()));
            }
            body.put("status", 0).put("data", data);
        } else if (path.equals("/store/sc.json")) {
            List<App> found = new ArrayList<>();
            for (App app : apps) {
                if (app.categoryIds.contains(Integer.parseInt(query.get("id")))) {
                    found.add(app);
                }
            }
            body = page(found, query.get("p"), query.get("pn"));
        } else if (path.startsWith("/api/sublist/") && parts.length >= 6) {
            List<App> found = new ArrayList<>();
            for (App app : apps) {
                if (app.sublists.contains(parts[3])) {
                    found.add(app);
                }
            }
            body = page(found, parts[4], parts[5]);
        } else if (path.equals("/store/search.json")) {
            String keyword = query.get("k").toLowerCase(Locale.ROOT);
            List<App> found = new ArrayList<>();
            for (App app : apps) {
                for (String text : Arrays.asList(app.nameEn, app.nameZh, app.packageName)) {
                    if (text != null && text.toLowerCase(Locale.ROOT).contains(keyword)) {
                        found.add(app);
                        break;
                    }
                }
            }
            body = page(found, query.get("p"), query.get("pn"));
        } else if (path.equals("/store/detail.json")) {
            App app = findApp(query.get("pkg"));
            body.put("status", app == null ? 1 : 0);
            if (app != null) {
                body.put("data", toJson(app));
            }
        } else if (path.startsWith("/api/get_all_comment")) {
            body = comments(Integer.parseInt(query.get("appid")), Integer.parseInt(query.get("pageid")),
                    Integer.parseInt(query.get("num")));
        } else {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private App findApp(String packageName) {
        for (App app : apps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private JSONObject page(List<App> found, String page, String pageSize) throws JSONException {
        int size = Integer.parseInt(pageSize);
        int start = (Integer.parseInt(page) - 1) * size;
        JSONArray data = new JSONArray();
        for (int i = start; i < Math.min(found.size(), start + size); i++) {
            data.put(toJson(found.get(i)));
        }
        return new JSONObject().put("status", 0).put("size", found.size()).put("data", data);
    }

    private JSONObject toJson(App app) throws JSONException {
        return new JSONObject().put("id", app.id).put("packagename", app.packageName)
                .put("appname", app.nameZh).put("appnameEn", app.nameEn)
                .put("summary", app.summaryZh).put("summaryEn", app.summaryEn)
                .put("descript", app.descriptZh).put("descriptEn", app.descriptEn)
                .put("mApk", "http://apps.example/apk/" + app.packageName + ".apk")
                .put("logo", "http://apps.example/logo/" + app.packageName + ".png")
                .put("vername", app.versionName).put("vercode", app.versionCode)
                .put("mApkSize", app.apk.length).put("fApk", app.packageName + ".apk")
                .put("createtime", app.createTime);
    }

    private JSONObject comments(int appId, int page, int size) throws JSONException {
        List<Comment> all = comments.containsKey(appId) ? comments.get(appId) : new ArrayList<Comment>();
        int[] stars = new int[6];
        int total = 0;
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            Comment comment = all.get(i);
            stars[comment.score]++;
            total += comment.score;
            if (i >= (page - 1) * size && i < page * size) {
                list.put(new JSONObject().put("avatar", comment.avatar).put("content", comment.content)
                        .put("nickname", comment.nickname).put("score", comment.score)
                        .put("time", comment.time).put("uid", comment.uid));
            }
        }
        JSONObject starInfo = new JSONObject();
        for (int star = 1; star <= 5; star++) {
            starInfo.put("star" + star, stars[star]);
        }
        String average = all.isEmpty() ? "0" : String.valueOf((float) total / all.size());
        return new JSONObject().put("status", 0).put("data", new JSONObject().put("average_score", average)
                .put("comment_people", all.size()).put("star_info", starInfo).put("comments", list));
    }

    /** Sends the file, or its tail from "Range: bytes=<start>-" as a partial answer. */
    private static void sendFile(HttpExchange exchange, byte[] file, String range, CountDownLatch hold)
            throws IOException {
        int status = 200;
        byte[] body = file;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start < file.length) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
                status = 206;
                body = Arrays.copyOfRange(file, start, file.length);
            }
        }
        if (hold == null || body.length < 2) {
            send(exchange, status, body, "application/octet-stream");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body, 0, body.length / 2);
        exchange.getResponseBody().flush();
        try {
            hold.await();
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }
}
