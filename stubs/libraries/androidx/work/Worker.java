// Stand-in for WorkManager's Worker (the real library is an AAR that Maven can't build).
package androidx.work;

import android.content.Context;

/** Work that runs on a background thread when the system runs it. */
public abstract class Worker {

  private final Context applicationContext;

  public Worker(Context context, WorkerParameters workerParams) {
    applicationContext = context.getApplicationContext();
  }

  public final Context getApplicationContext() {
    return applicationContext;
  }

  public abstract Result doWork();

  /** How a run went: done, or to be tried again later. */
  public enum Result {
    SUCCESS,
    RETRY;

    public static Result success() {
      return SUCCESS;
    }

    public static Result retry() {
      return RETRY;
    }
  }
}
