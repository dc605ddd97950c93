/*
 * Wraps one mutable Calendar that starts at the current time, at an epoch-millisecond value or at
 * given fields, and reads its fields or formats it with patterns in the default locale.
 */
package com.prilevel.androidtools.holder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A point in time with the fields and texts the screens show. Months are 0-based, as in Calendar
 * and DatePicker.
 */
public class DateTimeHolder {
    private final Calendar _calendar = Calendar.getInstance();

    public DateTimeHolder() {
    }

    public DateTimeHolder(long time) {
        _calendar.setTimeInMillis(time);
    }

    public DateTimeHolder(int year, int month, int day, int hour, int minute) {
        // clear() zeroes the seconds and milliseconds left over from getInstance, so two holders
        // built from the same fields hold the same time.
        _calendar.clear();
        _calendar.set(year, month, day, hour, minute);
    }

    /**
     * Returns the live Calendar, so changes made through it also change every getter, every text
     * and isExpired.
     */
    public Calendar getCalendar() {
        return _calendar;
    }

    public int getYear() {
        return _calendar.get(Calendar.YEAR);
    }

    public int getMonthOfYear() {
        return _calendar.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return _calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHourOfDay() {
        return _calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinuteOfHour() {
        return _calendar.get(Calendar.MINUTE);
    }

    public String getTimeString() {
        return format("HH:mm");
    }

    public String getDateString() {
        return format("yyyy-MM-dd");
    }

    public String getDateTimeString() {
        return format("yyyy-MM-dd HH:mm");
    }

    public String getDateFormattedString() {
        return format("EEE, d MMM");
    }

    public boolean isExpired() {
        // Compares with the clock at call time; the same millisecond counts as not expired.
        return _calendar.getTimeInMillis() < System.currentTimeMillis();
    }

    private String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(_calendar.getTime());
    }
}
