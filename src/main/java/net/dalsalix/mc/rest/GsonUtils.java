package net.dalsalix.mc.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;

/** The one Gson the SDK reads and writes JSON with. */
public class GsonUtils {

    /** A relay frame with a result (or its type) is the result frame; any other is a data frame. */
    private static final Gson instance = new GsonBuilder()
            .registerTypeAdapterFactory(new GsonDiscriminatorTypeAdapterFactory(WebSocketRequestFrame.class,
                    json -> json.has("result") || json.has("resultType") ? "result" : "data")
                    .add("result", WebSocketResultFrame.class)
                    .add("data", WebSocketDataRequestFrame.class))
            .create();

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
