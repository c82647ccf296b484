/*
 * Turns the BaseTask lifecycle hooks into Handler messages, one TaskActions code per hook. A
 * subclass's performTask calls setResult, and that value then goes out with TASK_COMPLETED.
 */
package com.garnelix.endlesscatalog.tasks;

import android.os.Handler;

public class HandlerTask<R> extends DefaultTask {

	protected Handler handler;
	/**
	 * Remains null unless setResult is called, in which case TASK_COMPLETED carries null.
	 */
	private R result;

	public HandlerTask(Handler handler) {
		this.handler = handler;
	}
	
	protected Handler getHandler() {
		return handler;
	}
	
	protected void setResult(R result) {
		this.result = result;
	}

	@Override
	protected void onCanceled() {
		handler.obtainMessage(TaskActions.TASK_CANCELED).sendToTarget();
	}

	@Override
	protected void onCompleted() {
		handler.obtainMessage(TaskActions.TASK_COMPLETED, result).sendToTarget();
	}
	
	@Override
	protected void beforeStart() {
		handler.obtainMessage(TaskActions.TASK_START).sendToTarget();
	}
	
	@Override
	protected void onError(Throwable t) {
		handler.obtainMessage(TaskActions.TASK_ERROR).sendToTarget();
	}

}
