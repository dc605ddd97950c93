// Stand-in for two Google web services the app calls: the Directions API
// (maps.googleapis.com/maps/api/directions/json, for DistanceTask) and reCAPTCHA's check
// (www.google.com/recaptcha/api/siteverify, for ReCaptchaController). A route is the straight line
// between the two addresses, found on the street list of stubs/dispatch.json that the dispatch
// stand-in serves, driven at its speedKmh; siteverify accepts the tokens ShadowSafetyNetClient gives.
package stubs.gms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubServers;
import stubs.dispatch.DispatchApi;

import static stubs.dispatch.Dispatch.DATA;
import static stubs.dispatch.DispatchApi.plain;

public final class GoogleApis {

    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*");
    private static final Pattern HOUSE = Pattern.compile("\\d+");

    private GoogleApis() {
    }

    public static void start() throws IOException {
        StubServers.route("maps.googleapis.com", "/maps/api/directions/json", GoogleApis::directions);
        StubServers.route("www.google.com", "/recaptcha/api/siteverify", GoogleApis::siteVerify);
    }

    private static void directions(HttpExchange exchange) throws IOException {
        // The key parameter is never read, so a request without one still gets a route, where
        // Google's Directions API answers REQUEST_DENIED.
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        if (!q.containsKey("origin") || !q.containsKey("destination")) {
            StubServers.reply(exchange, 200, "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}");
            return;
        }
        double[] from = locate(q.get("origin")), to = locate(q.get("destination"));
        if (from == null || to == null) {
            StubServers.reply(exchange, 200, "{\"status\":\"NOT_FOUND\",\"routes\":[]}");
            return;
        }
        double dLat = Math.toRadians(to[0] - from[0]), dLng = Math.toRadians(to[1] - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine distance on a sphere of 12742000 m diameter gives the straight line between
        // the points, while Google's routes follow roads; for example, points 0.01° of latitude
        // apart give about 1112 m.
        long metres = Math.round(12742000 * Math.asin(Math.sqrt(h)));
        long seconds = Math.round(metres / (DATA.get("speedKmh").getAsDouble() / 3.6));
        JsonObject step = new JsonObject();
        step.add("distance", value(String.format(Locale.US, "%.1f km", metres / 1000.0), metres));
        // The text always says "mins" and shows at least 1, so 30 s reads "1 mins", where Google
        // writes "1 min".
        step.add("duration", value(Math.max(1, Math.round(seconds / 60.0)) + " mins", seconds));
        step.add("start_location", location(from));
        step.add("end_location", location(to));
        JsonObject polyline = new JsonObject();
        // Only the two end points are encoded, so the drawn line is straight, unlike Google's
        // polyline, which traces the road.
        polyline.addProperty("points", encode(new double[][]{from, to}));
        JsonObject leg = step.deepCopy();
        step.addProperty("travel_mode", "DRIVING");
        step.add("polyline", polyline);
        leg.addProperty("start_address", q.get("origin"));
        leg.addProperty("end_address", q.get("destination"));
        leg.add("steps", new JsonArray());
        leg.getAsJsonArray("steps").add(step);
        JsonObject route = new JsonObject();
        route.addProperty("summary", "");
        route.add("overview_polyline", polyline);
        route.add("legs", new JsonArray());
        route.getAsJsonArray("legs").add(leg);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.add("routes", new JsonArray());
        answer.getAsJsonArray("routes").add(route);
        StubServers.reply(exchange, 200, answer.toString());
    }

    private static JsonObject value(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject location(double[] at) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", at[0]);
        o.addProperty("lng", at[1]);
        return o;
    }

    /**
     * The token names the package it was made for; an empty or foreign token fails, as Google's does.
     */
    private static void siteVerify(HttpExchange exchange) throws IOException {
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        q.putAll(form(StubServers.body(exchange)));
        String error = null, packageName = null;
        // Any non-empty secret passes, whereas Google answers invalid-input-secret for a secret it
        // does not know.
        if (q.get("secret") == null || q.get("secret").isEmpty()) {
            error = "missing-input-secret";
        } else if (q.get("response") == null || q.get("response").isEmpty()) {
            error = "missing-input-response";
        } else {
            try {
                String[] token = new String(Base64.getUrlDecoder().decode(q.get("response")), StandardCharsets.UTF_8).split("\n");
                packageName = token.length == 2 ? token[1] : null;
            } catch (IllegalArgumentException e) {
                packageName = null;
            }
            if (packageName == null) {
                error = "invalid-input-response";
            }
        }
        StubServers.reply(exchange, 200, error != null ? "{\"success\":false,\"error-codes\":[\"" + error + "\"]}"
                : "{\"success\":true,\"challenge_ts\":\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\",\"apk_package_name\":\"" + packageName + "\"}");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /**
     * "lat,lng", or an address "province street house": a named place on that street, else the
     * house on the longest matching street (its middle without a number), the province's city first.
     */
    private static double[] locate(String address) {
        Matcher latLng = LAT_LNG.matcher(address);
        if (latLng.matches()) {
            return new double[]{Double.parseDouble(latLng.group(1)), Double.parseDouble(latLng.group(2))};
        }
        String text = plain(address);
        String city = DispatchApi.city(text)[0];
        for (JsonElement e : DATA.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            if (text.contains(plain(p.get("street").getAsString())) && p.get("city").getAsString().equals(city)) {
                return new double[]{p.get("lat").getAsDouble(), p.get("lng").getAsDouble()};
            }
        }
        int best = -1, bestScore = 0;
        String bestHouse = null;
        JsonArray streets = DATA.getAsJsonArray("streets");
        for (int i = 0; i < streets.size(); i++) {
            JsonObject s = streets.get(i).getAsJsonObject();
            String name = plain(s.get("name").getAsString());
            int at = text.indexOf(name), score = name.length() + (s.get("city").getAsString().equals(city) ? 1000 : 0);
            if (at >= 0 && score > bestScore) {
                Matcher house = HOUSE.matcher(text.substring(at + name.length()));
                best = i;
                bestHouse = house.find() ? house.group() : null;
                bestScore = score;
            }
        }
        if (best < 0) {
            return null;
        }
        JsonObject location = DispatchApi.street(best, bestHouse).getAsJsonObject("location");
        return new double[]{location.get("lat").getAsDouble(), location.get("lng").getAsDouble()};
    }

    /** Google's encoded polyline format, the one DirectionsJSONParser decodes. */
    private static String encode(double[][] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
