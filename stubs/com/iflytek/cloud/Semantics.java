/*
 * Turns a sentence into understanding JSON on the spot: understand() tries a fixed, ordered chain
 * of regular expressions, and the first one that matches picks the service, operation and slots,
 * with dates taken from the local clock. iFlytek's SDK sends text to its cloud service to be
 * understood. Here nothing leaves the process, only these patterns are recognised, and any other
 * sentence gets rc 4. Extra fields are copied into the result from the static known map, under the
 * key "service:key" given to know(). Those entries stay in place across calls until forget()
 * clears them.
 */
package com.iflytek.cloud;

import android.icu.util.ChineseCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The iFlytek stand-ins' understanding (no part of iFlytek's SDK): one sentence pattern per service
 * that the app routes on, giving iFlytek's result fields (text, rc, service, operation,
 * semantic.slots, data.result, answer.text). Dates are computed from today. What it can't place is
 * rc 4. Fields a sentence's service can't make up itself (recipes, songs, answers) come from what
 * a test lets it know.
 */
public final class Semantics {
    private static final Map<String, JSONObject> known = new ConcurrentHashMap<String, JSONObject>();

    private Semantics() {
    }

    /** Lets the understanding know more fields for a service's key slot (for "openQA", the text). */
    public static void know(String service, String key, JSONObject fields) {
        known.put(service + ":" + key, fields);
    }

    public static void forget() {
        known.clear();
    }

    public static String understand(String text) {
        try {
            return understandOrThrow(text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Matcher match(String pattern, String text) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        return matcher.matches() ? matcher : null;
    }

    private static JSONObject understandOrThrow(String text) throws JSONException {
        JSONObject result = new JSONObject().put("text", text);
        JSONObject slots = new JSONObject();
        Matcher m;
        String service;
        String operation = "QUERY";
        String key = null;
        if (known.containsKey("openQA:" + text)) {
            service = "openQA";
            operation = "ANSWER";
            key = text;
        } else if (match(".*(收音机|广播|调频).*", text) != null) {
            service = "radio";
            operation = "PLAY";
        } else if ((m = match("把(.*?)的?(空调|电视|灯)(打开|关掉|调到(\\d+)度)", text)) != null) {
            service = "smartHome";
            operation = m.group(3).startsWith("打开") ? "OPEN" : m.group(3).startsWith("关") ? "CLOSE" : "SET";
            result.put("device", m.group(2));
            slots.put("mode", m.group(4) == null ? "" : "cool").put("temperature", m.group(4) == null ? "" : m.group(4))
                    .put("fanSpeed", "auto").put("direct", "").put("temperatureZone", "")
                    .put("location", new JSONObject().put("room", m.group(1)));
        } else if ((m = match("打开网址((?:www\\.)?([^.]+)\\..+)", text)) != null) {
            service = "website";
            operation = "OPEN";
            slots.put("url", m.group(1)).put("name", m.group(2));
        } else if ((m = match("(.*?)(今天|明天|后天)?的?天气.*", text)) != null) {
            service = "weather";
            key = m.group(1).isEmpty() ? "CURRENT_CITY" : m.group(1);
            slots.put("location", new JSONObject().put("city", key));
            String day = m.group(2) == null ? "今天" : m.group(2);
            slots.put("datetime", new JSONObject().put("date", "今天".equals(day) ? "CURRENT_DAY" : date(day))
                    .put("dateOrig", day));
        } else if ((m = match("(今天|明天|后天)?(\\d{1,2})点(?:(\\d{1,2})分)?(?:的闹钟|提醒我(.*))", text)) != null) {
            service = "schedule";
            operation = "CREATE";
            slots.put("name", m.group(4) == null ? "clock" : "reminder");
            slots.put("datetime", new JSONObject().put("date", date(m.group(1) == null ? "今天" : m.group(1)))
                    .put("time", String.format("%02d:%02d:00", Integer.parseInt(m.group(2)),
                            m.group(3) == null ? 0 : Integer.parseInt(m.group(3)))));
            if (m.group(4) != null) {
                slots.put("content", m.group(4));
            }
        } else if ((m = match("发短信给(.+?)(?:说(.+))?", text)) != null) {
            service = "message";
            operation = "SEND";
            slots.put(m.group(1).matches("\\d+") ? "code" : "name", m.group(1));
            if (m.group(2) != null) {
                slots.put("content", m.group(2));
            }
        } else if ((m = match("打电话给(.+)", text)) != null) {
            service = "telephone";
            operation = "CALL";
            slots.put(m.group(1).matches("\\d+") ? "code" : "name", m.group(1));
        } else if (match("(今天|明天)?(几号|星期几|是什么日子)", text) != null) {
            service = "datetime";
            result.put("answer", new JSONObject().put("text", today()));
        } else if ((m = match("(.+?)怎么做", text)) != null) {
            service = "cookbook";
            key = m.group(1);
            slots.put("dishName", key);
        } else if ((m = match("从?(.+?)到(.+?)的(?:火车|高铁|动车)票?", text)) != null) {
            service = "train";
            slots.put("startLoc", new JSONObject().put("cityAddr", m.group(1)))
                    .put("endLoc", new JSONObject().put("cityAddr", m.group(2)))
                    .put("startDate", new JSONObject().put("date", date("今天")));
        } else if ((m = match("([GDKTZgdktz]\\d+)次?(?:列车|火车|高铁)?", text)) != null) {
            service = "train";
            slots.put("code", m.group(1)).put("startDate", new JSONObject().put("date", date("今天")));
        } else if ((m = match("(.+?)(今天|明天)?(?:播|放)什么(?:节目)?", text)) != null) {
            service = "tv";
            slots.put("tvName", m.group(1)).put("date", date(m.group(2) == null ? "今天" : m.group(2)));
        } else if (match(".*电影.*", text) != null) {
            service = "video";
        } else if ((m = match(".*?(\\d{6}).*股.*", text)) != null) {
            service = "stock";
            slots.put("code", m.group(1));
        } else if (match(".*笑话.*", text) != null) {
            service = "chat";
        } else if ((m = match("(?:我想听|播放)(?:(.+?)的)?(.+)", text)) != null) {
            service = "music";
            operation = "PLAY";
            key = m.group(2);
            slots.put("song", key);
            if (m.group(1) != null) {
                slots.put("artist", m.group(1));
            }
        } else if ((m = match("(.+?)用(英语|英文|日语)怎么说", text)) != null) {
            service = "translation";
            operation = "TRANSLATION";
            slots.put("content", m.group(1)).put("target", m.group(2).startsWith("日") ? "ja" : "en");
        } else if ((m = match("打开(.+)", text)) != null) {
            service = "app";
            operation = "LAUNCH";
            slots.put("name", m.group(1));
        } else if ((m = match("(.+?)的短租房?", text)) != null) {
            service = "shortRent";
            slots.put("location", new JSONObject().put("city", m.group(1)));
        } else if ((m = match("送(.+?)什么礼物", text)) != null) {
            service = "gift";
            slots.put("name", m.group(1));
        } else if ((m = match("[买送](.+?)花", text)) != null) {
            service = "flower";
            slots.put("name", m.group(1));
        } else {
            return result.put("rc", 4);
        }
        result.put("rc", 0).put("service", service).put("operation", operation)
                .put("semantic", new JSONObject().put("slots", slots));
        JSONObject more = key == null ? null : known.get(service + ":" + key);
        if (more != null) {
            for (Iterator<String> names = more.keys(); names.hasNext(); ) {
                String name = names.next();
                result.put(name, more.get(name));
            }
        }
        return result;
    }

    /** The date of today, tomorrow or the day after, as yyyy-MM-dd. */
    private static String date(String day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, "明天".equals(day) ? 1 : "后天".equals(day) ? 2 : 0);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** "今天是Y年M月D日 <lunar month and day> 星期X", as iFlytek's datetime answer. */
    private static String today() {
        Date now = new Date();
        ChineseCalendar lunar = new ChineseCalendar(now);
        int month = lunar.get(ChineseCalendar.MONTH) + 1;
        int day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        String digits = "一二三四五六七八九十";
        String lunarDay = day == 10 ? "初十" : day == 20 ? "二十" : day == 30 ? "三十"
                : "初十廿三".charAt((day - 1) / 10) + digits.substring((day - 1) % 10, (day - 1) % 10 + 1);
        String lunarMonth = "正二三四五六七八九十冬腊".charAt(month - 1) + "月";
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat("'今天是'yyyy'年'M'月'd'日'").format(now) + " 农历" + lunarMonth + lunarDay
                + " 星期" + "日一二三四五六".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }
}
