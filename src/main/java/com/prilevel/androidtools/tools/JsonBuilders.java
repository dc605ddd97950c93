/*
 * Holds one Gson, built when the class loads and handed out through getInstance().getAdapter(), so
 * every caller serialises with the same field naming and date handling. The naming strategy
 * removes the leading underscore from field names. The nested adapter turns a DateTimeHolder into
 * a JSON number and reads it back.
 */
package com.prilevel.androidtools.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.prilevel.androidtools.holder.DateTimeHolder;

import java.io.IOException;

/**
 * The shared Gson. Fields named "_name" map to the JSON key "name", and a DateTimeHolder is
 * written and read as epoch milliseconds.
 */
public class JsonBuilders {

    private static final JsonBuilders _instance = new JsonBuilders();

    public static JsonBuilders getInstance() {
        return _instance;
    }

    /**
     * Only one leading underscore is cut, so a field "__id" becomes "_id", and a field without one
     * keeps its name.
     */
    private final Gson _adapter = new GsonBuilder()
            .setFieldNamingStrategy(field -> field.getName().startsWith("_") ? field.getName().substring(1) : field.getName())
            .registerTypeAdapter(DateTimeHolder.class, new DateTimeAdapter())
            .create();

    public Gson getAdapter() {
        return _adapter;
    }

    private static class DateTimeAdapter extends TypeAdapter<DateTimeHolder> {

        @Override
        public void write(JsonWriter out, DateTimeHolder value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // The value written is the holder calendar's instant, so a time zone set on that
                // calendar is not kept in the JSON.
                out.value(value.getCalendar().getTimeInMillis());
            }
        }

        @Override
        public DateTimeHolder read(JsonReader in) throws IOException {
            // The null token must be consumed so the reader moves past it. Anything else is read
            // with nextLong, so a value that is not a number throws.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new DateTimeHolder(in.nextLong());
        }
    }
}
