// Stand-in for Capacitor's PluginHandle (the real library is an Android AAR that Maven can't build).
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** One registered plug-in: its name and its instance, and the way calls reach its methods. */
public class PluginHandle {

  private final String id;
  private final Plugin instance;

  PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass, int requestCode)
      throws ReflectiveOperationException {
    id = pluginClass.getAnnotation(CapacitorPlugin.class).name();
    instance = pluginClass.getDeclaredConstructor().newInstance();
    instance.bridge = bridge;
    instance.requestCode = requestCode;
  }

  public String getId() {
    return id;
  }

  public Plugin getInstance() {
    return instance;
  }

  void invoke(String methodName, PluginCall call) {
    Method method;
    try {
      method = instance.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException e) {
      method = null;
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject(id + " has no method " + methodName, "UNIMPLEMENTED");
      return;
    }
    try {
      method.invoke(instance, call);
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
