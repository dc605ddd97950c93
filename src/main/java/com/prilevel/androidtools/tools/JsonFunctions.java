/*
 * Reads typed values out of parsed Gson trees without throwing. Each getter goes through get and
 * getPrimitive, which turn a null object, an absent key or an element of another kind into null,
 * and then maps that null to the getter's default. The numeric getters also catch the exception
 * Gson raises when a primitive will not convert, such as a non-numeric string, so they return 0
 * instead.
 */
package com.prilevel.androidtools.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Null-safe reads from Gson trees. A null object, a missing key, a JSON null or a value of the
 * wrong type give the default: "", 0, false, an empty array, or null for objects.
 */
public class JsonFunctions {

    /**
     * Returns null when the text does not parse or is not an object.
     */
    public static JsonObject getJsonObject(String json) {
        // Malformed text throws inside the try and is turned into null, like a top-level array or
        // number.
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static JsonObject getJsonObject(JsonObject object, String key) {
        JsonElement element = get(object, key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonObject getJsonObject(JsonArray array, int index) {
        // An out-of-range index returns null instead of letting JsonArray.get throw, and a JSON
        // null element fails isJsonObject and gives null as well.
        if (array == null || index < 0 || index >= array.size()) return null;
        JsonElement element = array.get(index);
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray getJsonArray(JsonObject object, String key) {
        JsonElement element = get(object, key);
        // A fresh, unattached empty array on any miss lets callers loop without a null check.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    public static boolean has(JsonObject object, String key) {
        return object != null && object.has(key);
    }

    public static String getString(JsonObject object, String key) {
        JsonPrimitive value = getPrimitive(object, key);
        // getAsString also turns numbers and booleans into text, so 5 gives "5", while a JSON null
        // is not a primitive and gives "".
        return value != null ? value.getAsString() : "";
    }

    public static int getInt(JsonObject object, String key) {
        try {
            // A missing value makes getPrimitive return null, and the NullPointerException is
            // caught along with conversion errors. The string "12" gives 12, while "abc" throws
            // and gives 0.
            return getPrimitive(object, key).getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLong(JsonObject object, String key) {
        try {
            return getPrimitive(object, key).getAsLong();
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getDouble(JsonObject object, String key) {
        try {
            return getPrimitive(object, key).getAsDouble();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Numbers count as true when not 0, since the server may send flags as 1/0.
     */
    public static boolean getBoolean(JsonObject object, String key) {
        JsonPrimitive value = getPrimitive(object, key);
        if (value == null) return false;
        try {
            // Numbers are compared through getAsInt, so 1 gives true, and 0 or 0.5 gives false. A
            // string goes to getAsBoolean, which is true only for "true" in any case.
            return value.isNumber() ? value.getAsInt() != 0 : value.getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonElement get(JsonObject object, String key) {
        // JsonObject.get returns null for an absent key but a JsonNull for an explicit null, which
        // the callers' type checks then reject.
        return object != null ? object.get(key) : null;
    }

    private static JsonPrimitive getPrimitive(JsonObject object, String key) {
        JsonElement element = get(object, key);
        return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
    }
}
