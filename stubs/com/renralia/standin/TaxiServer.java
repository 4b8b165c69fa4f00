package com.renralia.standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the taxi server (m.service.example, which the hosts file maps to 127.0.0.9, port 80).
 * It serves DidiTaxiClient's calls under /taxi/didi/ and keeps the orders and drivers in memory:
 * order_id makes an order, submit hands it to the taxi company (a third id), query_order answers
 * errno 2 with the driver's position once a driver is assigned, taxi_pos tells where the driver
 * is and whether it arrived, post_order sets the order's state, nearby lists the free drivers
 * within 3 km, and order_detail describes an order. A test assigns, moves or delivers a driver,
 * and can have the server refuse order ids. send_code issues a 4-digit SMS code per phone and
 * submit_code checks it. The one-box API under /route/one-box/public.taxi/api/extra/didi/ keeps
 * one order per user: order_create and order_cancel take {"user_id"}, order_check?userId= tells
 * the drivers told of it (step 0) or the driver a test assigned (step 4); answers are
 * ByteEncoder-wrapped {status, step, errmsg, ...}.
 */
public class TaxiServer {
    public static final class Order {
        public final String id;
        public String thirdId;
        public final String phone;
        public final double lat;
        public final double lng;
        public final String startPoi;
        public final String endPoi;
        public int state;
        double[] driver;
        boolean arrived;

        Order(String id, Map<String, String> query) {
            this.id = id;
            phone = query.get("phone");
            lat = Double.parseDouble(query.get("lat"));
            lng = Double.parseDouble(query.get("lng"));
            startPoi = query.get("start");
            endPoi = query.get("end");
        }
    }

    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** The SMS code issued per phone. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The one-box order per user id: null while waiting, else the driver {name, card, phone}. */
    public final Map<String, String[]> oneBoxOrders = new ConcurrentHashMap<>();
    private final java.util.Random random = new java.util.Random();
    private final List<double[]> freeDrivers = new CopyOnWriteArrayList<>();
    private volatile int refusals;
    private final HttpServer server;

    public TaxiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.9", 80), 0);
        server.createContext("/taxi/didi/", exchange -> {
            String call = exchange.getRequestURI().getPath().substring("/taxi/didi/".length());
            byte[] answer;
            try {
                answer = answer(call, JsonServer.parse(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/route/one-box/public.taxi/api/extra/didi/", exchange -> {
            String call = exchange.getRequestURI().getPath().substring("/route/one-box/public.taxi/api/extra/didi/".length());
            byte[] answer;
            try {
                String user = "order_check".equals(call) ? JsonServer.parse(exchange.getRequestURI().getRawQuery()).get("userId")
                        : new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getString("user_id");
                answer = com.renralia.watch.common.ByteEncoder.encode(oneBox(call, user).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** The waiting one-box order of this user is taken by this driver. */
    public void assignOneBoxDriver(String userId, String name, String card, String phone) {
        oneBoxOrders.put(userId, new String[] {name, card, phone});
    }

    private synchronized JSONObject oneBox(String call, String user) throws JSONException {
        JSONObject json = new JSONObject().put("status", "success").put("step", 0).put("errmsg", "");
        switch (call) {
            case "order_create":
                oneBoxOrders.put(user, new String[0]);
                return json;
            case "order_cancel":
                return oneBoxOrders.remove(user) == null ? json.put("status", "fail").put("errmsg", "no order") : json;
            case "order_check":
                String[] driver = oneBoxOrders.get(user);
                if (driver == null) {
                    return json.put("status", "fail").put("step", 9).put("errmsg", "no order");
                }
                if (driver.length == 0) {
                    return json.put("driver_num", freeDrivers.size());
                }
                return json.put("step", 4).put("name", driver[0]).put("card", driver[1]).put("phone", driver[2]);
            default:
                return json.put("status", "fail").put("step", 9).put("errmsg", "unknown call " + call);
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The next n order id requests are refused. */
    public void refuseOrderIds(int n) {
        refusals = n;
    }

    /** A free driver at this point, for nearby. */
    public void addDriver(double lat, double lng) {
        freeDrivers.add(new double[] {lat, lng});
    }

    /** A driver at this point takes the order. */
    public void assignDriver(String orderId, double lat, double lng) {
        orders.get(orderId).driver = new double[] {lat, lng};
    }

    public void moveDriver(String orderId, double lat, double lng) {
        assignDriver(orderId, lat, lng);
    }

    /** The order's driver has arrived at the passenger. */
    public void deliver(String orderId) {
        orders.get(orderId).arrived = true;
    }

    private synchronized JSONObject answer(String call, Map<String, String> query) throws JSONException {
        JSONObject json = new JSONObject().put("errno", 0).put("errmsg", "");
        Order order = query.containsKey("order_id") ? orders.get(query.get("order_id")) : byThirdId(query.get("third_id"));
        switch (call) {
            case "send_code":
                codes.put(query.get("phone"), String.format("%04d", random.nextInt(10000)));
                return json;
            case "submit_code":
                String code = codes.get(query.get("phone"));
                return code != null && code.equals(query.get("code")) ? json : error(1, "wrong code");
            case "order_id":
                if (refusals > 0) {
                    refusals--;
                    return error(1, "busy");
                }
                String id = "o" + (orders.size() + 1);
                orders.put(id, new Order(id, query));
                return json.put("order_id", id);
            case "submit":
                if (order == null) {
                    return error(1, "no such order");
                }
                order.thirdId = "d" + order.id.substring(1);
                order.state = 1;
                return json.put("third_id", order.thirdId);
            case "query_order":
                if (order == null) {
                    return error(1, "no such order");
                }
                if (order.driver == null) {
                    return json.put("errmsg", "waiting");
                }
                return json.put("errno", 2).put("errmsg", "driver found").put("third_id", order.thirdId)
                        .put("lat", String.valueOf(order.driver[0])).put("lng", String.valueOf(order.driver[1]));
            case "taxi_pos":
                if (order == null || order.driver == null) {
                    return error(1, "no driver");
                }
                return json.put("info", new JSONObject().put("lat", String.valueOf(order.driver[0]))
                        .put("lng", String.valueOf(order.driver[1])).put("is_arrived", order.arrived ? 1 : 0));
            case "post_order":
                if (order == null || !java.util.Objects.equals(order.thirdId, query.get("third_id"))) {
                    return error(1, "no such order");
                }
                order.state = Integer.parseInt(query.get("state"));
                return json;
            case "nearby":
                JSONArray drivers = new JSONArray();
                float[] metres = new float[1];
                for (double[] driver : freeDrivers) {
                    android.location.Location.distanceBetween(Double.parseDouble(query.get("lat")),
                            Double.parseDouble(query.get("lng")), driver[0], driver[1], metres);
                    if (metres[0] <= 3000) {
                        drivers.put(new JSONObject().put("lat", driver[0]).put("lng", driver[1]));
                    }
                }
                return json.put("info", new JSONObject().put("count", drivers.length()).put("drivers", drivers));
            case "order_detail":
                order = orders.containsKey(query.get("id")) ? orders.get(query.get("id")) : byThirdId(query.get("id"));
                if (order == null) {
                    return error(1, "no such order");
                }
                return json.put("info", new JSONObject().put("order_id", order.id).put("third_id", order.thirdId)
                        .put("phone", order.phone).put("start", order.startPoi).put("end", order.endPoi)
                        .put("state", order.state).put("has_driver", order.driver != null));
            default:
                return error(404, "unknown call " + call);
        }
    }

    private Order byThirdId(String thirdId) {
        for (Order order : orders.values()) {
            if (thirdId != null && thirdId.equals(order.thirdId)) {
                return order;
            }
        }
        return null;
    }

    private static JSONObject error(int errno, String errmsg) throws JSONException {
        return new JSONObject().put("errno", errno).put("errmsg", errmsg);
    }

    public void stop() {
        server.stop(0);
    }
}
