// Stand-in for WorkManager's WorkerParameters (the real library is an AAR that Maven can't build).
package androidx.work;

/** What the system hands a worker along with its context; the project's workers read none of it. */
public final class WorkerParameters {

  WorkerParameters() {}
}
