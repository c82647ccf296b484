/*
 * Message codes: search events are in the 100s and task lifecycle events in the 200s.
 * SEARCH_COMPLETED is sent as a Handler message's what.
 */
package com.garnelix.endlesscatalog.tasks;

public class TaskActions {
	public static final int SEARCH_COMPLETED = 100;
	public static final int SEARCH_START = 101;
	public static final int TASK_COMPLETED = 200;
	public static final int TASK_START = 201;
	public static final int TASK_CANCELED = 202;
	public static final int TASK_ERROR = 203;
}
