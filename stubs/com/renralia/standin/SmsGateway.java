package com.renralia.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS gateway (account.example, which stubs/hosts maps to 127.0.0.4):
 * /v1/send_msg?phone=&msg= on port 80 puts the text in the phone's outbox and answers "success".
 * It keeps the access token header of each send.
 */
public class SmsGateway extends JsonServer {
    public final Map<String, List<String>> outbox = new ConcurrentHashMap<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();

    public SmsGateway() throws IOException {
        super("127.0.0.4");
        server.createContext("/v1/send_msg", exchange -> {
            Map<String, String> query = query(exchange);
            tokens.add(exchange.getRequestHeaders().getFirst("X-API-ACCESS-TOKEN"));
            outbox.computeIfAbsent(query.get("phone"), phone -> new CopyOnWriteArrayList<>()).add(query.get("msg"));
            answer(exchange, "text/plain", "success".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }
}
