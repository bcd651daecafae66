// Stand-in for WorkManager's ExistingPeriodicWorkPolicy (the real library is an AAR that Maven can't build).
package androidx.work;

/** What to do when a unique periodic work of the same name is already enqueued. */
public enum ExistingPeriodicWorkPolicy {
  /** Keep the existing work and drop the new request. */
  KEEP
}
