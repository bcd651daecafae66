package xyz.zenvomex.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import xyz.zenvomex.app.widgets.WidgetStore;

/**
 * Saves the automatic backup to a file the user can find in their file
 * manager, at Documents/ZenvoMex/zenvomex-backup.json, and exports files to
 * Downloads. Both go through MediaStore and need Android 10 or later.
 */
@CapacitorPlugin(name = "Backup")
public class BackupPlugin extends Plugin {

  private static final String NAME = "zenvomex-backup.json";
  private static final String FOLDER = Environment.DIRECTORY_DOCUMENTS + "/ZenvoMex";

  // Remembers the URI of the backup file, so later saves overwrite it in place.
  private static final String PREFS = "zenvomex_backup";
  private static final String FILE_URI = "file_uri";

  /**
   * Replaces the backup with {json}, overwriting the previous file in place.
   * Resolves with the file's location.
   */
  @PluginMethod
  public void save(PluginCall call) {
    String json = call.getString("json");
    if (json == null) { call.reject("json is required"); return; }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // MediaStore's relative paths need Android 10 or later.
      call.reject("Automatic backups need Android 10 or later");
      return;
    }

    Context ctx = getContext();
    ContentResolver resolver = ctx.getContentResolver();
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

    String existing = prefs.getString(FILE_URI, null);
    // If the remembered URI can no longer be written, write() returns false and the code falls
    // through to inserting a new file below.
    if (existing != null && write(resolver, Uri.parse(existing), bytes)) {
      done(call, resolver, Uri.parse(existing));
      return;
    }

    // Either there is no file yet or writing to the remembered URI failed.
    // Insert a fresh one; keep its URI only if that write succeeds.
    ContentValues values = new ContentValues();
    values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, NAME);
    values.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/json");
    values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, FOLDER);

    try {
      // insert() may return null or throw; both cases reject the call.
      Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
      if (uri == null || !write(resolver, uri, bytes)) {
        call.reject("Couldn't write the backup file");
        return;
      }
      // The URI is stored only after a successful write. A failed insert therefore leaves the
      // previously remembered URI in place for the next save.
      prefs.edit().putString(FILE_URI, uri.toString()).apply();
      done(call, resolver, uri);
    } catch (Exception e) {
      call.reject("Couldn't write the backup file: " + e.getMessage());
    }
  }

  private static boolean write(ContentResolver resolver, Uri uri, byte[] bytes) {
    // Mode "wt" truncates before writing, so a shorter backup never leaves trailing bytes of the
    // previous one. A null stream or any exception returns false rather than throwing, so save()
    // can fall back to inserting a new file.
    try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
      if (out == null) return false;
      out.write(bytes);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static void done(PluginCall call, ContentResolver resolver, Uri uri) {
    JSObject res = new JSObject();
    res.put("location", FOLDER + "/" + nameOf(resolver, uri, NAME));
    call.resolve(res);
  }

  // The name MediaStore gave the file at {uri}: it renames a new file whose name is taken.
  private static String nameOf(ContentResolver resolver, Uri uri, String asked) {
    try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
      return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : asked;
    }
  }

  /**
   * The vault key kept in the widget store, if there is one. Resolves with an
   * empty object when no key is kept.
   */
  @PluginMethod
  public void lastVaultKey(PluginCall call) {
    JSObject res = new JSObject();
    JSONObject data = WidgetStore.sync(getContext());
    // A missing store, a missing key and an empty key all resolve with an object that has no
    // vaultKey field.
    String key = data == null ? "" : data.optString("vaultKey", "");
    if (!key.isEmpty()) {
      res.put("vaultKey", key);
    }
    call.resolve(res);
  }

  /**
   * Writes {json} to the Downloads folder under the given name.
   */
  @PluginMethod
  public void export(PluginCall call) {
    String json = call.getString("json");
    // The name defaults to the backup file name. Each call inserts a new Downloads entry, so
    // nothing is overwritten or remembered between exports.
    String name = call.getString("name", NAME);
    if (json == null) { call.reject("json is required"); return; }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // MediaStore.Downloads needs Android 10 or later.
      call.reject("Exporting needs Android 10 or later");
      return;
    }

    ContentResolver resolver = getContext().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, name);
    values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

    try {
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null || !write(resolver, uri, json.getBytes(StandardCharsets.UTF_8))) {
        call.reject("Couldn't write the file");
        return;
      }
      JSObject res = new JSObject();
      res.put("location", Environment.DIRECTORY_DOWNLOADS + "/" + nameOf(resolver, uri, name));
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Couldn't write the file: " + e.getMessage());
    }
  }
}
