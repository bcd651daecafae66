/*
 * Runs the Backup plug-in against Robolectric's ShadowContentResolver in place of MediaStore.
 * start() routes every write to ids 1 to 3 of the two tables into the files map. The asserts rely
 * on inserts getting ids 1, 2, 3 in turn. renamed() plays MediaStore giving a new file another
 * display name. The last test reads the vault key back from the sync settings that
 * WidgetBridge.update stores.
 */
package xyz.zenvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static xyz.zenvomex.app.Web.call;
import static xyz.zenvomex.app.Web.launch;
import static xyz.zenvomex.app.Web.options;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs 5 to 7: the automatic backup, exports to Downloads and the last vault key. */
@RunWith(RobolectricTestRunner.class)
public class BackupPluginTest {

  private MainActivity app;
  /**
   * The shadow records every insert, which is how the tests count new files.
   */
  private ShadowContentResolver media;
  // What MediaStore holds: the bytes last written to each URI.
  private final Map<Uri, ByteArrayOutputStream> files = new HashMap<>();

  @Before
  public void start() {
    app = launch();
    media = shadowOf(app.getContentResolver());
    // Files "external" is where save writes into Documents, and Downloads is where export writes.
    for (Uri table : new Uri[] {MediaStore.Files.getContentUri("external"), MediaStore.Downloads.EXTERNAL_CONTENT_URI}) {
      // Three ids cover the most inserts any test here makes.
      for (long id = 1; id <= 3; id++) {
        Uri uri = ContentUris.withAppendedId(table, id);
        // The supplier runs on each openOutputStream, so every write goes through open() and
        // starts from empty bytes.
        media.registerOutputStreamSupplier(uri, () -> open(uri));
      }
    }
  }

  String written(Uri table, long id) {
    // An id nobody wrote has no entry, so get gives null and toString throws a
    // NullPointerException.
    return files.get(ContentUris.withAppendedId(table, id)).toString();
  }

  // MediaStore renames a new file whose name is taken: file {id} gets {name} as it is written.
  void renamed(Uri table, long id, String name) {
    Uri uri = ContentUris.withAppendedId(table, id);
    // Registering again replaces the plain supplier for that URI. The name changes at the moment
    // the plug-in opens the file, so whatever name it reads back afterwards is the new one.
    media.registerOutputStreamSupplier(uri, () -> {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      app.getContentResolver().update(uri, values, null, null);
      return open(uri);
    });
  }

  // A new write to the file at {uri}: its bytes replace what MediaStore held.
  OutputStream open(Uri uri) {
    // A fresh buffer per open makes an overwrite replace the old bytes, not append to them.
    files.put(uri, new ByteArrayOutputStream());
    return files.get(uri);
  }

  @Test
  public void saveWritesTheBackupAndOverwritesItInPlace() {
    Uri table = MediaStore.Files.getContentUri("external");
    // With no json the call is rejected with that exact message.
    assertEquals("json is required", call(app, "Backup", "save", options()).rejected);

    // The location is RELATIVE_PATH and DISPLAY_NAME joined by "/".
    assertEquals("Documents/ZenvoMex/zenvomex-backup.json",
        call(app, "Backup", "save", options("json", "{\"v\":1}")).value().optString("location"));
    List<ShadowContentResolver.InsertStatement> inserts = media.getInsertStatements();
    assertEquals(1, inserts.size());
    ContentValues values = inserts.get(0).getContentValues();
    assertEquals("zenvomex-backup.json", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("Documents/ZenvoMex", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("application/json", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("{\"v\":1}", written(table, 1));

    // The second save reuses the remembered URI: no second insert, and id 1 now holds v2.
    call(app, "Backup", "save", options("json", "{\"v\":2}")).value();
    assertEquals(1, media.getInsertStatements().size());
    assertEquals("{\"v\":2}", written(table, 1));

    // The remembered file is gone: a new one is inserted, and remembered from then on.
    media.registerOutputStream(ContentUris.withAppendedId(table, 1), new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        // Every write to id 1 now fails, which is what drives the plug-in to insert a new file.
        throw new IOException("gone");
      }
    });
    // The new insert becomes id 2 and is renamed, so the returned location must show the name
    // MediaStore chose.
    renamed(table, 2, "zenvomex-backup (1).json");
    assertEquals("Documents/ZenvoMex/zenvomex-backup (1).json",
        call(app, "Backup", "save", options("json", "{\"v\":3}")).value().optString("location"));
    call(app, "Backup", "save", options("json", "{\"v\":4}")).value();
    // v4 lands in id 2 with still only two inserts, so the new file is now the remembered one.
    assertEquals(2, media.getInsertStatements().size());
    assertEquals("{\"v\":4}", written(table, 2));
  }

  @Test
  public void exportInsertsANewDownloadEachTime() {
    Uri table = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    // A name alone is not enough; json is still required.
    assertEquals("json is required", call(app, "Backup", "export", options("name", "x.json")).rejected);
    assertEquals("Download/notes.json",
        call(app, "Backup", "export", options("json", "[1]", "name", "notes.json")).value().optString("location"));
    // Without a name the export uses zenvomex-backup.json.
    assertEquals("Download/zenvomex-backup.json",
        call(app, "Backup", "export", options("json", "[2]")).value().optString("location"));
    // Unlike save, each export inserts a new row; the third one is id 3 and gets renamed.
    renamed(table, 3, "notes (1).json");
    assertEquals("Download/notes (1).json",
        call(app, "Backup", "export", options("json", "[3]", "name", "notes.json")).value().optString("location"));
    assertEquals("[1]", written(table, 1));
    assertEquals("[2]", written(table, 2));
    assertEquals("[3]", written(table, 3));
    ContentValues second = media.getInsertStatements().get(1).getContentValues();
    assertEquals("zenvomex-backup.json", second.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // The second export goes to RELATIVE_PATH "Download" under the default name.
    assertEquals("Download", second.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
  }

  @Test
  public void lastVaultKeyComesFromTheStoredSyncSettings() {
    // Before any update stores sync settings, the result has no vaultKey at all.
    assertFalse(call(app, "Backup", "lastVaultKey", options()).value().has("vaultKey"));
    call(app, "WidgetBridge", "update", options("data", "{}", "sync", "{\"vaultKey\":\"\"}")).value();
    // An empty stored key counts as no key.
    assertFalse(call(app, "Backup", "lastVaultKey", options()).value().has("vaultKey"));
    // sync travels as a JSON string beside data, as the web layer sends it.
    call(app, "WidgetBridge", "update", options("data", "{}", "sync", "{\"vaultKey\":\"v-42\"}")).value();
    assertEquals("v-42", call(app, "Backup", "lastVaultKey", options()).value().optString("vaultKey"));
  }
}
