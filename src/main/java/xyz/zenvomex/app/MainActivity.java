package xyz.zenvomex.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.zenvomex.app.widgets.WidgetBridgePlugin;
import xyz.zenvomex.app.widgets.WidgetStore;
import xyz.zenvomex.app.widgets.Widgets;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the app's own plugins before super.onCreate().
    registerPlugin(WidgetBridgePlugin.class);
    registerPlugin(BackupPlugin.class);
    registerPlugin(SpeechPlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    // The bridge is set up here with the plugins registered so far, so every registerPlugin() call
    // has to stay above this line.
    super.onCreate(savedInstanceState);
    // This handles a request in the launching intent. Requests that arrive while the activity
    // already exists come through onNewIntent().
    queueOpen(getIntent());

    // Back goes through the WebView's history first; after that the task is
    // moved to the back instead of the activity being finished.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
          return;
        }
        moveTaskToBack(true);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    queueOpen(intent);
  }

  // An intent may ask to open a view. The web layer may not be running yet,
  // so queue the request in the shared store.
  private void queueOpen(Intent intent) {
    if (intent == null) return;
    String view = intent.getStringExtra(Widgets.EXTRA_OPEN_VIEW);
    // Without hs_open_view the intent is not an open request and nothing is queued. hs_open_id is
    // optional.
    if (view == null) return;
    try {
      JSONObject action = new JSONObject()
        .put("type", "open")
        .put("view", view)
        .put("at", System.currentTimeMillis());
      String entryId = intent.getStringExtra(Widgets.EXTRA_OPEN_ID);
      if (entryId != null && !entryId.isEmpty()) action.put("id", entryId);
      // The action is queued even when the bridge is already running; actionsWaiting() below only
      // signals the plugin to read the store.
      WidgetStore.addAction(this, action);
    } catch (JSONException ignored) {
      // Nothing is queued if the action couldn't be built.
    }
    intent.removeExtra(Widgets.EXTRA_OPEN_VIEW); // don't handle the same request twice
    // If the bridge is already running, tell the plugin that actions are waiting.
    if (getBridge() == null) return;
    PluginHandle plugin = getBridge().getPlugin("WidgetBridge");
    if (plugin != null && plugin.getInstance() instanceof WidgetBridgePlugin) {
      ((WidgetBridgePlugin) plugin.getInstance()).actionsWaiting();
    }
  }
}
