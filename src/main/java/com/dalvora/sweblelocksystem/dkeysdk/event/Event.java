package com.dalvora.sweblelocksystem.dkeysdk.event;

/**
 * Abstract class that serves as a base for different types of events.
 */
public abstract class Event {
    protected EventType type;
    protected String date;

    /**
     * The date is stored as the string given; no parsing or validation happens here.
     */
    public Event(String date, EventType type) {
        this.date = date;
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Leaves type and date null.
     */
    public Event() {}

}
