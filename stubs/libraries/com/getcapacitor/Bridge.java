// Stand-in for Capacitor's Bridge (the real library is an Android AAR that Maven can't build).
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Joins the WebView that shows the app's page to the registered plug-ins. */
public class Bridge {

  /** The app's page: the web layer's build, which a phone serves from the app's assets. */
  public static final String APP_URL = "https://localhost/";

  private final Activity activity;
  private final WebView webView;
  private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        PluginHandle handle = new PluginHandle(this, pluginClass, plugins.size());
        plugins.put(handle.getId(), handle);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Couldn't create " + pluginClass.getName(), e);
      }
    }
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(APP_URL);
  }

  public Activity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  public PluginHandle getPlugin(String pluginId) {
    return plugins.get(pluginId);
  }

  /** A call from the web layer: runs that plug-in's @PluginMethod, or rejects when there is none. */
  public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
    PluginHandle handle = plugins.get(pluginId);
    if (handle == null) {
      call.reject(pluginId + " is not registered", "UNIMPLEMENTED");
      return;
    }
    handle.invoke(methodName, call);
  }

  void onRequestPermissionsResult(int requestCode) {
    for (PluginHandle handle : plugins.values()) {
      if (handle.getInstance().requestCode == requestCode) handle.getInstance().onRequestPermissionsResult();
    }
  }

  void onDestroy() {
    for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnDestroy();
  }
}
