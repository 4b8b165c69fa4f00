package com.renralia.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account server (account.companion.example, which stubs/hosts maps to
 * 127.0.0.3): /poi/search on port 80 takes a JSON body {name, defaultCity} and answers
 * {"status":"success","locations":[{name, address}]} with the places a test added whose name holds
 * the keyword, within defaultCity when one is given. It keeps each search's body.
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

    public final List<JSONObject> searches = new CopyOnWriteArrayList<>();
    private final List<Place> places = new CopyOnWriteArrayList<>();

    public AccountServer() throws IOException {
        super("127.0.0.3");
        server.createContext("/poi/search", exchange -> {
            JSONObject search = JSONObject.parseObject(body(exchange));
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
            JSONObject result = new JSONObject();
            result.put("status", "success");
            result.put("locations", locations);
            answer(exchange, result.toJSONString());
        });
        server.start();
    }

    public void addPlace(String name, String address, String city) {
        places.add(new Place(name, address, city));
    }
}
