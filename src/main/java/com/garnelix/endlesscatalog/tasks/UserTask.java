package com.garnelix.endlesscatalog.tasks;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p/>
 * UserTask enables proper and easy use of the UI thread. This class allows to perform background
 * operations and publish results on the UI thread without having to manipulate threads and/or
 * handlers.
 * <p/>
 * <p/>
 * A user task is defined by a computation that runs on a background thread and whose result is
 * published on the UI thread. A user task is defined by 3 generic types, called <code>Params</code>
 * , <code>Progress</code> and <code>Result</code>, and 4 steps, called <code>onPreExecute</code>,
 * <code>doInBackground</code>, <code>onProgressUpdate</code> and <code>onPostExecute</code>.
 *
 * @see Handler
 */
public abstract class UserTask<Params, Progress, Result> {
  public static interface UserTaskListener<Progress, Result> {
    public void onPreExecute();

    public void onCancelled();

    public void onPostExecute(Result result);

    public void onProgressUpdate(Progress... values);
  }

  protected enum TaskType {
    DEFAULT, IMGLOADER
  }

  private static final String LOG_TAG = "UserTask";
  /**
   * Keyed by the enum's hashCode, which is fixed only within one process. These tables are filled
   * at class load and read in the same run.
   */
  private static SparseIntArray sPoolSize = new SparseIntArray();
  private static SparseIntArray sMaximumQueueSize = new SparseIntArray();
  private static final int KEEP_ALIVE = 1;

  private static final int MESSAGE_POST_RESULT = 0x1;
  private static final int MESSAGE_POST_PROGRESS = 0x2;
  private static final int MESSAGE_POST_CANCEL = 0x3;

  static {
    sPoolSize.put(TaskType.DEFAULT.hashCode(), 10);
    sPoolSize.put(TaskType.IMGLOADER.hashCode(), 7);
    sMaximumQueueSize.put(TaskType.DEFAULT.hashCode(), 20);
    sMaximumQueueSize.put(TaskType.IMGLOADER.hashCode(), 20);
  }

  private static final ConcurrentHashMap<TaskType, ThreadPoolExecutor> sThreadPools = new ConcurrentHashMap<TaskType, ThreadPoolExecutor>(
      2);

  /**
   * The no-argument Handler binds to the looper of the thread that first loads this class, and
   * every callback below is dispatched there.
   */
  private static final InternalHandler sHandler = new InternalHandler();
  /**
   * A set, so adding the same listener twice registers it once. Iteration order in the fire
   * methods is unspecified; they walk a copy, so a listener may add or remove one meanwhile.
   */
  private Set<UserTaskListener<Progress, Result>> listeners = Collections
      .synchronizedSet(new HashSet<UserTaskListener<Progress, Result>>());

  private BlockingQueue<Runnable> workQueue;

  private final ThreadPoolExecutor mThreadExecutor;
  /**
   * Volatile because getStatus may be called from any thread while execute and finish write it.
   */
  private volatile Status mStatus = Status.PENDING;

  /**
   * Indicates the current status of the task. Each status will be set only once during the lifetime
   * of a task.
   */
  public enum Status {
    /**
     * Indicates that the task has not been executed yet.
     */
    PENDING,
    /**
     * Indicates that the task is running.
     */
    RUNNING,
    /**
     * Indicates that {@link UserTask#onPostExecute} has finished.
     */
    FINISHED,
  }

  private final WorkerRunnable<Params, Result> mWorker = new WorkerRunnable<Params, Result>() {
    public Result call() throws Exception {
      // Pool threads are reused, so the lowered priority stays on the thread for later tasks.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      return doInBackground(mParams);
    }
  };

  /**
   * Runs once the future completes, on the worker thread or on the thread that cancels it. A
   * failure in doInBackground is only logged and still posts a null result, so onPostExecute(null)
   * follows. A cancellation posts only the cancel message.
   */
  private final FutureTask<Result> mFuture = new FutureTask<Result>(mWorker) {
    @Override
    @SuppressWarnings("unchecked")
    protected void done() {
      Result result = null;
      try {
        result = get();
      } catch (InterruptedException e) {
        Log.w(LOG_TAG, e);
      } catch (ExecutionException e) {
        Log.e(LOG_TAG,
            "An error occured while executing doInBackground()", e.getCause());
      } catch (CancellationException e) {
        // Returning here skips finish, so a cancelled task never reaches FINISHED.
        Message message = sHandler.obtainMessage(MESSAGE_POST_CANCEL,
            new UserTaskResult<Result>(UserTask.this));
        message.sendToTarget();
        return;
      } catch (Throwable t) {
        Log.e(LOG_TAG,
            "An error occured while executing doInBackground()", t);
      }

      Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
          new UserTaskResult<Result>(UserTask.this, result));
      message.sendToTarget();
    }
  };

  /**
   * Creates a new user task that runs on the shared thread pool of the given type.
   *
   * @param type TaskType
   */
  protected UserTask(TaskType type) {
    ThreadPoolExecutor executor = sThreadPools.get(type);
    if (executor == null) {
      // workQueue is set only in the task whose constructor creates the pool. Every later task of
      // that type keeps it null, so the retry in execute skips the queue sweep for them.
      workQueue = new LinkedBlockingQueue<Runnable>(sMaximumQueueSize.get(type.hashCode()));

      ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
          return new Thread(r, (type == TaskType.DEFAULT ? "UserTask #:" : "ImgTask #:")
              + mCount.getAndIncrement());
        }
      };
      // Core size comes from sPoolSize and the maximum size reuses the queue capacity. For
      // DEFAULT, 10 threads run and the next 20 tasks queue. Further tasks add threads up to 20,
      // so 40 tasks can be in flight before execute is rejected. IMGLOADER starts with 7 threads
      // and has the same limits of 20 and 20.
      executor = new ThreadPoolExecutor(sPoolSize.get(type.hashCode()), sMaximumQueueSize.get(type
          .hashCode()), KEEP_ALIVE, TimeUnit.SECONDS, workQueue, threadFactory);
      sThreadPools.put(type, executor);
    }

    mThreadExecutor = executor;
  }

  /**
   * Creates a new user task.
   */
  public UserTask() {
    this(TaskType.DEFAULT);
  }

  /**
   * Returns the current status of this task.
   *
   * @return The current status.
   */
  public final Status getStatus() {
    return mStatus;
  }

  /** Override to provide behavior that is executed before doInBackground is called. */
  protected void onPreExecute() {
    // Overrides of this and the other three callbacks must call super, or registered listeners are
    // not notified.
    fireOnPreExecute();
  }

  /**
   * Override to provide behavior that is executed after doInBackground has completed. The result of
   * the background computation is passed as the parameter.
   *
   * @param result The result returned by doInBackground.
   */
  protected void onPostExecute(Result result) {
    fireOnPostExecute(result);
  }

  /**
   * Runs on the UI thread after {@link UserTask#publishProgress} is invoked. The specified values
   * are the progress units.
   *
   * @param values The progress values.
   */
  protected void onProgressUpdate(Progress... values) {
    fireOnProgressUpdate(values);
  }

  /** Runs on the UI thread when {@link UserTask#cancel} is invoked. */
  protected void onCancelled() {
    fireOnCanceled();
  }

  /**
   * Returns <tt>true</tt> if this task was cancelled before it completed normally.
   *
   * @return true if the task was cancelled, false otherwise.
   */
  public boolean isCancelled() {
    return mFuture.isCancelled();
  }

  /**
   * Attempts to cancel execution of this task. This attempt may be unsuccessful if the task has
   * already completed, already been cancelled, or could not be cancelled for some other reason. If
   * successful, and this task has not started when <tt>cancel</tt> is called, this task should never
   * run. If the task has already started, it may or may not be allowed to run to completion. If
   * <tt>mayInterruptIfRunning</tt> is <tt>true</tt>, the thread executing this task should be
   * interrupted; otherwise, in-progress tasks are allowed to complete.
   *
   * @param mayInterruptIfRunning true if the thread executing this task should be interrupted.
   * @return false if the task could not be cancelled, true otherwise.
   */
  public boolean cancel(boolean mayInterruptIfRunning) {
    return mFuture.cancel(mayInterruptIfRunning);
  }

  /**
   * Waits if necessary for the computation to complete, and then retrieves its result.
   *
   * @return The computed result.
   * @throws java.util.concurrent.CancellationException If the computation was cancelled.
   * @throws java.util.concurrent.ExecutionException If the computation threw an exception.
   * @throws InterruptedException If the current thread was interrupted while waiting.
   */
  public final Result get() throws InterruptedException, ExecutionException {
    return mFuture.get();
  }

  /**
   * Waits, if necessary, for at most the given time for the computation to complete, and then
   * retrieves its result, if available.
   *
   * @param timeout the maximum time to wait
   * @param unit the time unit of the <tt>timeout</tt> argument
   * @return the computed result
   * @throws java.util.concurrent.CancellationException If the computation was cancelled.
   * @throws java.util.concurrent.ExecutionException If the computation threw an exception.
   * @throws InterruptedException If the current thread was interrupted while waiting.
   * @throws java.util.concurrent.TimeoutException If the wait timed out.
   */
  public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException {
    return mFuture.get(timeout, unit);
  }

  /**
   * Executes the task with the specified parameters. The task returns itself (this) so that the
   * caller can keep a reference to it. This method is typically used with
   * {@link UserTask#cancel(boolean)} to cancel this task.
   *
   * @param params The parameters of the task.
   * @return This instance of UserTask.
   * @see #cancel(boolean)
   */
  public final UserTask<Params, Progress, Result> execute(Params... params) {
    if (mStatus != Status.PENDING) {
      switch (mStatus) {
        case RUNNING:
          throw new IllegalStateException("Cannot execute task:"
              + " the task is already running.");
        case FINISHED:
          throw new IllegalStateException("Cannot execute task:"
              + " the task has already been executed "
              + "(a task can be executed only once)");
      }
    }
    mStatus = Status.RUNNING;

    // Runs on the caller's thread, before params are stored and before submission.
    onPreExecute();

    // Stored before the future is handed to the executor, which is what makes the worker thread
    // see it.
    mWorker.mParams = params;
    try {
      // A full pool and queue makes this throw RejectedExecutionException. The task is then handed
      // to a retry thread, and execute still returns normally.
      mThreadExecutor.execute(mFuture);
    } catch (Exception e) {
      // The pool rejected the task: cancel queued tasks and retry a few times in the background
      new Thread(new Runnable() {

        @Override
        public void run() {
          // Three attempts, sleeping 100 ms after each failure, so submission is abandoned after
          // about 300 ms. The task is then cancelled: onCancelled fires and get() throws.
          for (int i = 0; i < 3; i++) {
            try {
              if (workQueue != null) {
                if (workQueue.size() > 0) {
                  Iterator<Runnable> it = workQueue.iterator();
                  if (it != null) {
                    while (it.hasNext()) {
                      Runnable r = it.next();
                      // Only BaseTask entries are cancelled; queued UserTask futures are left in
                      // place.
                      if (r instanceof BaseTask)
                        ((BaseTask) r).cancel();
                    }
                  }
                }
              }
              mThreadExecutor.execute(mFuture);
              break;
            } catch (Exception e) {
              if (i == 2) {
                mFuture.cancel(false);
              }
              try {
                Thread.sleep(100);
              } catch (InterruptedException e1) {
              }
            }
          }
        }
      }).start();
    }
    return this;
  }

  /**
   * This method can be invoked from {@link UserTask#doInBackground} to publish updates on the UI
   * thread while the background computation is still running. Each call to this method triggers the
   * execution of {@link UserTask#onProgressUpdate} on the UI thread.
   *
   * @param values The progress values to update the UI with.
   * @see #onProgressUpdate
   * @see #doInBackground
   */
  protected final void publishProgress(Progress... values) {
    sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new UserTaskResult<Progress>(this, values))
        .sendToTarget();
  }

  private void finish(Result result) {
    onPostExecute(result);
    // Set after onPostExecute returns, so getStatus still reports RUNNING inside that callback.
    mStatus = Status.FINISHED;
  }

  /**
   * Override this method to perform a computation on a background thread. The specified parameters
   * are the parameters passed to {@link UserTask#execute} by the caller of this task.
   * <p/>
   * <p/>
   * This method can call {@link UserTask#publishProgress} to publish updates on the UI thread.
   *
   * @param params The parameters of the task.
   * @return A result, defined by the subclass of this task.
   * @see #onPreExecute()
   * @see #onPostExecute
   * @see #publishProgress
   */
  protected abstract Result doInBackground(Params... params);

  private static class InternalHandler extends Handler {
    @SuppressWarnings( {"unchecked"})
    @Override
    public void handleMessage(Message msg) {
      UserTaskResult result = (UserTaskResult) msg.obj;
      switch (msg.what) {
        case MESSAGE_POST_RESULT:
          // There is only one result
          result.mTask.finish(result.mData[0]);
          break;
        case MESSAGE_POST_PROGRESS:
          result.mTask.onProgressUpdate(result.mData);
          break;
        case MESSAGE_POST_CANCEL:
          result.mTask.onCancelled();
          break;
      }
    }
  }

  private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
    Params[] mParams;
  }

  @SuppressWarnings( {"rawtypes"})
  private static class UserTaskResult<Data> {
    final UserTask mTask;
    final Data[] mData;

    UserTaskResult(UserTask task, Data... data) {
      mTask = task;
      mData = data;
    }
  }

  public void addListener(UserTaskListener<Progress, Result> listener) {
    listeners.add(listener);
  }

  public void removeListener(UserTaskListener<Progress, Result> listener) {
    listeners.remove(listener);
  }

  private void fireOnCanceled() {
    for (UserTaskListener<Progress, Result> listener : new ArrayList<UserTaskListener<Progress, Result>>(listeners)) {
      listener.onCancelled();
    }
  }

  private void fireOnPostExecute(Result result) {
    for (UserTaskListener<Progress, Result> listener : new ArrayList<UserTaskListener<Progress, Result>>(listeners)) {
      listener.onPostExecute(result);
    }
  }

  private void fireOnPreExecute() {
    for (UserTaskListener<Progress, Result> listener : new ArrayList<UserTaskListener<Progress, Result>>(listeners)) {
      listener.onPreExecute();
    }
  }

  private void fireOnProgressUpdate(Progress... values) {
    for (UserTaskListener<Progress, Result> listener : new ArrayList<UserTaskListener<Progress, Result>>(listeners)) {
      listener.onProgressUpdate(values);
    }
  }
}
