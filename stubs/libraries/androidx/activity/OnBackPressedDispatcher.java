// Stand-in for androidx.activity's OnBackPressedDispatcher (the real library is an AAR that Maven can't build).
package androidx.activity;

import android.app.Activity;

import java.util.ArrayDeque;

/** Hands the back button to the newest enabled callback, else to the activity's own back. */
public final class OnBackPressedDispatcher {

  private final Runnable fallbackOnBackPressed;
  private final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

  public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
    this.fallbackOnBackPressed = fallbackOnBackPressed;
  }

  /** The owner is the activity that holds this dispatcher, so its callbacks end with it. */
  public void addCallback(Activity owner, OnBackPressedCallback callback) {
    callbacks.addFirst(callback);
  }

  public void onBackPressed() {
    for (OnBackPressedCallback callback : callbacks) {
      if (callback.enabled) {
        callback.handleOnBackPressed();
        return;
      }
    }
    fallbackOnBackPressed.run();
  }
}
