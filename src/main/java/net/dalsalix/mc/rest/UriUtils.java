package net.dalsalix.mc.rest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UriUtils {

    /** Form-encodes the value as UTF-8, e.g. for an x-www-form-urlencoded body. */
    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
