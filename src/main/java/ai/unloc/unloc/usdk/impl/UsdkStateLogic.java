/*
 * Derives the visible state from a task list. Each task's command and status map to a key status,
 * a priority ranks those statuses, and the top-ranked task for each key supplies that key's state.
 * stateFromTasks does this for every key in a task set. hasStateChanged compares two such states
 * to decide whether a change is worth reporting. shouldRemoveTask decides when an inactive task
 * has been superseded by a later task for the same key. A null status means the task shows
 * nothing, and it ranks below every visible status.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.UsdkKeyState;
import ai.unloc.unloc.usdk.UsdkState;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsdkStateLogic {
	/**
	 * Null-aware equality for the three boxed types used in key states: two nulls are equal, and a
	 * null never equals a value.
	 */
	private static boolean _valueEquals(Double value1, Double value2) {
		if (value1 != null && value2 != null) {
			return value1.equals(value2);
		} else if (value1 == null && value2 == null) {
			return true;
		}
		return false;
	}

	private static boolean _valueEquals(String value1, String value2) {
		if (value1 != null && value2 != null) {
			return value1.equals(value2);
		} else if (value1 == null && value2 == null) {
			return true;
		}
		return false;
	}

	private static boolean _valueEquals(Integer value1, Integer value2) {
		if (value1 != null && value2 != null) {
			return value1.equals(value2);
		} else if (value1 == null && value2 == null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a key state from the primary task's data plus a debug string of all tasks. The list
	 * must be non-empty: for an empty list pickPrimaryTask returns null and the field reads throw.
	 */
	static UsdkKeyState keyStateFromTasks(List<UsdkTask> tasks) {
		UsdkTask primaryTask = pickPrimaryTask(tasks);

		String debugTasks = "";
		ArrayList<String> debugTaskEntries = new ArrayList<String>();
		for (UsdkTask task : tasks) {
			debugTaskEntries.add(task.command.name() + ":" + task.status.name());
		}

		// Joins entries with commas in list order; for example, detect:running followed by
		// unlock:pending gives detect:running,unlock:pending.
		if (!debugTaskEntries.isEmpty()) {
			debugTasks = debugTaskEntries.get(0);
			debugTaskEntries.remove(0);
			for (String debugTask : debugTaskEntries) {
				debugTasks += ",";
				debugTasks += debugTask;
			}
		}

		return new UsdkKeyState(
				primaryTask.key,
				statusFromTask(primaryTask),
				primaryTask.data.fetching,
				primaryTask.data.detectedStrength,
				primaryTask.data.detectedRawRssi,
				primaryTask.data.detectionString,
				primaryTask.data.operationProgress,
				primaryTask.data.manualLockInstruction,
				primaryTask.data.manualLockCode,
				primaryTask.data.errorCode,
				primaryTask.data.errorType,
				primaryTask.data.errorMessage,
				primaryTask.data.metaBattery,
				primaryTask.data.metaFirmware,
				primaryTask.data.operationId,
				primaryTask.data.metaVendorForwardData,
				primaryTask.data.recentDevicesDetected,
				debugTasks,
				null
		);
	}

	/**
	 * Maps a task's status and command to the status shown for its key. Null marks combinations
	 * that show nothing, such as a pending preload, a successful detect, or a cancel that errored
	 * or is not supported.
	 */
	static UsdkKeyState.Status statusFromTask(UsdkTask task) {
		switch (task.status) {
			case pending: {
				switch (task.command) {
					case detect:
						return UsdkKeyState.Status.detecting_waiting_for_other;
					case unlock:
						return UsdkKeyState.Status.unlocking_waiting_for_other;
					case lock:
						return UsdkKeyState.Status.locking_waiting_for_other;
					case preload:
						return null;
					case cancel:
						return UsdkKeyState.Status.canceling;
				}
				break;
			}
			case running: {
				switch (task.command) {
					case detect:
						// A running detect counts as detected once any strength is set, including
						// 0.0.
						if (task.data.detectedStrength != null) {
							return UsdkKeyState.Status.detecting_detected;
						} else {
							return UsdkKeyState.Status.detecting;
						}
					case unlock:
						return UsdkKeyState.Status.unlocking;
					case lock:
						return UsdkKeyState.Status.locking;
					case preload:
						return UsdkKeyState.Status.preloading;
					case cancel:
						return UsdkKeyState.Status.canceling;
				}
				break;
			}
			case running_and_canceling: {
				switch (task.command) {
					case detect:
					case preload:
					case cancel:
						return UsdkKeyState.Status.canceling;
					case unlock:
						return UsdkKeyState.Status.unlocking_and_canceling;
					case lock:
						return UsdkKeyState.Status.locking_and_canceling;
				}
				break;
			}
			case canceling: {
				return UsdkKeyState.Status.canceling;
			}
			case canceled: {
				return UsdkKeyState.Status.canceled;
			}
			case success_completing:
			case success_completed: {
				switch (task.command) {
					case detect:
						return null;
					case unlock:
						// The completing step shows the transient success status, and the
						// completed step shows the settled one.
						if (task.status == UsdkTask.Status.success_completing) {
							return UsdkKeyState.Status.unlocked_successfully;
						} else {
							return UsdkKeyState.Status.unlocked_completed;
						}
					case lock:
						if (task.status == UsdkTask.Status.success_completing) {
							return UsdkKeyState.Status.locked_successfully;
						} else {
							return UsdkKeyState.Status.locked_completed;
						}
					case preload:
						return UsdkKeyState.Status.preloaded;
					case cancel:
						return UsdkKeyState.Status.canceled;
				}
				break;
			}
			case error_completing: {
				switch (task.command) {
					case detect:
						return UsdkKeyState.Status.detecting_error;
					case unlock:
						return UsdkKeyState.Status.unlocking_error;
					case lock:
						return UsdkKeyState.Status.locking_error;
					case preload:
						return UsdkKeyState.Status.preloading_failed;
					case cancel:
						return null;
				}
				break;
			}
			case error_completed: {
				switch (task.command) {
					case detect:
						return UsdkKeyState.Status.detecting_failed;
					case unlock:
						return UsdkKeyState.Status.unlocking_failed;
					case lock:
						return UsdkKeyState.Status.locking_failed;
					case preload:
						return UsdkKeyState.Status.preloading_failed;
					case cancel:
						return null;
				}
				break;
			}
			case not_supported: {
				switch (task.command) {
					case detect:
						return UsdkKeyState.Status.detection_not_supported;
					case unlock:
						return UsdkKeyState.Status.unlocking_not_supported;
					case lock:
						return UsdkKeyState.Status.locking_not_supported;
					case preload:
						return null;
					case cancel:
						return null;
				}
				break;
			}
		}

		return null;
	}

	// picks the highest-priority task; on ties the latest task in the list wins
	static UsdkTask pickPrimaryTask(List<UsdkTask> tasks) {
		// Lists.reverse gives a reversed view, so the newest task is met first and only a strictly
		// higher priority replaces it. For priorities 10 then 10 the second task wins; for 100
		// then 10 the first still wins. If every task ranks -1, the newest is returned.
		UsdkTask primary = null;
		int primaryPriority = -1;
		List<UsdkTask> reversedTasks = Lists.reverse(tasks);
		for (UsdkTask newTask : reversedTasks) {
			int newPriority = taskPriority(newTask);
			if (primary == null || newPriority > primaryPriority) {
				primary = newTask;
				primaryPriority = newPriority;
			}
		}

		return primary;
	}

	/**
	 * Ranks statuses as follows: success 1000; errors and unsupported unlock or lock 100; running
	 * while canceling 11; running 10; canceling 2; waiting for another task 1; settled outcomes 0;
	 * a null status -1. A fresh success therefore outranks everything else for the key.
	 */
	static int taskPriority(UsdkTask task) {
		UsdkKeyState.Status status = statusFromTask(task);
		if (status == null) {
			return -1;
		}

		switch (status) {
			case detecting_waiting_for_other:
			case unlocking_waiting_for_other:
			case locking_waiting_for_other:
				return 1;

			case preloading:
			case detecting:
			case detecting_detected:
			case unlocking:
			case locking:
				return 10;

			case detecting_error:
			case unlocking_error:
			case locking_error:
			case unlocking_not_supported:
			case locking_not_supported:
				return 100;

			case detecting_and_canceling:
			case unlocking_and_canceling:
			case locking_and_canceling:
				return 11;

			case canceling:
				return 2;

			case unlocked_successfully:
			case locked_successfully:
				return 1000;

			case preloaded:
			case preloading_failed:
			case detecting_failed:
			case detection_not_supported:
			case unlocked_completed:
			case unlocking_failed:
			case locked_completed:
			case locking_failed:
			case canceled:
				return 0;
		}

		return -1;
	}

	/**
	 * Reports whether two key states differ in any field a listener would see; isTaskComplete
	 * relaxes only the strength check.
	 */
	static boolean hasKeyStateChanged(UsdkKeyState state1, UsdkKeyState state2, boolean isTaskComplete) {
		if (state1.status != state2.status) {
			return true;
		} else if (state1.fetching != state2.fetching) {
			return true;
		}

		if (!_valueEquals(state1.detectedStrength, state2.detectedStrength)) {
			if (!isTaskComplete) {
				return true;
			} else {
				if (state1.detectedStrength == null || state2.detectedStrength == null) {
					return true;
				}

				// Once a task is complete, a strength moving from 0.5 to 0.7 (distance 0.2) is not
				// a change, while 0.5 to 0.8 (0.3) is. A strength appearing or disappearing always
				// counts.
				double distance = Math.abs(state1.detectedStrength - state2.detectedStrength);

				if (distance > 0.25) {
					return true;
				}
			}
		}

		if (!_valueEquals(state1.detectionString, state2.detectionString)) {
			return true;
		} else if (!_valueEquals(state1.errorCode, state2.errorCode)) {
			return true;
		} else if (state1.errorType != state2.errorType) {
			return true;
		} else if (!_valueEquals(state1.manualLockCode, state2.manualLockCode)) {
			return true;
		} else if (!_valueEquals(state1.manualLockInstruction, state2.manualLockInstruction)) {
			return true;
		} else if (!_valueEquals(state1.metaBattery, state2.metaBattery)) {
			return true;
		} else if (!_valueEquals(state1.metaFirmware, state2.metaFirmware)) {
			return true;
		} else if (!_valueEquals(state1.operationId, state2.operationId)) {
			return true;
		} else if (!_valueEquals(state1.metaVendorForwardData, state2.metaVendorForwardData)) {
			return true;
		} else if (!_valueEquals(state1.operationProgress, state2.operationProgress)) {
			return true;
		} else if (!_valueEquals(state1.key.debugLabel, state2.key.debugLabel)) {
			return true;
		} else if (!_valueEquals(state1.key.payload, state2.key.payload)) {
			return true;
		} else if (!_valueEquals(state1.debugTasks, state2.debugTasks)) {
			return true;
		} else if (!_valueEquals(state1.debugTaskHistory, state2.debugTaskHistory)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * States with different key counts differ at once. Otherwise every key id in state2 must also
	 * appear in state1, and the matched states are compared pairwise with hasKeyStateChanged.
	 */
	public static boolean hasStateChanged(UsdkState state1, UsdkState state2, boolean isTaskComplete) {
		if (state1.keyStates.size() != state2.keyStates.size()) {
			return true;
		}

		Map<String, UsdkKeyState> map1 = new HashMap<String, UsdkKeyState>();
		for (UsdkKeyState keyState : state1.keyStates) {
			map1.put(keyState.key.id, keyState);
		}

		Map<String, UsdkKeyState> map2 = new HashMap<String, UsdkKeyState>();
		for (UsdkKeyState keyState : state2.keyStates) {
			if (!map1.containsKey(keyState.key.id)) {
				return true;
			} else {
				map2.put(keyState.key.id, keyState);
			}
		}

		for (String keyId : map1.keySet()) {
			UsdkKeyState keyState1 = map1.get(keyId);
			UsdkKeyState keyState2 = map2.get(keyId);
			if (hasKeyStateChanged(keyState1, keyState2, isTaskComplete)) {
				return true;
			}
		}

		return false;
	}

	public static boolean shouldRemoveTask(UsdkTask task, UsdkTaskSet taskSet) {
		// Tasks in an active or transitional status are always kept.
		switch (task.status) {
			case canceling:
			case error_completing:
			case running:
			case running_and_canceling:
			case success_completing:
				return false;
			default:
				break;
		}

		// An inactive task is removed once any later task for the same key ranks at least as high.
		// For example, an unlock_completed task (0) is removed when a pending lock (1) follows it,
		// but a pending lock (1) stays while only a completed unlock (0) follows it.
		int priority = taskPriority(task);

		// find tasks lower in the list than this task, with the same key and equal or higher priority than this task
		List<UsdkTask> taskList = taskSet.allTasksForKey(task.key);
		// indexOf matches by identity, because equals(UsdkTask) does not override equals(Object).
		// task must be the same instance the set holds.
		int index = taskList.indexOf(task);
		// If the task is not in the set, indexOf gives -1 and every task for the key is compared.
		taskList = taskList.subList(index + 1, taskList.size());
		for (UsdkTask laterTask : taskList) {
			if (taskPriority(laterTask) >= priority) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Produces one key state per distinct key that shows a status, newest key first, following
	 * allKeys. A key whose primary task has no visible status is left out until it has one.
	 */
	public static UsdkState stateFromTasks(UsdkTaskSet taskSet) {
		List<UsdkKey> allKeys = taskSet.allKeys();
		List<UsdkKeyState> keyStates = new ArrayList<>();
		// Each key comes from a task in the set, so allTasksForKey finds at least that task unless
		// the set changes in between.
		for (UsdkKey key : allKeys) {
			List<UsdkTask> tasks = taskSet.allTasksForKey(key);
			UsdkKeyState keyState = keyStateFromTasks(tasks);
			if (keyState.status != null) {
				keyStates.add(keyState);
			}
		}
		return new UsdkState(keyStates);
	}
}
