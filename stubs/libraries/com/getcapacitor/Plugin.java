// Stand-in for Capacitor's Plugin (the real library is an Android AAR that Maven can't build).
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The base of every plug-in: its activity, its events to the web layer and its permissions. */
public class Plugin {

  Bridge bridge;
  int requestCode;

  private final Map<String, List<PluginCall>> listeners = new HashMap<>();
  // Events sent with retainUntilConsumed while nobody listened, for the first listener added.
  private final Map<String, List<JSObject>> retained = new HashMap<>();
  private PluginCall permissionCall;
  private String permissionCallback;

  public Context getContext() {
    return bridge.getActivity();
  }

  /** The web layer's addListener({eventName}): the call stays open and resolves on each event. */
  @PluginMethod
  public void addListener(PluginCall call) {
    String eventName = call.getString("eventName");
    listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
    List<JSObject> kept = retained.remove(eventName);
    if (kept != null) for (JSObject data : kept) call.resolve(data);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    notifyListeners(eventName, data, false);
  }

  protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    List<PluginCall> calls = listeners.get(eventName);
    if (calls != null && !calls.isEmpty()) {
      for (PluginCall call : calls) call.resolve(data);
    } else if (retainUntilConsumed) {
      retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
    }
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Asks the user for the alias's permissions; the answer resumes call in callbackName. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    permissionCall = call;
    permissionCallback = callbackName;
    bridge.getActivity().requestPermissions(permissions(alias), requestCode);
  }

  void onRequestPermissionsResult() {
    PluginCall call = permissionCall;
    if (call == null) return;
    permissionCall = null;
    try {
      Method method = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
      if (!method.isAnnotationPresent(PermissionCallback.class)) {
        throw new IllegalStateException(permissionCallback + " is not a @PermissionCallback");
      }
      method.setAccessible(true);
      method.invoke(this, call);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void handleOnDestroy() {}

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    throw new IllegalArgumentException("No permission alias " + alias);
  }
}
