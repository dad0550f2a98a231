/*
 * Acts as a vendor adapter that does no real work. startTasks finishes every task at once: cancel
 * tasks succeed, and every other command ends in an unknown-vendor error with code 9999. It
 * reports the same list to the delegate twice, first in the completing state and then in the
 * completed state. Config and key-data responses are ignored. initialize must run before
 * startTasks, because startTasks dereferences the delegate.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;

import java.util.List;

public class UnknownUsdkVendorAdapter implements UsdkVendorAdapter {
	private Delegate delegate;

	@Override
	public void initialize(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void sendConfig(UsdkConfig config) {
	}

	@Override
	public void startTasks(List<UsdkTask> tasks) {

		for (UsdkTask task : tasks) {
			if (task.command == UsdkTask.Command.cancel) {
				task.setSuccessCompleting();
			} else {
				task.setErrorCompleting(9999, UsdkErrorType.unknownVendor, "", null);
			}
		}
		delegate.onTasksUpdated(tasks);

		for (UsdkTask task : tasks) {
			if (task.command == UsdkTask.Command.cancel) {
				task.setSuccessCompleted();
			} else {
				task.setErrorCompleted();
			}
		}
		delegate.onTasksUpdated(tasks);
	}

	@Override
	public void sendRequestKeyDataResponse(int requestId, UsdkKey key, UsdkErrorType error) {
	}

	@Override
	public void sendRequestKeyDataWithArgumentsResponse(int requestId, UsdkKey key, UsdkErrorType error) {
	}
}
