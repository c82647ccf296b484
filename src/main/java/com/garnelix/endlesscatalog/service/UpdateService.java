/*
 * Holds a process-wide pause flag and at most one registered update task as static state; setPause
 * records the flag and forwards it to the task when one is set. The flag starts as true.
 */
package com.garnelix.endlesscatalog.service;

import com.garnelix.endlesscatalog.tasks.UpdateServiceXMLTask;

public class UpdateService {

	

	private static boolean isPaused = true;
	private static UpdateServiceXMLTask updateTask = null;

	
	

	public static synchronized void setPause(boolean pause) {
		isPaused = pause;
		
		if(updateTask!=null){
			updateTask.setPaused(pause);
		}
		
	}
	
	public static boolean isPaused() {
		return isPaused;
	}
	
	public static synchronized UpdateServiceXMLTask getUpdateTask(){
		return updateTask;
	}
	
	public static synchronized void setUpdateTask(UpdateServiceXMLTask task){
		updateTask = task;
	}
}
