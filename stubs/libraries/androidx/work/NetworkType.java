// Stand-in for WorkManager's NetworkType (the real library is an AAR that Maven can't build).
package androidx.work;

/** The network a work needs before it may run. */
public enum NetworkType {
  NOT_REQUIRED,
  CONNECTED
}
