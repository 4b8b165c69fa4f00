package com.renralia.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Stand-in for the account server (account.companion.example, which stubs/hosts maps to
 * 127.0.0.3), port 80. It keeps accounts, sessions and captchas in memory and takes the JSON
 * bodies that the app's request beans send:
 * - /captcha {phone, type}: texts a new 6-digit code of that type through the SMS gateway
 *   (account.example); "register" refuses a registered phone (err_code 1, a message holding 登录),
 *   "reset_pwd" an unknown one.
 * - /register/check_captcha and /reset_pwd/check_captcha {phone, captcha}: compare with the phone's
 *   last code of that type; a right reset code lets /reset_pwd {phone, password} set the password
 *   once.
 * - /register {phone, password, captcha}: checks the code again and creates the account (an id, the
 *   password hash as sent).
 * - /login {phone, password, deviceId}: answers the account with a new session id in "result".
 * - /account_info {sessionId}: the session's account; /profile (an AccountInfo): stores the fields
 *   sent for the session's account; /logout {session_id}: ends the session. An unknown session is
 *   answered "expired".
 * - /img/upload: keeps the multipart part "file" and answers its URL under /images/, which serves it.
 * - /poi/search {name, defaultCity}: the places a test added whose name holds the keyword, within
 *   defaultCity when one is given.
 * It keeps each request's path in calls, and each search's body.
 */
public class AccountServer extends JsonServer {
    private static final class Place {
        final String name;
        final String address;
        final String city;

        Place(String name, String address, String city) {
            this.name = name;
            this.address = address;
            this.city = city;
        }
    }

    private interface Call {
        JSONObject answer(JSONObject request) throws IOException;
    }

    public final List<JSONObject> searches = new CopyOnWriteArrayList<>();
    private final List<Place> places = new CopyOnWriteArrayList<>();
    /** The paths asked, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Accounts by phone: accountId, phoneNumber, password (the hash as sent) and the profile fields. */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** Session id → phone. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Uploaded images by path. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> resetAllowed = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public AccountServer() throws IOException {
        super("127.0.0.3");
        serve("poi/search", search -> {
            searches.add(search);
            String keyword = search.getString("name");
            String city = search.getString("defaultCity");
            JSONArray locations = new JSONArray();
            for (Place place : places) {
                if (keyword != null && place.name.contains(keyword) && (city == null || city.isEmpty() || city.equals(place.city))) {
                    JSONObject location = new JSONObject();
                    location.put("name", place.name);
                    location.put("address", place.address);
                    locations.add(location);
                }
            }
            return success().fluentPut("locations", locations);
        });
        serve("captcha", request -> {
            String phone = request.getString("phone");
            String type = request.getString("type");
            if ("register".equals(type) && accounts.containsKey(phone)) {
                return error(1, "该手机号已注册，请直接登录");
            }
            if ("reset_pwd".equals(type) && !accounts.containsKey(phone)) {
                return error(2, "该手机号未注册");
            }
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(type + ":" + phone, code);
            return text(phone, "您的验证码是" + code + "，请勿告诉他人。") ? success() : error(3, "短信发送失败");
        });
        serve("register/check_captcha", request -> checkCode("register", request) ? success() : error(4, "验证码错误"));
        serve("reset_pwd/check_captcha", request -> {
            if (!checkCode("reset_pwd", request)) {
                return error(4, "验证码错误");
            }
            resetAllowed.add(request.getString("phone"));
            return success();
        });
        serve("register", request -> {
            String phone = request.getString("phone");
            if (accounts.containsKey(phone)) {
                return error(1, "该手机号已注册，请直接登录");
            }
            if (!checkCode("register", request)) {
                return error(4, "验证码错误");
            }
            codes.remove("register:" + phone);
            JSONObject account = new JSONObject();
            account.put("accountId", String.valueOf(10001 + accounts.size()));
            account.put("phoneNumber", phone);
            account.put("password", request.getString("password"));
            accounts.put(phone, account);
            return success();
        });
        serve("reset_pwd", request -> {
            String phone = request.getString("phone");
            if (!resetAllowed.remove(phone)) {
                return error(5, "请先验证手机号");
            }
            accounts.get(phone).put("password", request.getString("password"));
            return success();
        });
        serve("login", request -> {
            JSONObject account = accounts.get(String.valueOf(request.getString("phone")));
            if (account == null || !account.getString("password").equals(request.getString("password"))) {
                return error(6, "手机号或密码错误");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, account.getString("phoneNumber"));
            return success().fluentPut("result", result(account, session));
        });
        serve("account_info", request -> {
            String session = request.getString("sessionId");
            JSONObject account = account(session);
            return account == null ? expired() : success().fluentPut("result", result(account, session));
        });
        serve("profile", request -> {
            JSONObject account = account(request.getString("sessionId"));
            if (account == null) {
                return expired();
            }
            for (String key : new String[] {"accountId", "sessionId", "phoneNumber", "appkey"}) {
                request.remove(key);
            }
            account.putAll(request);
            return success();
        });
        serve("logout", request -> sessions.remove(String.valueOf(request.getString("session_id"))) == null ? expired() : success());
        server.createContext("/img/upload", exchange -> {
            calls.add("img/upload");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String raw = new String(bytes(exchange), StandardCharsets.ISO_8859_1);
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
            JSONObject answer = error(7, "没有文件");
            for (String part : raw.split(Pattern.quote("\r\n--" + boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head > 0 && part.substring(0, head).contains("name=\"file\"")) {
                    String path = "/images/" + (images.size() + 1) + ".jpg";
                    images.put(path, part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1));
                    JSONObject result = new JSONObject();
                    result.put("image_url", "http://account.companion.example" + path);
                    answer = success().fluentPut("result", result);
                }
            }
            answer(exchange, answer.toJSONString());
        });
        server.createContext("/images/", exchange -> {
            byte[] image = images.get(exchange.getRequestURI().getPath());
            if (image == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            }
        });
        server.start();
    }

    public void addPlace(String name, String address, String city) {
        places.add(new Place(name, address, city));
    }

    private void serve(String path, Call call) {
        server.createContext("/" + path, exchange -> {
            calls.add(path);
            answer(exchange, call.answer(JSONObject.parseObject(body(exchange))).toJSONString());
        });
    }

    private boolean checkCode(String type, JSONObject request) {
        String code = codes.get(type + ":" + request.getString("phone"));
        return code != null && code.equals(request.getString("captcha"));
    }

    private JSONObject account(String session) {
        String phone = session == null ? null : sessions.get(session);
        return phone == null ? null : accounts.get(phone);
    }

    private static JSONObject result(JSONObject account, String session) {
        JSONObject result = account.clone();
        result.remove("password");
        result.put("sessionId", session);
        return result;
    }

    /** Texts the phone through the SMS gateway; false when the gateway does not take it. */
    private static boolean text(String phone, String message) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://account.example/v1/send_msg?phone="
                    + URLEncoder.encode(phone, "UTF-8") + "&msg=" + URLEncoder.encode(message, "UTF-8")).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return connection.getResponseCode() == 200;
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static JSONObject success() {
        return new JSONObject().fluentPut("status", "success");
    }

    private static JSONObject expired() {
        return new JSONObject().fluentPut("status", "expired");
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().fluentPut("status", "error").fluentPut("err_code", code).fluentPut("err_msg", message);
    }
}
