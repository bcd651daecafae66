// Stand-in for androidx.activity's OnBackPressedCallback (the real library is an AAR that Maven can't build).
package androidx.activity;

/** Something to do on back instead of the activity's own back, while it is enabled. */
public abstract class OnBackPressedCallback {

  final boolean enabled;

  public OnBackPressedCallback(boolean enabled) {
    this.enabled = enabled;
  }

  public abstract void handleOnBackPressed();
}
