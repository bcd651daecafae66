// Stand-in for Capacitor's JSObject (the real library is an Android AAR that Maven can't build).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object that crosses the bridge; put() returns itself and throws no checked exception. */
public class JSObject extends JSONObject {

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, double value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    return this;
  }
}
