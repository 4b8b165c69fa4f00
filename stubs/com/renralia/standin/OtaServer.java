package com.renralia.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the watch's OTA server (soft.vendor.example, which stubs/hosts maps to 127.0.0.13):
 * GET /softapi/dwlUp/version.htm?sCode=&channel=&version= on port 80 answers {"result":0} when
 * its ROM package for the channel is no newer than the version asked about (or it has none), else
 * {"result":1,"version","md5","url"}, and serves the package at url. It keeps each check's query
 * and each package download's path.
 */
public class OtaServer extends JsonServer {
    /** A ROM package; md5 is what the server announces for data. */
    public static final class RomPackage {
        public final String version;
        public final byte[] data;
        public String md5;

        RomPackage(String version, byte[] data) {
            this.version = version;
            this.data = data;
            try {
                md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public final List<Map<String, String>> checks = new CopyOnWriteArrayList<>();
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    private final Map<String, RomPackage> packages = new ConcurrentHashMap<>();

    public OtaServer() throws IOException {
        super("127.0.0.13");
        server.createContext("/softapi/dwlUp/version.htm", exchange -> {
            Map<String, String> query = query(exchange);
            checks.add(query);
            RomPackage rom = packages.get(String.valueOf(query.get("channel")));
            try {
                JSONObject answer = new JSONObject();
                if (rom == null || query.get("version") == null || rom.version.compareTo(query.get("version")) <= 0) {
                    answer.put("result", 0);
                } else {
                    answer.put("result", 1).put("version", rom.version).put("md5", rom.md5).put("url", url(query.get("channel")));
                }
                answer(exchange, answer.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/rom/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            downloads.add(path);
            RomPackage rom = packages.get(path.substring("/rom/".length(), path.length() - ".zip".length()));
            answer(exchange, "application/zip", rom.data);
        });
        server.start();
    }

    /** Holds this package for the channel, in the place of an earlier one. */
    public RomPackage putPackage(String channel, String version, byte[] data) {
        RomPackage rom = new RomPackage(version, data);
        packages.put(channel, rom);
        return rom;
    }

    public static String url(String channel) {
        return "http://soft.vendor.example/rom/" + channel + ".zip";
    }
}
