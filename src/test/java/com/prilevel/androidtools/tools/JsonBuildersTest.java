/*
 * Checks that the shared Gson instance from JsonBuilders fills the app's answer holders from
 * server JSON. One test reads a generic wrapper around city data, and the other reads a date given
 * as epoch milliseconds.
 */
package com.prilevel.androidtools.tools;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.talnotia.android.holder.CouponHolder;
import org.talnotia.android.holder.CurrentCityHolder;
import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.CityData;

public class JsonBuildersTest {

    @Test
    public void readsAnswerIntoUnderscoreFields() {
        // The anonymous TypeToken subclass keeps the CityData type argument, which a plain class
        // literal would lose.
        BasicAnswerHolder<CityData> holder = JsonBuilders.getInstance().getAdapter().fromJson(
                "{\"event\":\"GetCity\",\"status\":0,\"data\":{\"city\":{\"id\":\"7\",\"name\":\"Vilnius\",\"location\":{\"lat\":54.68,\"lng\":25.27}}}}",
                new TypeToken<BasicAnswerHolder<CityData>>(){}.getType());
        assertEquals("GetCity", holder.getEvent());
        assertEquals(0, holder.getStatus());
        CurrentCityHolder city = holder.getData().getCity();
        // The id is a JSON string and stays a string.
        assertEquals("7", city.getId());
        assertEquals("Vilnius", city.getName());
        // A delta of 0 asks for the exact double parsed from the text.
        assertEquals(25.27, city.getLocation().getLng(), 0);
    }

    @Test
    public void readsDateTimeFromEpochMillis() {
        CouponHolder coupon = JsonBuilders.getInstance().getAdapter().fromJson(
                "{\"code\":\"A1\",\"expireAt\":1700000000000}", CouponHolder.class);
        assertEquals("A1", coupon.getCode());
        // The epoch-millisecond number must come back unchanged through the holder's calendar.
        assertEquals(1700000000000L, coupon.getExpireAt().getCalendar().getTimeInMillis());
    }
}
