/*
 * JSON variant of the REST handler. Request bodies are serialized with the shared Gson instance
 * into UTF-8 bytes and sent with JSON content headers, and response bytes are decoded as UTF-8 and
 * deserialized into the requested type.
 */
package net.dalsalix.mc.rest;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import net.dalsalix.mc.utils.Log;

public class JSONRestHandler extends AbstractRestHandler {
    private static final String TAG = JSONRestHandler.class.getSimpleName();

    private final Gson gsonInstance;

    public JSONRestHandler() {
        gsonInstance = GsonUtils.getInstance();
    }

    private <TIn> byte[] parseInput(TIn input) {
        // A null input yields no body at all rather than the JSON text null.
        if (input == null) {
            return null;
        }

        try {
            String jsonString = gsonInstance.toJson(input);

            byte[] bytes = jsonString.getBytes("UTF-8");

            return bytes;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "parseInput: parsing to json failed", e);
            e.printStackTrace();
        }

        // Reached only when UTF-8 is reported unsupported, in which case the request goes out with
        // an empty body.
        return new byte[0];
    }

    @Override
    protected <TIn> void applyRequestBody(HttpRequest.Builder builder, TIn input) {

        builder
                .setBody(parseInput(input))
                .setAccept("application/json")
                .setAcceptCharset("utf-8")
                .setContentType("application/json;charset=UTF-8");
    }

    @Override
    protected <TOut> TOut parseOutput(byte[] data, Type outputType) {

        // Callers must pass non-null data, which is why the base class skips this call for 204
        // responses.
        String jsonString = new String(data, Charset.forName("UTF-8"));

        return gsonInstance.fromJson(jsonString, outputType);
    }
}
