// Stand-in for WorkManager's PeriodicWorkRequest (the real library is an AAR that Maven can't build).
package androidx.work;

import java.util.concurrent.TimeUnit;

/** A worker to run again and again, once every interval, under its constraints. */
public final class PeriodicWorkRequest {

  private final Class<? extends Worker> workerClass;
  private final long repeatIntervalMillis;
  private final Constraints constraints;

  private PeriodicWorkRequest(Builder builder) {
    workerClass = builder.workerClass;
    repeatIntervalMillis = builder.repeatIntervalMillis;
    constraints = builder.constraints;
  }

  public Class<? extends Worker> getWorkerClass() {
    return workerClass;
  }

  public long getRepeatIntervalMillis() {
    return repeatIntervalMillis;
  }

  public Constraints getConstraints() {
    return constraints;
  }

  public static final class Builder {
    private final Class<? extends Worker> workerClass;
    private final long repeatIntervalMillis;
    private Constraints constraints = new Constraints.Builder().build();

    public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalUnit) {
      this.workerClass = workerClass;
      // The interval is kept exactly as given here; WorkManager raises any period under 15 minutes
      // to 15 minutes.
      this.repeatIntervalMillis = repeatIntervalUnit.toMillis(repeatInterval);
    }

    public Builder setConstraints(Constraints constraints) {
      this.constraints = constraints;
      return this;
    }

    public PeriodicWorkRequest build() {
      return new PeriodicWorkRequest(this);
    }
  }
}
