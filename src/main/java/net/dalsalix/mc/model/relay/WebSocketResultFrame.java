package net.dalsalix.mc.model.relay;

import com.google.gson.JsonElement;

/** The relay's outcome: a result and the name of its type (e.g. "TkErrorDescriptor"). */
public class WebSocketResultFrame extends WebSocketRequestFrame {

    private JsonElement result;
    private String resultType;

    public JsonElement getResult() {
        return result;
    }

    public String getResultType() {
        return resultType;
    }
}
