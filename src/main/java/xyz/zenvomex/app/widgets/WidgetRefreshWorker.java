/*
 * Refreshes the widget cache in the background. doWork reads the saved sync config from
 * WidgetStore and posts the vault key to the vault_get RPC under the configured URL. It trims the
 * returned snapshot with summarize, stores it through WidgetStore.saveData, and then asks every
 * widget to redraw. A missing config ends the run as a success, while any failure while fetching,
 * parsing or saving asks WorkManager to retry.
 */
package xyz.zenvomex.app.widgets;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetRefreshWorker extends Worker {
  public WidgetRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    JSONObject sync = WidgetStore.sync(context);
    String supabaseUrl = sync.optString("url", "");
    String anonKey = sync.optString("anonKey", "");
    String vaultKey = sync.optString("vaultKey", "");
    // All three values are needed for the request. Ending with success rather than retry lets the
    // periodic schedule simply wait for its next run instead of retrying a job that cannot work
    // until a config is saved.
    if (supabaseUrl.isEmpty() || anonKey.isEmpty() || vaultKey.isEmpty()) return Result.success();

    try {
      JSONObject payload = new JSONObject().put("vault_key", vaultKey);
      String raw = post(supabaseUrl + "/rest/v1/rpc/vault_get", anonKey, payload.toString());
      // The response must be a JSON object. If it is an array or not JSON at all, the constructor
      // throws and the run is retried; a reply without a "data" object is treated as nothing to
      // store.
      JSONObject data = new JSONObject(raw).optJSONObject("data");
      if (data == null) return Result.success();
      // The snapshot is saved before updateAll so the redrawn widgets read the new data.
      WidgetStore.saveData(context, summarize(data).toString());
      Widgets.updateAll(context);
      return Result.success();
    } catch (Exception error) {
      // Any exception counts here, including a timeout, a non-2xx status from post, or a JSON
      // error.
      return Result.retry();
    }
  }

  /**
   * Reduce the fetched snapshot to what the widgets render. Lists, todos and
   * projects are kept whole; tasks keep only their shown fields and notes are
   * reduced to a preview.
   */
  static JSONObject summarize(JSONObject src) throws Exception {
    JSONObject out = new JSONObject();
    // A missing array is stored as an empty one, so WidgetStore readers always find an array under
    // these keys.
    out.put("todoLists", src.optJSONArray("todoLists") == null ? new JSONArray() : src.optJSONArray("todoLists"));
    out.put("todos", src.optJSONArray("todos") == null ? new JSONArray() : src.optJSONArray("todos"));
    out.put("projects", src.optJSONArray("projects") == null ? new JSONArray() : src.optJSONArray("projects"));
    JSONArray tasks = new JSONArray();
    JSONArray srcTasks = src.optJSONArray("tasks");
    if (srcTasks != null) {
      for (int i = 0; i < srcTasks.length(); i++) {
        JSONObject task = srcTasks.optJSONObject(i);
        if (task == null) continue;
        // Only these fields are kept; a missing string becomes "" and a missing createdAt becomes
        // 0. Entries that are not objects are skipped.
        tasks.put(new JSONObject()
            .put("id", task.optString("id"))
            .put("projectId", task.optString("projectId"))
            .put("title", task.optString("title"))
            .put("done", task.optBoolean("done"))
            .put("createdAt", task.optLong("createdAt")));
      }
    }
    out.put("tasks", tasks);
    JSONArray notes = new JSONArray();
    JSONArray srcNotes = src.optJSONArray("notes");
    if (srcNotes != null) {
      for (int i = 0; i < srcNotes.length(); i++) {
        JSONObject note = srcNotes.optJSONObject(i);
        if (note == null) continue;
        // The preview is worked out here, so the stored snapshot holds no note content. kind falls
        // back to "idea" and projectId to "".
        notes.put(new JSONObject()
            .put("id", note.optString("id"))
            .put("title", note.optString("title"))
            .put("preview", WidgetStore.preview(note))
            .put("color", note.optString("color"))
            .put("kind", note.optString("kind", "idea"))
            .put("status", note.optString("status"))
            .put("projectId", note.optString("projectId", ""))
            .put("updatedAt", note.optLong("updatedAt")));
      }
    }
    out.put("notes", notes);
    return out;
  }

  /**
   * Sends the key both as the apikey header and as a bearer token. It allows 15 s to connect and
   * 20 s to read.
   */
  private static String post(String url, String apiKey, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("apikey", apiKey);
    connection.setRequestProperty("Authorization", "Bearer " + apiKey);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    int status = connection.getResponseCode();
    // A status outside 200–299 is turned into an exception, which doWork maps to a retry.
    if (status < 200 || status >= 300) {
      connection.disconnect();
      throw new Exception("HTTP " + status);
    }
    try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      // Copies 8 KB at a time until read reports end of stream (-1).
      for (int read; (read = in.read(buf)) > 0; ) out.write(buf, 0, read);
      return out.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }
}
