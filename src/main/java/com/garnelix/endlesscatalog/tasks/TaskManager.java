/*
 * Process-wide singleton around a five-thread pool. start() creates the pool and must come before
 * addTask, which otherwise throws on the null field. stop() lets queued tasks finish, while
 * cancelTasks() interrupts running ones and drops the queue; after either, a new start() is needed
 * before tasks can be added.
 */
package com.garnelix.endlesscatalog.tasks;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskManager {
	private static final int THREADS_COUNT=5;
	
	private static final String TAG = TaskManager.class.getSimpleName();
	
	private static TaskManager INSTANCE = new TaskManager();
	
	private ExecutorService execSvc;
	
	public static TaskManager getInstance() {
		return INSTANCE;
	}
	
	private TaskManager() {
		
	}
	
	public void start() {
		try {
			execSvc = Executors.newFixedThreadPool(THREADS_COUNT);
		} catch(Exception ex) {
			Log.e(TAG, "Failed to start thread pool", ex);
		}
	}
	
	public void stop() {
		if (execSvc != null) {
			execSvc.shutdown();
			
		}
	}
	
	public Future<?> addTask(BaseTask task) {
		return execSvc.submit(task);
	}
	
	public void cancelTasks() {
		if (execSvc != null) {
			execSvc.shutdownNow();	
		}
		
	}
}
