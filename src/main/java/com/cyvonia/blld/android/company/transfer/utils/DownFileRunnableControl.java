/*
 * Keeps DownFile tasks in a map under their thread id and runs one on a three-thread pool only
 * when start gets its id. setThreadID must be called before addTask, and removeTask only drops the
 * entry without stopping the task.
 */
package com.cyvonia.blld.android.company.transfer.utils;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads queued by id, run a few at a time.
 */
public class DownFileRunnableControl {
	private final HashMap<String, DownFile> tasks = new HashMap<String, DownFile>();
	private final ExecutorService es = Executors.newFixedThreadPool(3);

	public synchronized void addTask(DownFile task) {
		tasks.put(task.getThreadID(), task);
	}

	public synchronized void start(String id) {
		DownFile task = tasks.get(id);
		if (task != null) {
			es.execute(task);
		}
	}

	public synchronized void removeTask(String id) {
		tasks.remove(id);
	}

	public synchronized DownFile getDownFile(String id) {
		return tasks.get(id);
	}
}
