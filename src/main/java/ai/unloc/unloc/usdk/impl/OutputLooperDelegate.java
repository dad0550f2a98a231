/*
 * Sits between an adapter and the delegate it reports to. Detection and key-data requests are
 * wrapped in lambdas and handed to invokeOutputLooper on the threading object. That call runs them
 * at once when already on the output looper and otherwise posts them there.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkKey;

import java.util.List;
import java.util.Map;

// Forwards events to the wrapped delegate on the output looper (task updates are passed on directly).
class OutputLooperDelegate implements UsdkVendorAdapter.Delegate {
  /**
   * Supplies the hop to the output looper; only its invokeOutputLooper is used here.
   */
  final UsdkVendorAdapterThreading threading;
  
  final UsdkVendorAdapter.Delegate delegate;
  
  OutputLooperDelegate(UsdkVendorAdapterThreading threading, UsdkVendorAdapter.Delegate delegate) {
    this.threading = threading;
    this.delegate = delegate;
  }
  
  @Override
  public void onDeviceDetected(String deviceIdentifier, Integer rssi) {
    this.threading.invokeOutputLooper(() -> this.delegate.onDeviceDetected(deviceIdentifier, rssi));
  }
  
  @Override
  public void onRequestForKeyDataJson(int requestId, UsdkKey key) {
    this.threading.invokeOutputLooper(() -> this.delegate.onRequestForKeyDataJson(requestId, key));
  }
  
  @Override
  public void onRequestForKeyDataJsonWithArguments(int requestId, UsdkKey key, Map<String, Object> arguments) {
    this.threading.invokeOutputLooper(() -> this.delegate.onRequestForKeyDataJsonWithArguments(requestId, key, arguments));
  }
  
  @Override
  public void onTasksUpdated(List<UsdkTask> tasks) {
    // Runs on whichever thread the adapter calls from, with no looper hop.
    this.delegate.onTasksUpdated(tasks);
  }
}
