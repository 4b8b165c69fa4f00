/*
 * Serves canned forecasts over HTTP from areas that a test adds through addArea, which the three
 * handlers registered in the constructor read on each request; copy-on-write lists let the test
 * add areas and read requests while handler threads run. The name and coordinate answers share one
 * wrapper, content, which sets status and msg to success and nests the array under
 * content.data[0].params. Their forecasts come from forecast, which builds two entries dated at
 * noon today and noon tomorrow in local time.
 */
package com.renralia.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the weather servers (fitwear.speech.companion.example, weatherabord.companion.example
 * and weather.cn.companion.example, which stubs/hosts maps to 127.0.0.21), port 80, answering from
 * the areas a test put in, each with today's and tomorrow's forecast:
 * <ul>
 * <li>/api.json?taskCode=public.weather: by name (lattype 1: the areas whose city or district is
 * the name; stcode 2 and the areas when several match) or by area id (lattype 2), as pageData;
 * <li>/weather/api/outWeather.json?la=&amp;lo=: the nearest area's forecast, as pagedata;
 * <li>/WeatherAPI/weather/getCityId?name=: the id of the area of that city.
 * </ul>
 * It keeps each request's path and arguments.
 */
public class WeatherServer extends JsonServer {
    private static final class Area {
        final String id;
        final String city;
        final String district;
        final double lat;
        final double lng;
        final String weather;
        final int max;
        final int min;

        Area(String id, String city, String district, double lat, double lng, String weather, int max, int min) {
            this.id = id;
            this.city = city;
            this.district = district;
            this.lat = lat;
            this.lng = lng;
            this.weather = weather;
            this.max = max;
            this.min = min;
        }
    }

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Area> areas = new CopyOnWriteArrayList<>();

    public WeatherServer() throws IOException {
        super("127.0.0.21");
        server.createContext("/api.json", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            requests.add("/api.json " + query);
            String name = query.get("name");
            List<Area> found = new ArrayList<>();
            for (Area area : areas) {
                if ("2".equals(query.get("lattype")) ? area.id.equals(name) : area.city.equals(name) || area.district.equals(name)) {
                    found.add(area);
                }
            }
            JSONObject result = new JSONObject();
            JSONArray pageData = new JSONArray();
            if (found.size() > 1) {
                result.put("stcode", "2");
                for (Area area : found) {
                    JSONObject choice = new JSONObject();
                    choice.put("area_id", area.id);
                    choice.put("name_cn", area.city);
                    choice.put("district_cn", area.district);
                    pageData.add(choice);
                }
            } else if (found.size() == 1) {
                pageData = forecast(found.get(0), false);
            }
            answer(exchange, content(result, "pageData", pageData).toJSONString());
        });
        server.createContext("/weather/api/outWeather.json", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            requests.add("/weather/api/outWeather.json " + query);
            double lat = Double.parseDouble(query.get("la"));
            double lng = Double.parseDouble(query.get("lo"));
            Area nearest = null;
            for (Area area : areas) {
                if (nearest == null || Math.hypot(area.lat - lat, area.lng - lng) < Math.hypot(nearest.lat - lat, nearest.lng - lng)) {
                    nearest = area;
                }
            }
            JSONArray pagedata = nearest == null ? new JSONArray() : forecast(nearest, true);
            answer(exchange, content(new JSONObject(), "pagedata", pagedata).toJSONString());
        });
        server.createContext("/WeatherAPI/weather/getCityId", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            requests.add("/WeatherAPI/weather/getCityId " + query);
            JSONObject result = new JSONObject();
            result.put("msg", "fail");
            for (Area area : areas) {
                if (area.city.equals(query.get("name"))) {
                    result.put("msg", "success");
                    result.put("cityId", area.id);
                }
            }
            answer(exchange, result.toJSONString());
        });
        server.start();
    }

    public void addArea(String id, String city, String district, double lat, double lng, String weather, int max, int min) {
        areas.add(new Area(id, city, district, lat, lng, weather, max, min));
    }

    private static JSONObject content(JSONObject result, String name, JSONArray pages) {
        JSONObject params = new JSONObject();
        params.put(name, pages);
        JSONObject data = new JSONObject();
        data.put("params", params);
        JSONObject content = new JSONObject();
        content.put("data", new JSONArray().fluentAdd(data));
        result.put("status", "success");
        result.put("msg", "success");
        result.put("content", content);
        return result;
    }

    /** Today's and tomorrow's forecast, each dated at its noon (in milliseconds, or their text). */
    private static JSONArray forecast(Area area, boolean dateAsText) {
        JSONArray days = new JSONArray();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < 2; i++) {
            JSONObject page = new JSONObject();
            page.put("city", area.city);
            page.put("week", "星期" + "日一二三四五六".charAt(day.get(Calendar.DAY_OF_WEEK) - 1));
            page.put("date", dateAsText ? (Object) String.valueOf(day.getTimeInMillis()) : day.getTimeInMillis());
            page.put("weather", area.weather);
            page.put("weatherimg", "0");
            page.put("currenttemp", String.valueOf((area.max + area.min) / 2));
            page.put("maxtemp", String.valueOf(area.max));
            page.put("mintemp", String.valueOf(area.min));
            page.put("tips", "");
            days.add(page);
            day.add(Calendar.DATE, 1);
        }
        return days;
    }
}
