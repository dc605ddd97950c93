/*
 * Answers the app's socket lines and proxied requests from in-memory state, all under the one
 * class lock of its synchronized static methods. Each line is parsed; a line that is not a JSON
 * object gets an Error event with status 1. The request is checked against the connection's user,
 * giving 11 when no user is set outside the open events and 20 for a removed account, then
 * dispatched by event name. Any non-zero status, including one from a runtime exception, goes back
 * with empty data. Orders advance only when OrdersStatus polls them: the assigned driver moves
 * over the fleet data, the ride is priced by the city tariff, and on release the user's first
 * active coupon is applied.
 */
package stubs.dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;

import stubs.StubServers;

/**
 * Stand-in for the taxi company's dispatch server: a TLS socket on dispatch.example:23232, one JSON object a line each
 * way, each request answered under its own event name with "status" (0 when it went well) and "data" (the HTTPS side
 * is DispatchApi). Users, SMS passwords, sessions, orders, ratings, coupons and cards are kept in memory, over the data
 * in stubs/dispatch.json. A connection belongs to the user that logged in on it or sent a session with Initialize.
 * A new order gets the nearest free driver of the fleet, who moves on at each status poll: to the pick-up, waits,
 * drives to the destination, releases the client. Error statuses (the app's ErrorMessages): 1 unknown event or bad
 * request, 2 wrong password, 3 too many wrong passwords, 4 no such order or no longer open, 5 coupon code not valid,
 * 6 app version no longer supported, 11 session not valid, 20 account removed.
 */
public final class Dispatch {
    public static final JsonObject DATA = read();
    // the app's order status bits
    private static final long NEW = 1, CANCELED = 2, IN_PROGRESS = 4, BOARDED = 128, RELEASED = 256, ENCOURAGE_1 = 512,
            BY_DRIVER = 4096;
    private static final List<String> OPEN = Arrays.asList("Initialize", "Register", "Login", "Ping", "ConfigStatus", "TaxiOnMap");
    private static final Random RANDOM = new SecureRandom();
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, User> SESSIONS = new HashMap<>();
    private static final List<Order> ORDERS = new ArrayList<>();
    private static int _ids = 1000;
    private static String _appHash;

    private Dispatch() {
    }

    private static final class User {
        final int id = ++_ids;
        final String phone;
        final long registrationTime = System.currentTimeMillis();
        String password, token;
        long passwordSentAt, lastLoginTime;
        int failures;
        boolean subscribed = true, removed;
        JsonObject card;
        final List<JsonObject> coupons = new ArrayList<>();

        User(String phone) {
            this.phone = phone;
        }
    }

    private static final class Order {
        final String id = String.valueOf(++_ids);
        final User user;
        final JsonObject q;
        final long created = System.currentTimeMillis(), arrival;
        long status = NEW, cancelTime, arrived, finished, target;
        JsonObject driver, cancelReason, pay;
        double distance, price, rebate, stillTime;
        int rating;
        String comments = "";

        Order(User user, JsonObject q) {
            this.user = user;
            this.q = q;
            arrival = (long) num(q, "arrivalTime");
            price = num(q, "approximatePrice");
            ORDERS.add(this);
        }

        boolean open() {
            return (status & (CANCELED | RELEASED)) == 0;
        }
    }

    private static final class Conn {
        User user;
        String session, lang = "en";
    }

    /** The push token last reported for the user with this phone, or null. */
    public static synchronized String token(String phone) {
        User u = USERS.get(phone);
        return u == null ? null : u.token;
    }

    /** Sets a value of the config the server gives (as its operator would). */
    public static synchronized void config(String name, String value) {
        DATA.getAsJsonObject("config").addProperty(name, value);
    }

    public static void start(SSLContext ssl) throws IOException {
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(23232, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException ignored) {
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "dispatch");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) {
        Conn conn = new Conn();
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    out.write(answer(line, conn) + "\n");
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static String answer(String line, Conn conn) {
        JsonObject q;
        try {
            q = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            return obj("event", "Error", "status", 1, "data", new JsonObject()).toString();
        }
        return answer(q, conn).toString();
    }

    /**
     * The socketProxy endpoint: the request as if sent on a connection of the session's user.
     */
    static synchronized JsonObject proxy(String session, JsonObject q) {
        Conn conn = new Conn();
        conn.user = SESSIONS.get(session);
        return answer(q, conn);
    }

    private static synchronized JsonObject answer(JsonObject q, Conn c) {
        String event = str(q, "event");
        JsonObject data = new JsonObject();
        int status;
        try {
            status = c.user == null && !OPEN.contains(event) ? 11 : c.user != null && c.user.removed ? 20 : handle(event, q, c, data);
        } catch (RuntimeException e) {
            status = 1;
        }
        return obj("event", event, "status", status, "data", status == 0 ? data : new JsonObject());
    }

    private static int handle(String event, JsonObject q, Conn c, JsonObject d) {
        User u = c.user;
        Order o;
        switch (event) {
            case "Initialize":
                return initialize(q, c, d);
            case "Register":
                return register(str(q, "username"), d);
            case "Login":
                return login(q, c, d);
            case "Logout":
                SESSIONS.remove(c.session);
                c.user = null;
                return 0;
            case "UpdateToken":
                u.token = str(q, "token");
                return 0;
            case "Ping":
                return 0;
            case "UserInfoGet":
                d.add("userInfo", userInfo(u));
                return 0;
            case "Subscribe":
                u.subscribed = q.get("subscribed").getAsBoolean();
                d.addProperty("subscribed", u.subscribed);
                return 0;
            case "Unregister":
                u.removed = true;
                USERS.remove(u.phone);
                return 0;
            case "ConfigStatus":
                d.addProperty("name", str(q, "name"));
                d.addProperty("status", "1".equals(str(DATA.getAsJsonObject("config"), str(q, "name"))));
                return 0;
            case "MostPopularAddressGet":
                return mostPopular(u, q.get("isAddressFrom").getAsBoolean(), d);
            case "OrderCreate":
                if (!q.get("addressFrom").isJsonObject()) {
                    return 1;
                }
                o = new Order(u, q);
                d.addProperty("orderId", o.id);
                d.addProperty("orderStatus", o.status);
                return 0;
            case "OrdersStatus":
                JsonArray orders = new JsonArray();
                for (JsonElement e : q.getAsJsonArray("orders")) {
                    o = order(u, str(e.getAsJsonObject(), "id"));
                    if (o == null) {
                        return 4;
                    }
                    advance(o);
                    orders.add(status(o, e.getAsJsonObject().get("needData").getAsBoolean(), c.lang));
                }
                d.add("orders", orders);
                return 0;
            case "OrderCancel":
                o = order(u, str(q, "orderId"));
                JsonObject reason = find("cancelReasons", "id", str(q, "cancelReasonId"));
                if (o == null || !o.open() || reason == null) {
                    return 4;
                }
                cancel(o, reason, CANCELED);
                d.addProperty("orderId", o.id);
                return 0;
            case "OrderRepeat":
                o = order(u, str(q, "orderId"));
                if (o == null) {
                    return 4;
                }
                JsonObject repeat = o.q.deepCopy();
                repeat.addProperty("arrivalTime", -1);
                o = new Order(u, repeat);
                d.addProperty("orderId", o.id);
                d.addProperty("orderStatus", o.status);
                return 0;
            case "OrderResume":
                d.add("order", new JsonObject());
                d.add("orderPrior", new JsonObject());
                for (Order open : ORDERS) {
                    if (open.user == u && open.open()) {
                        d.add(isPrior(open) ? "orderPrior" : "order", resume(open));
                    }
                }
                return 0;
            case "OrdersHistory":
                return history(u, (int) num(q, "type"), d);
            case "RatingDriver":
                o = order(u, str(q, "orderId"));
                if (o == null || (o.status & RELEASED) == 0) {
                    return 4;
                }
                o.rating = (int) num(q, "rating");
                o.comments = str(q, "comments");
                return 0;
            case "TaxiOnMap":
                JsonArray taxis = new JsonArray();
                double[] at = {num(q, "lat"), num(q, "lng")};
                for (JsonElement e : DATA.getAsJsonArray("drivers")) {
                    JsonObject driver = e.getAsJsonObject();
                    double km = km(point(driver), at);
                    if (km <= 20) {
                        taxis.add(obj("id", driver.get("id"), "lat", driver.get("lat"), "lng", driver.get("lng"),
                                "free", driver.get("free"), "break", driver.get("break"), "distance", round(km),
                                "carType", obj("appId", driver.get("carTypeId"))));
                    }
                }
                d.add("taxiOnMap", taxis);
                return 0;
            case "CouponsGet":
                d.add("coupons", coupons(u));
                return 0;
            case "CouponAdd":
                JsonObject code = find("coupons", "code", str(q, "code").trim().toUpperCase());
                if (code == null || u.coupons.stream().anyMatch(coupon -> str(coupon, "code").equals(str(code, "code")))) {
                    return 5;
                }
                u.coupons.add(obj("id", ++_ids, "code", code.get("code"), "priceLimit", code.get("priceLimit"),
                        "expireAt", System.currentTimeMillis() + (long) num(code, "days") * 86400000L,
                        "availableCount", code.get("availableCount"), "usedCount", 0));
                d.add("coupons", coupons(u));
                return 0;
            case "CouponRemove":
                return u.coupons.removeIf(coupon -> num(coupon, "id") == num(q, "id")) ? 0 : 5;
            case "CardCreate":
                u.card = obj("id", ++_ids, "title", q.get("title"), "type", q.get("type"), "lastDigits", q.get("lastDigits"),
                        "expireMonth", q.get("expireMonth"), "expireYear", q.get("expireYear"));
                d.add("card", u.card);
                return 0;
            case "CardDelete":
                if (u.card == null || num(u.card, "id") != num(q, "id")) {
                    return 1;
                }
                u.card = null;
                return 0;
            default:
                return 1;
        }
    }

    /**
     * The data (cities, car types with prices, cancel reasons, attributes, config) goes only to a client whose copy is
     * older than the server's.
     */
    private static int initialize(JsonObject q, Conn c, JsonObject d) {
        c.lang = str(q, "lang");
        if (num(q, "version") < num(DATA, "minVersion")) {
            return 6;
        }
        if (q.has("session")) {
            User u = SESSIONS.get(str(q, "session"));
            if (u == null || u.removed) {
                return u == null ? 11 : 20;
            }
            c.user = u;
            c.session = str(q, "session");
            if (q.has("token")) {
                u.token = str(q, "token");
            }
        }
        boolean needData = num(q, "lastChangedDataTime") < num(DATA, "dataTime");
        d.addProperty("needData", needData);
        if (needData) {
            JsonArray cities = new JsonArray();
            for (JsonElement e : DATA.getAsJsonArray("cities")) {
                JsonObject city = e.getAsJsonObject().deepCopy();
                JsonObject tariffs = (JsonObject) city.remove("tariffs");
                JsonArray types = new JsonArray();
                for (JsonElement t : DATA.getAsJsonArray("carTypes")) {
                    JsonArray p = tariffs.getAsJsonArray(str(t.getAsJsonObject(), "appId"));
                    if (p != null) {
                        JsonObject type = t.getAsJsonObject().deepCopy();
                        type.addProperty("active", true);
                        type.add("prices", obj("boardingPrice", p.get(0), "price", p.get(1), "groupPrice", p.get(2), "minTripPrice", p.get(3)));
                        types.add(type);
                    }
                }
                city.add("carTypes", types);
                cities.add(city);
            }
            JsonArray config = new JsonArray();
            for (Map.Entry<String, JsonElement> e : DATA.getAsJsonObject("config").entrySet()) {
                config.add(obj("name", e.getKey(), "value", e.getValue()));
            }
            d.add("city", cities);
            d.add("cancelReason", DATA.get("cancelReasons"));
            d.add("attributes", DATA.get("attributes"));
            d.add("config", config);
            d.add("lastChangedDataTime", DATA.get("dataTime"));
        }
        if (c.user != null) {
            d.add("userInfo", userInfo(c.user));
        }
        return 0;
    }

    /**
     * Sends a new password by SMS, but not twice within a minute: then only the minutes to wait are answered.
     */
    private static int register(String phone, JsonObject d) {
        if (!phone.matches("\\+\\d{8,15}")) {
            return 1;
        }
        User u = USERS.computeIfAbsent(phone, User::new);
        long wait = u.passwordSentAt + 60000 - System.currentTimeMillis();
        if (wait > 0) {
            d.addProperty("nextAttempt", (int) Math.ceil(wait / 60000.0));
            return 0;
        }
        u.password = String.valueOf(1000 + RANDOM.nextInt(9000));
        u.passwordSentAt = System.currentTimeMillis();
        u.failures = 0;
        SmsOutbox.send(phone, "<#> Your taxi code: " + u.password + "\n" + appHash());
        return 0;
    }

    /**
     * The app sends the MD5 of the password, which is good for one login and for no more than three wrong tries.
     */
    private static int login(JsonObject q, Conn c, JsonObject d) {
        User u = USERS.get(str(q, "username"));
        if (u == null || u.password == null || !md5(u.password).equals(str(q, "password"))) {
            if (u != null && u.password != null && ++u.failures >= 3) {
                u.password = null;
                return 3;
            }
            return 2;
        }
        u.password = null;
        u.lastLoginTime = System.currentTimeMillis();
        c.user = u;
        c.session = new BigInteger(128, RANDOM).toString(16);
        SESSIONS.put(c.session, u);
        d.add("session", obj("session", c.session));
        d.add("userInfo", userInfo(u));
        return 0;
    }

    private static JsonObject userInfo(User u) {
        int orders = 0;
        for (Order o : ORDERS) {
            orders += o.user == u && (o.status & RELEASED) != 0 ? 1 : 0;
        }
        return obj("id", u.id, "name", "", "surname", "", "email", "", "registrationTime", u.registrationTime,
                "lastLoginTime", u.lastLoginTime, "ordersCount", orders, "credits", 0, "subscribed", u.subscribed,
                "isSubscribed", u.subscribed, "card", u.card);
    }

    private static int mostPopular(User u, boolean from, JsonObject d) {
        Map<String, List<JsonObject>> byAddress = new LinkedHashMap<>();
        for (Order o : ORDERS) {
            JsonElement a = o.q.get(from ? "addressFrom" : "addressTo");
            if (o.user == u && a != null && a.isJsonObject()) {
                JsonObject address = a.getAsJsonObject();
                String key = str(address, "province") + "|" + str(address, "street") + "|" + str(address, "house");
                byAddress.computeIfAbsent(key, k -> new ArrayList<>()).add(address);
            }
        }
        JsonArray list = new JsonArray();
        byAddress.values().stream().sorted(Comparator.comparingInt(l -> -l.size())).limit(5).forEach(l -> {
            JsonObject a = l.get(0);
            list.add(obj("province", a.get("province"), "street", a.get("street"), "house", a.get("house"),
                    "apartment", a.get("apartment"), "lat", a.get("lat"), "lng", a.get("lng"), "cityId", a.get("cityId")));
        });
        d.addProperty("isAddressFrom", from);
        d.add("mostPopularAddress", list);
        return 0;
    }

    /**
     * History type (the app's HISTORY_MODE): 0 open orders, 1 finished (completed or canceled) ones, 2 both; newest first.
     */
    private static int history(User u, int type, JsonObject d) {
        JsonArray list = new JsonArray();
        for (int i = ORDERS.size() - 1; i >= 0; i--) {
            Order o = ORDERS.get(i);
            if (o.user == u && (o.open() ? type != 1 : type != 0)) {
                list.add(obj("id", o.id, "addressFrom", address(o.q.get("addressFrom")), "addressTo", address(o.q.get("addressTo")),
                        "driver", o.driver == null ? null : driver(o, true),
                        "date", o.open() ? Math.max(o.created, o.arrival) : (o.status & RELEASED) != 0 ? o.finished : o.cancelTime,
                        "rating", o.rating, "comments", o.comments, "price", o.price, "rebate", o.rebate, "pay", o.pay));
            }
        }
        d.add("ordersHistory", list);
        return 0;
    }

    private static JsonArray coupons(User u) {
        JsonArray list = new JsonArray();
        for (JsonObject coupon : u.coupons) {
            coupon.addProperty("active", active(coupon));
            list.add(coupon.deepCopy());
        }
        return list;
    }

    private static boolean active(JsonObject coupon) {
        return num(coupon, "usedCount") < num(coupon, "availableCount") && num(coupon, "expireAt") > System.currentTimeMillis();
    }

    private static Order order(User u, String id) {
        for (Order o : ORDERS) {
            if (o.user == u && o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static boolean isPrior(Order o) {
        return o.arrival > System.currentTimeMillis() + (long) num(DATA.getAsJsonObject("config"), "order_prior_take_time");
    }

    /**
     * One step of the order at each status poll: a driver is assigned (or, none free for the auto-cancel time, the
     * order is canceled), drives to the pick-up, waits, the client boards, the ride goes on to the destination.
     */
    private static void advance(Order o) {
        long now = System.currentTimeMillis();
        if (!o.open() || isPrior(o)) {
            return;
        }
        double[] pickUp = point(o.q.getAsJsonObject("addressFrom"));
        if (o.driver == null) {
            o.driver = nearestFree(o, pickUp);
            if (o.driver != null) {
                o.driver.addProperty("free", false);
                o.status = IN_PROGRESS;
                o.target = now + minutes(o) * 60000L;
            } else if (now - Math.max(o.created, o.arrival) > num(DATA.getAsJsonObject("config"), "order_auto_cancel_time") * 60000) {
                cancel(o, DATA.getAsJsonObject("noFreeTaxi"), CANCELED | BY_DRIVER);
            }
        } else if (o.status == IN_PROGRESS) {
            drive(o.driver, pickUp);
            if (km(point(o.driver), pickUp) < 0.001) {
                o.status = IN_PROGRESS | ENCOURAGE_1;
                o.arrived = now;
            }
        } else if (o.status != BOARDED) {
            o.status = BOARDED;
            o.stillTime = (now - o.arrived) / 60000;
        } else {
            JsonElement to = o.q.get("addressTo");
            double[] destination = to != null && to.isJsonObject() ? point(to.getAsJsonObject()) : point(o.driver);
            o.distance += drive(o.driver, destination);
            int city = (int) num(o.q.getAsJsonObject("addressFrom"), "cityId");
            o.price = price(city, (int) num(o.driver, "carTypeId"), o.distance, num(o.q, "passengersCount") >= num(DATA, "groupFrom"));
            if (km(point(o.driver), destination) < 0.001) {
                o.status = RELEASED;
                o.finished = now;
                o.driver.addProperty("free", true);
                for (JsonObject coupon : o.user.coupons) {
                    if (active(coupon)) {
                        o.rebate = Math.min(num(coupon, "priceLimit"), o.price);
                        coupon.addProperty("usedCount", (int) num(coupon, "usedCount") + 1);
                        break;
                    }
                }
                o.pay = obj("cash", round(o.price - o.rebate), "company", 0, "credits", 0, "coupon", o.rebate, "card", 0);
            }
        }
    }

    private static JsonObject nearestFree(Order o, double[] at) {
        int mask = (int) num(o.q, "carTypesIds"), city = (int) num(o.q.getAsJsonObject("addressFrom"), "cityId");
        JsonObject best = null;
        for (JsonElement e : DATA.getAsJsonArray("drivers")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("free").getAsBoolean() && !d.get("break").getAsBoolean() && (city == 0 || num(d, "city") == city)
                    && (mask == 0 || (mask & (int) num(d, "carTypeId")) != 0)
                    && (best == null || km(point(d), at) < km(point(best), at))) {
                best = d;
            }
        }
        return best;
    }

    /**
     * Moves the driver towards the point by half the way, at least 400 m; gives the kilometres driven.
     */
    private static double drive(JsonObject driver, double[] to) {
        double[] from = point(driver);
        double way = km(from, to), part = way <= 0.4 ? 1 : Math.max(0.4, way / 2) / way;
        driver.addProperty("lat", from[0] + (to[0] - from[0]) * part);
        driver.addProperty("lng", from[1] + (to[1] - from[1]) * part);
        return way * part;
    }

    private static void cancel(Order o, JsonObject reason, long status) {
        o.status = status;
        o.cancelReason = reason;
        o.cancelTime = System.currentTimeMillis();
        o.price = 0;
        if (o.driver != null) {
            o.driver.addProperty("free", true);
        }
    }

    private static int minutes(Order o) {
        return o.status == IN_PROGRESS ? (int) Math.ceil(km(point(o.driver), point(o.q.getAsJsonObject("addressFrom")))
                / num(DATA, "speedKmh") * 60) : 0;
    }

    private static JsonObject status(Order o, boolean needData, String lang) {
        JsonObject s = obj("id", o.id, "orderStatus", o.status, "cancelTime", o.cancelTime, "price", o.price,
                "distance", Math.round(o.distance * 1000), "stillTime", o.stillTime);
        if (o.cancelReason != null) {
            s.add("cancelReasonType", o.cancelReason.get("type"));
            JsonElement title = o.cancelReason.get("title" + lang.toUpperCase());
            s.add("cancelReason", title != null ? title : o.cancelReason.get("titleEN"));
        }
        if (o.driver != null && o.open()) {
            s.add("carType", carType(o));
            s.add("driver", driver(o, needData));
        }
        return s;
    }

    private static JsonObject resume(Order o) {
        return obj("id", o.id, "addressFrom", address(o.q.get("addressFrom")), "addressTo", address(o.q.get("addressTo")),
                "passengersCount", o.q.get("passengersCount"), "arrivalTime", o.arrival, "carTypesIds", o.q.get("carTypesIds"),
                "attributesIds", o.q.get("attributesIds"), "comments", o.q.get("comments"), "status", o.status,
                "carType", o.driver == null ? null : carType(o), "driver", o.driver == null ? null : driver(o, true),
                "timeToArrive", minutes(o), "targetArriveTime", o.target);
    }

    private static JsonObject carType(Order o) {
        JsonObject type = find("carTypes", "appId", str(o.driver, "carTypeId"));
        return obj("appId", type.get("appId"), "nonTaxi", type.get("nonTaxi"));
    }

    private static JsonObject driver(Order o, boolean full) {
        JsonObject d = obj("timeToArrive", minutes(o), "lat", o.driver.get("lat"), "lng", o.driver.get("lng"), "online", true);
        if (full) {
            for (String key : new String[]{"id", "deviceId", "name", "phone", "carNumber", "carModel", "carColor", "carTypeId"}) {
                d.add(key, o.driver.get(key));
            }
            d.add("carType", obj("id", o.driver.get("carTypeId")));
            d.addProperty("targetArriveTime", o.target);
        }
        return d;
    }

    /**
     * An address as the app sends it (flat, with cityId) in the form the app reads back (with a city object).
     */
    private static JsonObject address(JsonElement a) {
        if (a == null || !a.isJsonObject()) {
            return null;
        }
        JsonObject in = a.getAsJsonObject(), city = find("cities", "id", str(in, "cityId"));
        return obj("city", obj("id", in.get("cityId"), "title", city == null ? "" : city.get("title")), "province", in.get("province"),
                "street", in.get("street"), "house", in.get("house"), "apartment", in.get("apartment"), "lat", in.get("lat"), "lng", in.get("lng"));
    }

    /**
     * The price by the city's tariff for the car type: boarding plus the kilometres, at least the minimum trip.
     */
    static double price(int city, int carType, double km, boolean group) {
        JsonArray t = find("cities", "id", String.valueOf(city)).getAsJsonObject("tariffs").getAsJsonArray(String.valueOf(carType));
        return round(Math.max(t.get(3).getAsDouble(), t.get(0).getAsDouble() + km * t.get(group ? 2 : 1).getAsDouble()));
    }

    /**
     * A point's coordinates; an address without them stands at its city's centre.
     */
    static double[] point(JsonObject o) {
        if (Math.abs(num(o, "lat")) > 90) {
            o = find("cities", "id", str(o, "cityId"));
        }
        return new double[]{num(o, "lat"), num(o, "lng")};
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static JsonObject find(String list, String key, String value) {
        for (JsonElement e : DATA.getAsJsonArray(list)) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SMS Retriever's 11-character hash of the app's package and signing certificate, which ends the SMS.
     */
    private static String appHash() {
        if (_appHash == null) {
            try {
                String cert = String.format("%x", new BigInteger(1, StubServers.keyStore().getCertificate("dispatch").getEncoded()));
                byte[] sha = MessageDigest.getInstance("SHA-256").digest((str(DATA, "package") + " " + cert).getBytes(StandardCharsets.UTF_8));
                _appHash = Base64.getEncoder().encodeToString(Arrays.copyOf(sha, 9)).substring(0, 11);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return _appHash;
    }

    private static JsonObject read() {
        try {
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/dispatch.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement d : data.getAsJsonArray("drivers")) {
                d.getAsJsonObject().addProperty("free", true);
            }
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
