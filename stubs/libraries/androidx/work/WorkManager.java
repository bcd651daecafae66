// Stand-in for WorkManager's WorkManager (the real library is an AAR that Maven can't build).
package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the app's enqueued unique works. The system's part, running a work when its period has
 * come and its constraints hold, is runUniqueWork(), which the host calls.
 */
public final class WorkManager {

  private static WorkManager instance;

  private final Context context;
  private final Map<String, PeriodicWorkRequest> uniqueWork = new HashMap<>();

  private WorkManager(Context context) {
    this.context = context;
  }

  /** The app's one WorkManager. */
  public static synchronized WorkManager getInstance(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) instance = new WorkManager(app);
    return instance;
  }

  public synchronized void enqueueUniquePeriodicWork(
      String uniqueWorkName, ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy, PeriodicWorkRequest request) {
    if (existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP && uniqueWork.containsKey(uniqueWorkName)) return;
    uniqueWork.put(uniqueWorkName, request);
  }

  /** The work enqueued under that name, or null. */
  public synchronized PeriodicWorkRequest getUniqueWork(String uniqueWorkName) {
    return uniqueWork.get(uniqueWorkName);
  }

  /** One run of the named work, as the system starts it: a new worker, then its doWork(). */
  public Worker.Result runUniqueWork(String uniqueWorkName) throws ReflectiveOperationException {
    PeriodicWorkRequest request = getUniqueWork(uniqueWorkName);
    if (request == null) throw new IllegalStateException("No work named " + uniqueWorkName);
    return request.getWorkerClass()
        .getConstructor(Context.class, WorkerParameters.class)
        .newInstance(context, new WorkerParameters())
        .doWork();
  }
}
