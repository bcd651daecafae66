// Stand-in for WorkManager's Constraints (the real library is an AAR that Maven can't build).
package androidx.work;

/** The conditions under which a work may run. */
public final class Constraints {

  private final NetworkType requiredNetworkType;

  private Constraints(NetworkType requiredNetworkType) {
    this.requiredNetworkType = requiredNetworkType;
  }

  public NetworkType getRequiredNetworkType() {
    return requiredNetworkType;
  }

  public static final class Builder {
    private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

    public Builder setRequiredNetworkType(NetworkType networkType) {
      requiredNetworkType = networkType;
      return this;
    }

    public Constraints build() {
      return new Constraints(requiredNetworkType);
    }
  }
}
