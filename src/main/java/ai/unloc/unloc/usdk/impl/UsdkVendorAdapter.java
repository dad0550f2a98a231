/*
 * Defines the contract between callers and a vendor implementation. Callers pass a Delegate to
 * initialize, then send configuration, tasks and key-data responses. The adapter reports
 * detections, key-data requests and task updates back through the delegate.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;

import java.util.List;
import java.util.Map;

public interface UsdkVendorAdapter {
	interface Delegate {
		void onDeviceDetected(String deviceId, Integer rssi);
		void onRequestForKeyDataJson(int operationId, UsdkKey key);
		void onRequestForKeyDataJsonWithArguments(int operationId, UsdkKey key, Map<String, Object> arguments);
		void onTasksUpdated(List<UsdkTask> tasks);
	}

	void initialize(Delegate delegate);
	void sendConfig(UsdkConfig config);
	void startTasks(List<UsdkTask> tasks);
	void sendRequestKeyDataResponse(int operationId, UsdkKey key, UsdkErrorType errorType);
	void sendRequestKeyDataWithArgumentsResponse(int operationId, UsdkKey key, UsdkErrorType errorType);
}
