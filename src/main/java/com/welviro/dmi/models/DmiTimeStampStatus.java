package com.welviro.dmi.models;

/**
 * The lock's local time.
 */
public class DmiTimeStampStatus extends DmiStatus {
    public final int year, month, date, dayOfWeek, hour, minute, second;

    public DmiTimeStampStatus(int status, int year, int month, int date, int dayOfWeek, int hour, int minute, int second) {
        super(status);
        this.year = year;
        this.month = month;
        this.date = date;
        this.dayOfWeek = dayOfWeek;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }
}
