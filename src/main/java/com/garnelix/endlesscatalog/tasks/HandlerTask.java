package com.garnelix.endlesscatalog.tasks;

import android.os.Handler;

/**
 * Sends one handler message per lifecycle step, so handler must be non-null before the task runs.
 */
public class HandlerTask<R> extends DefaultTask {

	protected Handler handler;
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

	// Message codes: 200 completed, 201 started, 202 canceled, 203 error
	@Override
	protected void onCanceled() {
		handler.obtainMessage(202).sendToTarget();
	}

	@Override
	protected void onCompleted() {
		// result is whatever setResult stored last, or null if it was never called.
		handler.obtainMessage(200, result).sendToTarget();
	}
	
	@Override
	protected void beforeStart() {
		handler.obtainMessage(201).sendToTarget();
	}
	
	@Override
	protected void onError(Throwable t) {
		handler.obtainMessage(203).sendToTarget();
	}

}
