package com.renralia.standin;

import com.alibaba.fastjson.JSONObject;
import com.renralia.watch.common.ByteEncoder;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the QA server (m.onebox.example, which stubs/hosts maps to 127.0.0.22), HTTPS on port
 * 443 with the key a test gives: /search/qa/ takes QaRequest's JSON and answers its query with the
 * answer a test put in for it (else {"status":"empty"}), through ByteEncoder. It keeps each
 * request.
 */
public class QaServer {
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public QaServer(InputStream keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(keyStore, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.22", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/search/qa/", exchange -> {
            JSONObject request = JSONObject.parseObject(JsonServer.body(exchange));
            requests.add(request);
            String answer = answers.get(request.getString("query"));
            JsonServer.answer(exchange, "application/octet-stream",
                    ByteEncoder.encode(answer == null ? "{\"status\":\"empty\"}" : answer));
        });
        server.start();
    }

    public void put(String query, String answer) {
        answers.put(query, answer);
    }

    public void stop() {
        server.stop(0);
    }
}
