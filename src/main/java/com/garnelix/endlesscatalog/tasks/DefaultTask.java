package com.garnelix.endlesscatalog.tasks;

/**
 * Defines empty methods to make subclass be free to override only necessary
 * methods.
 *
 */
public class DefaultTask extends BaseTask {

	/**
	 * Every hook does nothing, so a subclass that overrides none of them runs and reports nothing.
	 */
	@Override
	protected void performTask() throws Exception { }

	@Override
	protected void onCompleted() { }

	@Override
	protected void onError(Throwable t) { }

	@Override
	protected void beforeStart() {}

	@Override
	protected void onCanceled() { }

}
