/*
 * Launches MainActivity through the Web helpers and checks four things: the Capacitor bridge comes
 * up, open requests reach WidgetBridge, back is handled, and AppUpdate reports the version. Each
 * test builds its own activity. Web.call runs the plugin method and idles the main looper, so
 * every answer is already in when the asserts read it.
 */
package xyz.zenvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.zenvomex.app.Web.call;
import static xyz.zenvomex.app.Web.launch;
import static xyz.zenvomex.app.Web.options;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 4: the app starts, takes open requests, handles back and reports its version. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void startsTheBridgeWithThePlugins() {
    MainActivity app = launch();
    // getPlugin gives null for a name that is not registered, and the name doubles as the failure
    // message so the missing plug-in is named.
    for (String name : new String[] {"WidgetBridge", "Backup", "Speech", "AppUpdate"}) {
      assertNotNull(name, app.getBridge().getPlugin(name));
    }
    // The WebView's last loaded URL must be the bridge's app URL by the end of setup.
    assertEquals(Bridge.APP_URL, shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
  }

  @Test
  public void queuesOpenRequestsFromLaunchAndNewIntents() throws Exception {
    MainActivity app = launch(new Intent().putExtra("hs_open_view", "projects").putExtra("hs_open_id", "p1"));
    // An "actions" listener is resolved once per queued event; one resolve right after adding it
    // shows the launch request was held until someone listened.
    Web.Answer listener = call(app, "WidgetBridge", "addListener", options("eventName", "actions"));
    assertEquals("the event kept until the web side listens", 1, listener.resolved.size());

    // An empty id still queues an open request. The next intent has no view, and the count only
    // reaching 2 shows it queues nothing.
    app.onNewIntent(new Intent().putExtra("hs_open_view", "tasks").putExtra("hs_open_id", ""));
    app.onNewIntent(new Intent().putExtra("hs_open_id", "ignored"));
    assertEquals(2, listener.resolved.size());

    // takeActions hands the queue back as a JSON string under "actions", so it is parsed before
    // reading entries.
    JSONArray actions = new JSONArray(call(app, "WidgetBridge", "takeActions", options()).value().getString("actions"));
    assertEquals(2, actions.length());
    JSONObject first = actions.getJSONObject(0);
    assertEquals("open", first.getString("type"));
    assertEquals("projects", first.getString("view"));
    assertEquals("p1", first.getString("id"));
    assertTrue(first.getLong("at") > 0);
    assertEquals("tasks", actions.getJSONObject(1).getString("view"));
    assertFalse("an empty id adds none", actions.getJSONObject(1).has("id"));
    // A second take returns "[]": taking the actions empties the queue.
    assertEquals("[]", call(app, "WidgetBridge", "takeActions", options()).value().getString("actions"));
  }

  @Test
  public void backGoesThroughHistoryThenMovesTheTaskBack() {
    MainActivity app = launch();
    ShadowWebView webView = shadowOf(app.getBridge().getWebView());
    // With history, back calls goBack once and the task stays in front.
    webView.setCanGoBack(true);
    app.onBackPressed();
    assertEquals(1, webView.getGoBackInvocations());
    assertFalse(shadowOf(app).isTaskMovedToBack());

    // Without history, back moves the task behind instead of finishing the activity, and goBack is
    // not called again.
    webView.setCanGoBack(false);
    app.onBackPressed();
    assertEquals(1, webView.getGoBackInvocations());
    assertTrue(shadowOf(app).isTaskMovedToBack());
    assertFalse(app.isFinishing());
  }

  @Test
  public void appUpdateInfoReadsTheManifestVersion() throws Exception {
    // "1.0.0" and 1 are the version name and code the app is built with here.
    JSONObject info = call(launch(), "AppUpdate", "info", options()).value();
    assertEquals("1.0.0", info.getString("version"));
    assertEquals(1, info.getLong("versionCode"));
  }
}
