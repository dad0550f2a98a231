/*
 * Holds an ordered list of tasks, oldest first, with lookups by key id. Every access to the list
 * locks on the list itself, and each read returns a new list, so callers can iterate results
 * without holding the lock.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsdkTaskSet {
	private static final String TAG = "UsdkTaskSet";
	private static int _nextTaskSetId = 200;
	final List<UsdkTask> tasks = new ArrayList<>(100);

	public UsdkTaskSet() {
		nextTaskSetId();
	}

	private static String nextTaskSetId() {
		synchronized (UsdkTaskSet.class) {
			return String.valueOf(_nextTaskSetId++);
		}
	}

	public void addTasks(List<UsdkTask> tasks) {
		synchronized (this.tasks) {
			for (UsdkTask task : tasks) {
				this.tasks.add(task);
			}
		}
	}

	public List<UsdkKey> allKeys() {
		List<UsdkKey> keys = new ArrayList<UsdkKey>();
		Set<String> ids = new HashSet<String>();

		synchronized (tasks) {
			// Walking from the end keeps the first occurrence of each id, so keys come newest
			// first and each entry is the key object of that key's latest task.
			for (int i = tasks.size() - 1; i >= 0; --i) {
				UsdkTask task = tasks.get(i);

				if (ids.add(task.key.id)) {
					keys.add(task.key);
				}
			}
		}

		return keys;
	}

	public List<UsdkTask> allTasks() {
		synchronized (tasks) {
			return new ArrayList<>(tasks);
		}
	}

	public List<UsdkTask> allTasksForKey(UsdkKey key) {
		List<UsdkTask> matchingTasks = new ArrayList<>();

		synchronized (tasks) {
			for (UsdkTask task : tasks) {
				if (task.key.id.equals(key.id)) {
					matchingTasks.add(task);
				}
			}
		}

		return matchingTasks;
	}

	public void removeTask(UsdkTask task) {
		synchronized (tasks) {
			tasks.remove(task);
		}
	}

	public UsdkTaskSet snapshot() {
		UsdkTaskSet set = new UsdkTaskSet();

		synchronized (tasks) {
			// The new set holds the same task objects, not task snapshots.
			set.addTasks(tasks);
		}

		return set;
	}

	public void updateAllTasks(List<UsdkTask> newTasks) {
		synchronized (tasks) {
			for (int i = 0; i < tasks.size(); ++i) {
				UsdkTask oldTask = tasks.get(i);
				for (UsdkTask newTask : newTasks) {
					// Resolves to the uuid overload of equals, so each stored task is replaced by
					// the incoming task with the same uuid; incoming tasks with no match are not
					// added.
					if (oldTask.equals(newTask)) {
						tasks.set(i, newTask);
						break;
					}
				}
			}
		}
	}
}
