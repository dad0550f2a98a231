/*
 * Pass-through continuation that logs an operation's completion under a component name and
 * instance number, then returns the result unchanged so the promise chain keeps its value.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.utils.Func1;

public final class CompletionLogger<T> implements Func1<T, T, RuntimeException> {

    public final String componentName;

    public final int instanceId;

    public final String operationName;

    public final Func1<T, String, RuntimeException> resultFormatter;

    public CompletionLogger(String componentName, int instanceId, String operationName,
                            Func1<T, String, RuntimeException> resultFormatter) {
        this.componentName = componentName;
        this.instanceId = instanceId;
        this.operationName = operationName;
        this.resultFormatter = resultFormatter;
    }

    @Override
    public final T invoke(T result) {
        // The formatter is optional, and its text is appended with no space, so a result of "hi"
        // logs "receiveAsync completedIn: hi".
        WebSocketUtils.log(componentName,
                instanceId,
                operationName + " completed" + (resultFormatter != null ? "In: " + resultFormatter.invoke(result) : ""));

        return result;
    }
}
