/*
 * Runs BaseTask objects on this instance's own pool of ten threads. If submit throws, for example
 * after stop(), the task's onError gets the exception and execute returns null instead of a
 * Future.
 */
package com.garnelix.endlesscatalog.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor {
	
	private static final int THREADS_COUNT = 10;

	@SuppressWarnings("unused")
	private static final String TAG = TaskExecutor.class.getSimpleName();
	
	public ExecutorService EXEC_SERVICE = Executors.newFixedThreadPool(THREADS_COUNT);
	
	public Future<?> execute(final BaseTask task) {
		Future<?> result = null;
		try {
			result = EXEC_SERVICE.submit(task);
		} catch (Exception ex) {
			task.onError(ex);
		}
		return result;
	}
	
	public void stop() {
		EXEC_SERVICE.shutdown();
	}
}
