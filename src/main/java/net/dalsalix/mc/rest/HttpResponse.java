package net.dalsalix.mc.rest;

public interface HttpResponse {

    int getStatusCode();

    /** The body; null when there is none. */
    byte[] getData();
}
