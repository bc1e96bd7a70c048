/*
 * Keeps FileUpload tasks by thread id and submits one to the executor only on start; an id with no
 * entry is ignored.
 */
package com.cyvonia.blld.android.company.transfer.utils;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads queued by id, run a few at a time.
 */
public class SimpleFileRunnableControl {
	private final HashMap<String, FileUpload> tasks = new HashMap<String, FileUpload>();
	private final ExecutorService es;

	public SimpleFileRunnableControl() {
		this(Executors.newFixedThreadPool(3));
	}

	/**
	 * Lets a subclass choose the executor; SingleEsRunnableControl passes a single thread, so its
	 * uploads run one at a time.
	 */
	SimpleFileRunnableControl(ExecutorService es) {
		this.es = es;
	}

	public synchronized void addTask(FileUpload task) {
		tasks.put(task.getThreadId(), task);
	}

	public synchronized void start(String id) {
		FileUpload task = tasks.get(id);
		if (task != null) {
			es.execute(task);
		}
	}

	public synchronized void removeTask(String id) {
		tasks.remove(id);
	}

	public synchronized FileUpload getFileUpload(String id) {
		return tasks.get(id);
	}
}
