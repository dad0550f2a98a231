package net.dalsalix.mc.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/** The one Gson the SDK reads and writes JSON with. */
public class GsonUtils {

    private static final Gson instance = new GsonBuilder().create();

    public static Gson getInstance() {
        return instance;
    }

    public static String toJson(Object value) {
        return instance.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return instance.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return instance.fromJson(json, type);
    }
}
