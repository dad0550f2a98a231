package com.welviro.dmi.models;

/**
 * One end of a time restriction rule: a date and time, and a weekday with its hour and minute.
 */
public class PinCodeTimeRestrictionRuleTime {
    private final PinCodeTimeRestrictionDateTime dateTime;
    private final byte weekDay;
    private final int weekHour, weekMinute;

    public PinCodeTimeRestrictionRuleTime(PinCodeTimeRestrictionDateTime dateTime, byte weekDay, int weekHour, int weekMinute) {
        this.dateTime = dateTime;
        this.weekDay = weekDay;
        this.weekHour = weekHour;
        this.weekMinute = weekMinute;
    }

    public PinCodeTimeRestrictionDateTime getDateTime() {
        return dateTime;
    }

    public byte getWeekDay() {
        return weekDay;
    }

    public int getWeekHour() {
        return weekHour;
    }

    public int getWeekMinute() {
        return weekMinute;
    }

    @Override
    public String toString() {
        return dateTime + " weekday " + weekDay + " " + weekHour + ":" + weekMinute;
    }
}
