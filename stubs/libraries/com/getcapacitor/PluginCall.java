// Stand-in for Capacitor's PluginCall (the real library is an Android AAR that Maven can't build).
package com.getcapacitor;

import org.json.JSONObject;

/**
 * One call from the web layer: its options, and the way its outcome goes back. A listener call
 * (addListener) stays open and is resolved once per event.
 */
public class PluginCall {

  /** Where the outcome of a call goes: on a phone, back through the WebView to the web layer. */
  public interface Callback {
    void resolved(JSObject data);

    void rejected(String message, String code);
  }

  private final JSObject options;
  private final Callback callback;

  public PluginCall(JSObject options, Callback callback) {
    this.options = options;
    this.callback = callback;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  /** The option as a string (an object option as its JSON text), or the default when absent. */
  public String getString(String key, String defaultValue) {
    Object value = options.opt(key);
    return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
  }

  public void resolve() {
    callback.resolved(new JSObject());
  }

  public void resolve(JSObject data) {
    callback.resolved(data);
  }

  public void reject(String message) {
    reject(message, null);
  }

  public void reject(String message, String code) {
    callback.rejected(message, code);
  }
}
