/*
 * Application subclass that builds process-wide static singletons at startup and releases them on
 * termination: the image cache, the task manager, the ORMLite database helper and analytics. It
 * also runs the XML update task on a dedicated thread. UpdateService's static task slot is the
 * shared state that keeps a second update from starting.
 */
package com.garnelix.endlesscatalog;

import android.app.Application;
import android.util.Log;

import com.elleno.asotracking.EllenoTrackingManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.data.DatabaseHelper;
import com.garnelix.endlesscatalog.service.UpdateService;
import com.garnelix.endlesscatalog.tasks.TaskManager;
import com.garnelix.endlesscatalog.tasks.UpdateServiceXMLTask;
import com.garnelix.endlesscatalog.utils.CacheHelper;

public class MainApp extends Application {

	/**
	 * Update-process messages are logged under UpdateService's class name, not MainApp's.
	 */
	private static final String TAG = UpdateService.class.getSimpleName();

	public static final String LOG_TAG = MainApp.class.getSimpleName();

	public static CacheHelper imageCache;

	public static DatabaseHelper dbHelper;
	public static MainApp app;

	private JobExecutor backgroundThread;

	@Override
	public void onCreate() {
		super.onCreate();
		EllenoTrackingManager.uploadLaunchEvent(this);
		// The null checks keep instances that already exist when onCreate runs again in the same
		// process.
		if (imageCache == null) {
			imageCache = new CacheHelper(this);
		}
		TaskManager.getInstance().start();

		if (dbHelper == null) {
			// checkDB runs on a short-lived helper that is closed before OpenHelperManager hands
			// out the shared, reference-counted one.
			DatabaseHelper dbh = new DatabaseHelper(this);
			dbh.checkDB();
			dbh.close();
			dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(this);
		}

		app = this;
		Analitics.getAnalitics(getBaseContext()).start();
	}

	@Override
	public void onTerminate() {
		Analitics.getAnalitics(getBaseContext()).stop();
		TaskManager.getInstance().stop();

		try {
			if (dbHelper != null) {
				// Release balances the getHelper call in onCreate. Nulling the field lets
				// reopenDatabase or onCreate acquire a fresh helper.
				OpenHelperManager.release();
				dbHelper = null;
			}
		} catch (Exception e) {
		}

		super.onTerminate();
	}

	/**
	 * Releases and reacquires the shared helper. The new helper is obtained even if the release
	 * throws.
	 */
	public void reopenDatabase() {
		try {
			if (dbHelper != null) {
				OpenHelperManager.release();
				dbHelper = null;
			}
		} catch (Exception e) {
		}

		dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(this);
	}

	public void executeUpdateProcess() {
		try {
			Log.d(TAG, "-- executeUpdateProcess");
			// run() sets the task later, so a thread still starting also counts as running.
			if (UpdateService.getUpdateTask() == null && (backgroundThread == null || !backgroundThread.isAlive())) {
				// execute update task in a background thread
				backgroundThread = new JobExecutor();
				// The update task runs synchronously inside this thread, so isAlive reports
				// whether an update is still running.
				backgroundThread.setPriority(Thread.MAX_PRIORITY);
				backgroundThread.start();
			} else {
				Log.d(TAG, "-- update task is already in progress");
			}
		} catch (Exception e) {
			Log.e(TAG, "executeUpdateProcess failed", e);
		}
	}

	/**
	 * run checks the task slot again because another thread may have filled it after
	 * executeUpdateProcess checked. The task is stored in UpdateService before it runs so other
	 * code can see it, and it starts with UpdateService's current paused flag. The slot is cleared
	 * on both success and exception, so a later executeUpdateProcess call can start a new update.
	 */
	class JobExecutor extends Thread {

		@Override
		public void run() {
			super.run();

			try {
				if (UpdateService.getUpdateTask() == null) {
					Log.d(TAG, "-- execute update task");
					UpdateService.setUpdateTask(new UpdateServiceXMLTask(getApplicationContext()));
					UpdateService.getUpdateTask().setPaused(UpdateService.isPaused());
					Boolean result = UpdateService.getUpdateTask().doInBackground();
					// If doInBackground returns null, toString throws. The catch below still
					// clears the task slot.
					Log.d(TAG, "-- updateTask returned " + result.toString());
					// task cleanup
					UpdateService.setUpdateTask(null);
					Log.i(TAG, "-- update task is completed");
				}
			} catch (Exception e) {
				UpdateService.setUpdateTask(null);
				Log.d(TAG, "-- update task is failed", e);

			}
		}
	}

}
