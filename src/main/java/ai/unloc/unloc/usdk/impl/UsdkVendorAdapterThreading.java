/*
 * Pins every adapter call to an input looper and every event back to an output looper. Calls made
 * on the input looper run synchronously. From any other thread they are posted, and the method
 * returns before the wrapped adapter runs. initialize wraps the caller's delegate in
 * OutputLooperDelegate, so detection and key-data events arrive on the output looper.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class UsdkVendorAdapterThreading implements UsdkVendorAdapter{

    private UsdkVendorAdapter real;
    private Looper input;
    private Looper output;

    public UsdkVendorAdapterThreading(UsdkVendorAdapter real, Looper input, Looper output) {
        this.real = real;
        this.input = input;
        this.output = output;
    }

    private void invokeInputLooper(final Runnable runnable) {
        // Compares looper identity, and a new Handler is created for each posted call.
        if(Looper.myLooper() == this.input){
            runnable.run();
        } else {
            Handler handler = new Handler(input);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Package-private; OutputLooperDelegate uses it for its hops to the output looper.
     */
    final void invokeOutputLooper(final Runnable runnable) {
        if (Looper.myLooper() == output) {
            runnable.run();
        } else {
            Handler handler = new Handler(output);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    }

    @Override
    public void initialize(final Delegate delegate) {
        // The real adapter is initialized on the input looper and only ever sees the wrapping
        // OutputLooperDelegate, not the caller's delegate.
        invokeInputLooper(()-> real.initialize(new OutputLooperDelegate(this, delegate)));
    }

    @Override
    public void sendConfig(UsdkConfig config) {
        invokeInputLooper(()->{
            real.sendConfig(config);
        });
    }


    @Override
    public void sendRequestKeyDataResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        invokeInputLooper(()-> real.sendRequestKeyDataResponse(requestId, key, error));
    }

    @Override
    public void sendRequestKeyDataWithArgumentsResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        invokeInputLooper(()-> real.sendRequestKeyDataWithArgumentsResponse(requestId, key, error));
    }

    @Override
    public void startTasks(List<UsdkTask> tasks) {
        invokeInputLooper(()-> real.startTasks(tasks));
    }
}
