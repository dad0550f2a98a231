package com.welviro.dmi.models;

/**
 * A date and time of a time restriction rule.
 */
public class PinCodeTimeRestrictionDateTime {
    private final int year, month, dayOfMonth, hour, minute;

    public PinCodeTimeRestrictionDateTime(int year, int month, int dayOfMonth, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.hour = hour;
        this.minute = minute;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + dayOfMonth + " " + hour + ":" + minute;
    }
}
