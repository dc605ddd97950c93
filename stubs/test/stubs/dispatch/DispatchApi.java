package stubs.dispatch;

import static stubs.dispatch.Dispatch.DATA;
import static stubs.dispatch.Dispatch.km;
import static stubs.dispatch.Dispatch.num;
import static stubs.dispatch.Dispatch.obj;
import static stubs.dispatch.Dispatch.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubServers;

/**
 * Stand-in for the dispatch server's HTTPS API on api.dispatch.example: /verify/ (SafetyNet attestation),
 * /api/public/... (city, geocoding and place search over the street list of stubs/dispatch.json, prices by tariff,
 * saved addresses) and /api/socketProxy (socket events for the session in the headers). Answers are
 * {"event", "status", "data"}.
 */
public final class DispatchApi implements HttpHandler {
    /**
     * The SafetyNet stand-in's attestation: an unsigned JWS base64url(header).base64url(payload).signature whose payload is
     * {"nonce": base64 of the nonce bytes, "apkPackageName": package, "ctsProfileMatch": .., "basicIntegrity": ..}.
     */
    private static final Pattern JWS = Pattern.compile("eyJ[\\w-]*=*\\.(eyJ[\\w-]*)=*\\.");
    private static final Pattern HOUSE = Pattern.compile("^(.*?)[\\s,]+(\\d+\\w*)$");
    private static final List<JsonObject> SAVED = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), body = StubServers.body(exchange);
        String event = path.substring(path.lastIndexOf('/') + 1);
        JsonObject answer;
        if (path.equals("/verify/")) {
            answer = verify(body);
        } else if (path.equals("/api/socketProxy")) {
            answer = Dispatch.proxy(exchange.getRequestHeaders().getFirst("session"), JsonParser.parseString(body).getAsJsonObject());
        } else if (path.startsWith("/api/public/")) {
            JsonObject data;
            try {
                data = publicApi(event, JsonParser.parseString(body).getAsJsonObject());
            } catch (RuntimeException e) {
                data = new JsonObject();
            }
            answer = data == null ? null : obj("event", event, "status", data.size() == 0 ? 1 : 0, "data", data);
        } else {
            answer = null;
        }
        StubServers.reply(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
    }

    /**
     * Answers the nonce as the app compares it (Arrays.toString of the bytes), the package, and the status of the
     * app's VERIFY_STATUS: 2 a device that passed both checks, 1 basic integrity only, 0 neither, -1 not the app's.
     */
    private static JsonObject verify(String body) {
        Matcher m = JWS.matcher(body);
        if (!m.find()) {
            return obj("status", -1);
        }
        JsonObject p = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(m.group(1)), StandardCharsets.UTF_8)).getAsJsonObject();
        int status = !"true".equals(str(p, "basicIntegrity")) ? 0 : "true".equals(str(p, "ctsProfileMatch")) ? 2 : 1;
        return obj("nonce", Arrays.toString(Base64.getDecoder().decode(str(p, "nonce"))), "package", p.get("apkPackageName"),
                "status", str(p, "apkPackageName").equals(str(DATA, "package")) ? status : -1);
    }

    private static synchronized JsonObject publicApi(String event, JsonObject q) {
        JsonArray places = new JsonArray();
        switch (event) {
            case "getCity":
                JsonObject city = null;
                for (JsonElement e : DATA.getAsJsonArray("cities")) {
                    if (city == null || km(at(q), Dispatch.point(e.getAsJsonObject())) < km(at(q), Dispatch.point(city))) {
                        city = e.getAsJsonObject();
                    }
                }
                return obj("city", obj("id", str(city, "id"), "name", city.get("title"), "location", obj("lat", city.get("lat"), "lng", city.get("lng"))));
            case "geocode":
                String type = str(q, "type");
                if (type.equals("PLACE_ID")) {
                    String[] id = str(q, "placeId").split("-", 2);
                    int i = Integer.parseInt(id[0].substring(1));
                    places.add(id[0].charAt(0) == 'p' ? place(i) : SAVED.size() > i && id[0].charAt(0) == 'a' ? SAVED.get(i) : street(i, id.length > 1 ? id[1] : null));
                } else if (type.equals("LAT_LNG")) {
                    reverse(at(q), places);
                } else {
                    forward(str(q, "city"), str(q, "street"), str(q, "house"), places);
                }
                return obj("places", places);
            case "placeAutocomplete":
                Matcher m = HOUSE.matcher(str(q, "input").trim());
                String text = plain(m.matches() ? m.group(1) : str(q, "input").trim()), house = m.matches() ? m.group(2) : null;
                for (int pass = 0; pass < 2 && !text.isEmpty(); pass++) {
                    JsonArray streets = DATA.getAsJsonArray("streets"), named = DATA.getAsJsonArray("places");
                    for (int i = 0; i < streets.size() + named.size() && places.size() < 8; i++) {
                        JsonObject s = i < streets.size() ? streets.get(i).getAsJsonObject() : named.get(i - streets.size()).getAsJsonObject();
                        boolean preferred = title(s).equalsIgnoreCase(str(q, "preferCity"));
                        if (preferred == (pass == 0) && (plain(str(s, "name")).contains(text) || plain(str(s, "street")).contains(text))) {
                            places.add(i < streets.size() ? street(i, house) : place(i - streets.size()));
                        }
                    }
                }
                return obj("places", places);
            case "calculatePrice":
                JsonArray points = q.getAsJsonArray("points");
                double km = 0;
                for (int i = 1; i < points.size(); i++) {
                    km += km(at(points.get(i - 1).getAsJsonObject()), at(points.get(i).getAsJsonObject()));
                }
                return obj("price", Dispatch.price((int) num(q, "cityId"), (int) num(q, "carTypeId"), km, q.get("group").getAsBoolean()),
                        "distance", Dispatch.round(km));
            case "saveAddress":
                SAVED.add(placeJson("a" + SAVED.size(), null, str(q, "province"), str(q, "street"), str(q, "house"), num(q, "lat"), num(q, "lng"), "ADDRESS"));
                places.add(SAVED.get(SAVED.size() - 1));
                return obj("places", places);
            default:
                return null;
        }
    }

    /**
     * The nearest house on the street list (or a named place within 50 m), up to 2 km away.
     */
    private static void reverse(double[] at, JsonArray places) {
        JsonArray named = DATA.getAsJsonArray("places"), streets = DATA.getAsJsonArray("streets");
        for (int i = 0; i < named.size(); i++) {
            if (km(at, at(named.get(i).getAsJsonObject())) < 0.05) {
                places.add(place(i));
                return;
            }
        }
        int best = -1;
        double bestKm = 2, bestT = 0;
        for (int i = 0; i < streets.size(); i++) {
            JsonObject s = streets.get(i).getAsJsonObject();
            double[] a = xy(s.getAsJsonArray("from")), b = xy(s.getAsJsonArray("to"));
            double cos = Math.cos(Math.toRadians(a[0])), dx = (b[1] - a[1]) * cos, dy = b[0] - a[0];
            double t = Math.max(0, Math.min(1, ((at[1] - a[1]) * cos * dx + (at[0] - a[0]) * dy) / (dx * dx + dy * dy)));
            double km = km(at, new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
            if (km < bestKm) {
                best = i;
                bestKm = km;
                bestT = t;
            }
        }
        if (best >= 0) {
            places.add(street(best, String.valueOf(1 + Math.round(bestT * (num(streets.get(best).getAsJsonObject(), "houses") - 1)))));
        }
    }

    /**
     * A saved address first, else the street by name, preferring the city's (given by its title or a province).
     */
    private static void forward(String city, String street, String house, JsonArray places) {
        for (JsonObject saved : SAVED) {
            if (str(saved.getAsJsonObject("address"), "city").equalsIgnoreCase(city) && str(saved.getAsJsonObject("address"), "street").equalsIgnoreCase(street)
                    && str(saved.getAsJsonObject("address"), "house").equalsIgnoreCase(house)) {
                places.add(saved);
                return;
            }
        }
        JsonArray streets = DATA.getAsJsonArray("streets");
        String cityId = city(city)[0];
        int found = -1;
        for (int i = 0; i < streets.size(); i++) {
            JsonObject s = streets.get(i).getAsJsonObject();
            String name = plain(str(s, "name"));
            if (!plain(street).isEmpty() && (name.contains(plain(street)) || plain(street).contains(name)) && (found < 0 || str(s, "city").equals(cityId))) {
                found = i;
            }
        }
        if (found >= 0) {
            places.add(street(found, house.isEmpty() ? null : house));
        }
    }

    /**
     * A street of the list as a place: at the house, or at the street's middle without one.
     */
    public static JsonObject street(int i, String house) {
        JsonObject s = DATA.getAsJsonArray("streets").get(i).getAsJsonObject();
        double[] a = xy(s.getAsJsonArray("from")), b = xy(s.getAsJsonArray("to"));
        double t = 0.5;
        if (house != null) {
            Matcher number = Pattern.compile("\\d+").matcher(house);
            t = (Math.min(num(s, "houses"), number.find() ? Integer.parseInt(number.group()) : 1) - 1) / Math.max(1, num(s, "houses") - 1);
        }
        return placeJson(house == null ? "s" + i : "s" + i + "-" + house, null, title(s), str(s, "name"), house,
                a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, "STREET");
    }

    private static JsonObject place(int i) {
        JsonObject p = DATA.getAsJsonArray("places").get(i).getAsJsonObject();
        return placeJson("p" + i, str(p, "name"), title(p), str(p, "street"), str(p, "house"), num(p, "lat"), num(p, "lng"), "ESTABLISHMENT");
    }

    private static JsonObject placeJson(String id, String alias, String city, String street, String house, double lat, double lng, String type) {
        return obj("id", id, "alias", alias, "formattedAddress", street + (house == null ? "" : " " + house) + ", " + city,
                "location", obj("lat", lat, "lng", lng), "type", type,
                "address", obj("city", city, "street", street, "house", house, "streetLong", street));
    }

    /**
     * The city of the data file whose title or a province's title starts the text (the longest such name), as
     * {id, that name}; {"", ""} for none.
     */
    public static String[] city(String text) {
        String[] found = {"", ""};
        for (JsonElement e : DATA.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray names = c.getAsJsonArray("provincies").deepCopy();
            names.add(c);
            for (JsonElement n : names) {
                String name = str(n.getAsJsonObject(), "title");
                if (plain(text).startsWith(plain(name)) && name.length() > found[1].length()) {
                    found = new String[]{str(c, "id"), name};
                }
            }
        }
        return found;
    }

    private static String title(JsonObject withCity) {
        return str(Dispatch.find("cities", "id", str(withCity, "city")), "title");
    }

    private static double[] at(JsonObject o) {
        return new double[]{num(o, "lat"), num(o, "lng")};
    }

    private static double[] xy(JsonArray a) {
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    public static String plain(String text) {
        return Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
