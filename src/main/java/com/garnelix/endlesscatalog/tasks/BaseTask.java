package com.garnelix.endlesscatalog.tasks;

import java.util.concurrent.Future;

/**
 * Encapsulates general logic for running task. Also provides ability
 * to cancel the task manually.
 *
 */
public abstract class BaseTask implements Runnable {

	/**
	 * A cancel that arrives after run has passed its check does not stop beforeStart, performTask
	 * or onCompleted.
	 */
	private boolean canceled = false;
	private Object lock = new Object();
	
	public Future<?> execute() {
		return TaskManager.getInstance().addTask(this);
	}
	
	@Override
	public final void run() {
		// Any Throwable from the three hooks goes to onError, so onCompleted runs only when
		// beforeStart and performTask both return normally.
		try {
			if (!isCanceled()) {
				beforeStart();
				performTask();
				onCompleted();
			}
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	/**
	 * Cancels task and calls task's "onCanceled" method. If task was canceled then
	 * it can't be run.
	 */
	public final void cancel() {
		synchronized(lock) {
			canceled = true;
		}
		// onCanceled runs outside the lock, on the thread that called cancel.
		onCanceled();
	}
	
	public final boolean isCanceled() {
		return canceled;
	}

	protected abstract void performTask() throws Exception;
	
	protected abstract void beforeStart();
		
	protected abstract void onCompleted();
	
	protected abstract void onCanceled();
	
	protected abstract void onError(Throwable t);

}
