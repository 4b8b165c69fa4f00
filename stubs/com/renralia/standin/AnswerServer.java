package com.renralia.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the speech answer server (speech-api.example, which stubs/hosts maps to 127.0.0.20):
 * /api.json on port 80 answers a taskCode with the details of the records a test put in for that
 * task whose arguments the request's match, as
 * {"status":"success","content":{"data":[{"params":{"details":[...]}}]}}. It keeps each request's
 * arguments.
 */
public class AnswerServer extends JsonServer {
    private static final class Record {
        final String taskCode;
        final String[] arguments;
        final JSONObject detail;

        Record(String taskCode, String[] arguments, JSONObject detail) {
            this.taskCode = taskCode;
            this.arguments = arguments;
            this.detail = detail;
        }
    }

    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final List<Record> records = new CopyOnWriteArrayList<>();

    public AnswerServer() throws IOException {
        super("127.0.0.20");
        server.createContext("/api.json", exchange -> {
            Map<String, String> request = parse(exchange.getRequestURI().getRawQuery());
            requests.add(request);
            JSONArray details = new JSONArray();
            for (Record record : records) {
                boolean matches = record.taskCode.equals(request.get("taskCode"));
                for (int i = 0; matches && i < record.arguments.length; i += 2) {
                    matches = record.arguments[i + 1].equals(request.get(record.arguments[i]));
                }
                if (matches) {
                    details.add(record.detail);
                }
            }
            JSONObject params = new JSONObject();
            params.put("details", details);
            JSONObject data = new JSONObject();
            data.put("params", params);
            JSONObject content = new JSONObject();
            content.put("data", new JSONArray().fluentAdd(data));
            JSONObject result = new JSONObject();
            result.put("status", "success");
            result.put("content", content);
            answer(exchange, result.toJSONString());
        });
        server.start();
    }

    /** A record of the task, answered to requests whose arguments hold these name, value pairs. */
    public void add(String taskCode, JSONObject detail, String... arguments) {
        records.add(new Record(taskCode, arguments, detail));
    }

    /** The last request's arguments. */
    public Map<String, String> last() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }
}
