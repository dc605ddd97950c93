/*
 * Checks that the JsonFunctions getters fall back to defaults instead of throwing: an empty
 * string, 0, false, null or an empty array. They do so for missing keys, JSON nulls, values of the
 * wrong type and a null object. Text that is not a JSON object parses to null.
 */
package com.prilevel.androidtools.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Test;

public class JsonFunctionsTest {

    @Test
    public void missingNullOrWrongValuesGiveDefaults() {
        JsonObject json = JsonFunctions.getJsonObject("{\"nothing\":null,\"text\":\"abc\",\"list\":[1]}");
        // Repeats every check with a null object, which must give the same defaults.
        for (JsonObject object : new JsonObject[]{json, null}) {
            // "list" holds an array, so asking for it as a string or an object must also give the
            // default.
            for (String key : new String[]{"missing", "nothing", "list"}) {
                assertEquals("", JsonFunctions.getString(object, key));
                assertNull(JsonFunctions.getJsonObject(object, key));
            }
            // "abc" is not a number, so the getter returns 0.
            assertEquals(0, JsonFunctions.getInt(object, "text"));
            assertEquals(0, JsonFunctions.getLong(object, "missing"));
            assertEquals(0.0, JsonFunctions.getDouble(object, "nothing"), 0);
            assertFalse(JsonFunctions.getBoolean(object, "missing"));
            assertFalse(JsonFunctions.has(object, "missing"));
            // A non-array value gives an empty array and not null, so callers can ask for its size
            // directly.
            assertEquals(0, JsonFunctions.getJsonArray(object, "text").size());
            // Index 1 is past the one-element array and gives null.
            assertNull(JsonFunctions.getJsonObject(JsonFunctions.getJsonArray(object, "list"), 1));
        }
    }

    @Test
    public void badTextGivesNoObject() {
        // Covers three failure cases: truncated JSON, an array at top level instead of an object,
        // and empty text.
        assertNull(JsonFunctions.getJsonObject("{\"event\":"));
        assertNull(JsonFunctions.getJsonObject("[\"event\"]"));
        assertNull(JsonFunctions.getJsonObject(""));
    }
}
