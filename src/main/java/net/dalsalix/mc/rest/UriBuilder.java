package net.dalsalix.mc.rest;

import android.net.Uri;

/** Adds encoded path segments and query parameters to a base URI. */
public class UriBuilder {

    private final Uri.Builder builder;

    public UriBuilder(String baseUri) {
        this.builder = Uri.parse(baseUri).buildUpon();
    }

    public UriBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    /** Appends a segment that is already encoded, as it is. */
    public UriBuilder appendEncodedPath(String segment) {
        builder.appendEncodedPath(segment);
        return this;
    }

    public UriBuilder appendQueryParameter(String name, String value) {
        builder.appendQueryParameter(name, value);
        return this;
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
