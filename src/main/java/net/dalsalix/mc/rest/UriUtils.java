package net.dalsalix.mc.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UriUtils {

    /** Form-encodes the value as UTF-8, e.g. for an x-www-form-urlencoded body. */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
