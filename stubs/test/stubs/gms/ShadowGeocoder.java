// Stand-in for the device's geocoder (android.location.Geocoder, on a phone served by Google Play
// services): it asks the dispatch stand-in's geocoding (api.dispatch.example/api/public/geocode, over
// the streets of stubs/dispatch.json) and gives its places as addresses. A name is read as
// "city street house", the city (a city title or province of the data file) being handed on.
package stubs.gms;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.dispatch.DispatchApi;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    private static final Pattern HOUSE = Pattern.compile("^(.*?)\\s+(\\d+\\w*)$");

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
        JsonObject q = new JsonObject();
        q.addProperty("type", "LAT_LNG");
        q.addProperty("lat", lat);
        q.addProperty("lng", lng);
        return geocode(q, max);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) throws IOException {
        // A null name fails here with a NullPointerException, where Android's Geocoder throws
        // IllegalArgumentException.
        String city = DispatchApi.city(name.trim())[1], street = name.trim().substring(city.length()).trim();
        Matcher m = HOUSE.matcher(street);
        JsonObject q = new JsonObject();
        q.addProperty("type", "ADDRESS");
        q.addProperty("city", city);
        q.addProperty("street", m.matches() ? m.group(1) : street);
        q.addProperty("house", m.matches() ? m.group(2) : "");
        return geocode(q, max);
    }

    private static List<Address> geocode(JsonObject q, int max) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.dispatch.example/api/public/geocode").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(q.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject data = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data");
        List<Address> addresses = new ArrayList<>();
        for (JsonElement e : data.has("places") ? data.getAsJsonArray("places") : new com.google.gson.JsonArray()) {
            JsonObject place = e.getAsJsonObject(), at = place.getAsJsonObject("location"), a = place.getAsJsonObject("address");
            if (addresses.size() < max) {
                Address address = new Address(Locale.getDefault());
                address.setLocality(a.get("city").getAsString());
                address.setThoroughfare(a.get("street").getAsString());
                address.setSubThoroughfare(a.get("house").isJsonNull() ? null : a.get("house").getAsString());
                address.setAddressLine(0, place.get("formattedAddress").getAsString());
                address.setLatitude(at.get("lat").getAsDouble());
                address.setLongitude(at.get("lng").getAsDouble());
                addresses.add(address);
            }
        }
        return addresses;
    }
}
