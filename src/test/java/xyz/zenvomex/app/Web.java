package xyz.zenvomex.app;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Plays the web layer: launches the app, calls plug-ins through its bridge, keeps the answers. */
public final class Web {

  private Web() {}

  /** What one call got back: each resolve in turn (a listener's events), or its rejection. */
  public static final class Answer implements PluginCall.Callback {
    public final List<JSObject> resolved = new ArrayList<>();
    public String rejected;
    public String code;

    @Override
    public void resolved(JSObject data) {
      resolved.add(data);
    }

    @Override
    public void rejected(String message, String code) {
      rejected = message;
      this.code = code;
    }

    /** The last value resolved; fails if the call was rejected. */
    public JSObject value() {
      assertNull(rejected, rejected);
      return resolved.get(resolved.size() - 1);
    }
  }

  public static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  public static MainActivity launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  public static Answer call(MainActivity app, String plugin, String method, JSObject options) {
    Answer answer = new Answer();
    app.getBridge().callPluginMethod(plugin, method, new PluginCall(options, answer));
    idle();
    return answer;
  }

  public static JSObject options(Object... keysAndValues) {
    JSObject options = new JSObject();
    for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return options;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
