/*
 * Runs WidgetRefreshWorker against a local VaultServer that serves the temporary folder with anon
 * key "anon". v1.json holds WidgetsTest.document(), so vault key "v1" finds it. sync() stores
 * settings the way the web layer does, and a URL among them schedules the unique work WORK. run()
 * executes that work and idles the main looper so widget repaints have landed before the asserts.
 */
package xyz.zenvomex.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static xyz.zenvomex.app.Web.call;
import static xyz.zenvomex.app.Web.options;
import static xyz.zenvomex.app.widgets.HomeScreen.context;
import static xyz.zenvomex.app.widgets.HomeScreen.place;
import static xyz.zenvomex.app.widgets.HomeScreen.text;

import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vault.VaultServer;
import xyz.zenvomex.app.MainActivity;
import xyz.zenvomex.app.R;
import xyz.zenvomex.app.Web;

/** Job 16: the background refresh, against the vault server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshWorkerTest {

  /**
   * The unique name under which the app schedules its periodic refresh.
   */
  static final String WORK = "zenvomex_widget_refresh";

  @Rule
  public TemporaryFolder vaults = new TemporaryFolder();

  private HttpServer server;
  private MainActivity app;

  @Before
  public void start() throws Exception {
    Files.writeString(vaults.getRoot().toPath().resolve("v1.json"), WidgetsTest.document());
    // Port 0 takes any free port; url() reads back the one chosen.
    server = VaultServer.start(vaults.getRoot().toPath(), "anon", 0);
    app = Web.launch();
  }

  @After
  public void stop() {
    // Stopping after each test frees the port and its thread.
    server.stop(0);
  }

  /** The web layer's update with sync settings; null leaves a setting out. */
  void sync(String url, String anonKey, String vaultKey) throws Exception {
    // putOpt leaves a null value out, so that setting is missing from the stored sync settings.
    JSONObject sync = new JSONObject().putOpt("url", url).putOpt("anonKey", anonKey).putOpt("vaultKey", vaultKey);
    call(app, "WidgetBridge", "update", options("data", "{}", "sync", sync.toString())).value();
  }

  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  Worker.Result run() throws Exception {
    Worker.Result result = WorkManager.getInstance(context()).runUniqueWork(WORK);
    Web.idle();
    return result;
  }

  @Test
  public void aSyncUrlSchedulesOnePeriodicRefresh() throws Exception {
    sync(null, "anon", "v1");
    // Without a URL no work is scheduled.
    assertNull(WorkManager.getInstance(context()).getUniqueWork(WORK));
    sync(url(), "anon", "v1");
    PeriodicWorkRequest work = WorkManager.getInstance(context()).getUniqueWork(WORK);
    assertEquals(WidgetRefreshWorker.class, work.getWorkerClass());
    // The work repeats every 30 minutes and needs a connected network.
    assertEquals(TimeUnit.MINUTES.toMillis(30), work.getRepeatIntervalMillis());
    assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
    sync(url(), "anon", "v2");
    // Changing only the vault key keeps the same scheduled request.
    assertSame(work, WorkManager.getInstance(context()).getUniqueWork(WORK));
  }

  @Test
  public void theRefreshFetchesTheVaultAndRepaintsTheWidgets() throws Exception {
    // Widgets are placed before the run so the refresh has something to repaint.
    int todo = place(TodoWidgetProvider.class);
    int projects = place(ProjectsWidgetProvider.class);
    sync(url(), "anon", "v1");
    assertEquals(Worker.Result.SUCCESS, run());

    // After the fetch the to-do widget shows "Home" and the projects widget shows 2.
    assertEquals("Home", text(todo, R.id.widget_title));
    assertEquals("2", text(projects, R.id.widget_subtitle));
    JSONObject stored = WidgetStore.data(context());
    JSONObject note = stored.getJSONArray("notes").getJSONObject(0);
    assertEquals("Big plan", note.getString("preview"));
    // Stored notes keep a preview and drop their content.
    assertFalse(note.has("content"));
    // Each stored task is cut down to five fields.
    assertEquals(5, stored.getJSONArray("tasks").getJSONObject(0).length());
  }

  @Test
  public void failedOrImpossibleFetchesLeaveTheWidgetsAlone() throws Exception {
    sync(url(), "wrong", "v1");
    // A wrong anon key is answered with 401, and the run asks to retry while leaving the store at
    // "{}".
    assertEquals("HTTP 401", Worker.Result.RETRY, run());
    assertEquals("{}", WidgetStore.data(context()).toString());
    sync(url(), "anon", "nobody");
    // An unknown vault key is not retried.
    assertEquals(Worker.Result.SUCCESS, run());
    // Without one of the settings nothing is asked, not even a server that isn't there.
    server.stop(0);
    // With the server stopped, each missing or empty setting still gives SUCCESS, so no request
    // was made.
    sync(url(), null, "v1");
    assertEquals(Worker.Result.SUCCESS, run());
    sync(url(), "anon", "");
    assertEquals(Worker.Result.SUCCESS, run());
    sync("", "anon", "v1");
    assertEquals(Worker.Result.SUCCESS, run());
    assertEquals("{}", WidgetStore.data(context()).toString());
  }

  @Test
  public void aRefusedFetchClosesItsConnection() throws Exception {
    // A bare socket on loopback with a backlog of 1, so the exact moment the client hangs up can
    // be seen.
    try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      sync("http://127.0.0.1:" + raw.getLocalPort(), "anon", "v1");
      // Answers 503 and then waits for the app to hang up: -1 once it does.
      CompletableFuture<Integer> hangUp = CompletableFuture.supplyAsync(() -> {
        try (Socket socket = raw.accept()) {
          // The two-second timeout keeps a client that never hangs up from stalling the test; the
          // exception then yields 0 and fails the check.
          socket.setSoTimeout(2000);
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          int length = 0;
          // Headers are read up to the blank line, keeping any body length. "Content-Length:
          // 12".substring(15) is " 12", which trims to 12.
          for (String line; !(line = in.readLine()).isEmpty(); ) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
          }
          in.skip(length);
          socket.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 4\r\n\r\nBusy".getBytes(StandardCharsets.UTF_8));
          // read gives -1 only once the app has closed its side.
          return in.read();
        } catch (Exception e) {
          return 0;
        }
      });
      // A 503 makes the run ask to retry.
      assertEquals(Worker.Result.RETRY, run());
      assertEquals(-1, (int) hangUp.get());
    }
  }
}
