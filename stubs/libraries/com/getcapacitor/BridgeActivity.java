// Stand-in for Capacitor's BridgeActivity (the real library is an Android AAR that Maven can't build).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher;

import java.util.ArrayList;
import java.util.List;

/** An activity that shows the app's page in a WebView, with the plug-ins registered before onCreate. */
public class BridgeActivity extends Activity {

  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  private final OnBackPressedDispatcher onBackPressedDispatcher =
    new OnBackPressedDispatcher(super::onBackPressed);

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, initialPlugins);
    setContentView(bridge.getWebView());
  }

  public Bridge getBridge() {
    return bridge;
  }

  public OnBackPressedDispatcher getOnBackPressedDispatcher() {
    return onBackPressedDispatcher;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    onBackPressedDispatcher.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    bridge.onRequestPermissionsResult(requestCode);
  }

  @Override
  public void onDestroy() {
    if (bridge != null) bridge.onDestroy();
    super.onDestroy();
  }
}
