/*
 * Caches widget data as JSON strings in one private SharedPreferences file. Keys hold the fetched
 * snapshot, an overlay of local check states keyed by item id, a queue of pending actions, the
 * sync config, and each widget's chosen list or project. toggle writes the overlay and queues an
 * action. saveData swaps in a new snapshot but keeps overlay entries whose toggle is still queued,
 * and takeActions drains the queue. The readers rebuild widget rows from the snapshot on every
 * call, letting the overlay override stored done flags. The synchronized methods share the class
 * lock, so their read-modify-write of the overlay and queue don't interleave within the process.
 */
package xyz.zenvomex.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetStore {
  private static final String PREFS = "zenvomex_widgets";
  private static final String DATA = "data";
  private static final String OVERLAY = "overlay";
  private static final String ACTIONS = "actions";
  private static final String SYNC = "sync";
  private static final String LIST_FOR = "todo_list_";
  private static final String PROJECT_FOR = "project_tasks_";

  private WidgetStore() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static synchronized void saveData(Context context, String json) {
    // A fresh fetch replaces the overlay, except for toggles that are still
    // queued locally; those are kept so they aren't reverted before they're sent.
    JSONObject overlay = readObject(context, OVERLAY);
    JSONObject kept = new JSONObject();
    // Example: a queued toggle for "t1" with overlay {"t1":true,"t2":false} keeps {"t1":true}; the
    // fresh snapshot then decides "t2".
    for (String id : pendingToggleIds(context)) {
      if (overlay.has(id)) {
        // getBoolean throws if the value is not a boolean, and such an entry is dropped.
        try { kept.put(id, overlay.getBoolean(id)); } catch (JSONException ignored) {}
      }
    }
    // Snapshot and overlay go in one edit, so readers never see the new data with the old overlay.
    prefs(context).edit().putString(DATA, json).putString(OVERLAY, kept.toString()).apply();
  }

  public static JSONObject data(Context context) {
    return readObject(context, DATA);
  }

  public static void saveSync(Context context, String json) {
    // null is stored as "", which readObject turns into an empty config.
    prefs(context).edit().putString(SYNC, json == null ? "" : json).apply();
  }

  public static JSONObject sync(Context context) {
    return readObject(context, SYNC);
  }

  public static List<ListInfo> lists(Context context) {
    List<ListInfo> result = new ArrayList<>();
    JSONArray array = data(context).optJSONArray("todoLists");
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item == null) continue;
      String title = item.optString("title", "").trim();
      // Blank titles become "Untitled list". A missing or unparsable colour uses the fallback.
      result.add(new ListInfo(item.optString("id"), title.isEmpty() ? "Untitled list" : title,
          Widgets.parseColor(item.optString("color"), 0xFF007AFF)));
    }
    return result;
  }

  public static ListInfo listFor(Context context, int appWidgetId) {
    String id = prefs(context).getString(LIST_FOR + appWidgetId, null);
    List<ListInfo> lists = lists(context);
    // Falls back to the first list when nothing is saved for this widget or the saved list no
    // longer exists. It returns null only when there are no lists.
    for (ListInfo list : lists) if (list.id.equals(id)) return list;
    return lists.isEmpty() ? null : lists.get(0);
  }

  public static void pickList(Context context, int appWidgetId, String listId) {
    prefs(context).edit().putString(LIST_FOR + appWidgetId, listId).apply();
  }

  // Drops this widget's stored list and project choice; the list or project
  // itself stays.
  public static void forgetWidget(Context context, int appWidgetId) {
    prefs(context).edit()
        .remove(LIST_FOR + appWidgetId)
        .remove(PROJECT_FOR + appWidgetId)
        .apply();
  }

  /**
   * Returns the items of one list with unchecked rows first, then checked ones. Both groups keep
   * the sort order, and the checked state is taken from the overlay when it has the id.
   */
  public static List<Item> items(Context context, String listId) {
    List<Item> open = new ArrayList<>();
    List<Item> done = new ArrayList<>();
    JSONArray array = data(context).optJSONArray("todos");
    JSONObject overlay = readObject(context, OVERLAY);
    if (array == null || listId == null) return open;
    List<JSONObject> source = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item != null && listId.equals(item.optString("listId"))) source.add(item);
    }
    Collections.sort(source, (a, b) -> {
      // Sorted by "order" (missing counts as 0), with ties broken by createdAt. For example,
      // orders 2 and 1 come out as 1 then 2.
      int order = Double.compare(a.optDouble("order", 0), b.optDouble("order", 0));
      return order != 0 ? order : Long.compare(a.optLong("createdAt"), b.optLong("createdAt"));
    });
    for (JSONObject item : source) {
      String id = item.optString("id");
      boolean checked = overlay.has(id) ? overlay.optBoolean(id) : item.optBoolean("done");
      Item row = new Item(id, item.optString("text", ""), checked);
      (checked ? done : open).add(row);
    }
    open.addAll(done);
    return open;
  }

  public static List<ListInfo> projectLists(Context context) {
    List<ListInfo> result = new ArrayList<>();
    for (Row row : projects(context)) result.add(new ListInfo(row.id, row.title, row.color));
    return result;
  }

  /**
   * Same fallback as listFor, but over projects.
   */
  public static ListInfo projectFor(Context context, int appWidgetId) {
    String id = prefs(context).getString(PROJECT_FOR + appWidgetId, null);
    List<ListInfo> lists = projectLists(context);
    for (ListInfo list : lists) if (list.id.equals(id)) return list;
    return lists.isEmpty() ? null : lists.get(0);
  }

  public static void pickProject(Context context, int appWidgetId, String projectId) {
    prefs(context).edit().putString(PROJECT_FOR + appWidgetId, projectId).apply();
  }

  public static List<Item> tasks(Context context, String projectId) {
    List<Item> open = new ArrayList<>();
    List<Item> done = new ArrayList<>();
    JSONArray array = data(context).optJSONArray("tasks");
    JSONObject overlay = readObject(context, OVERLAY);
    if (array == null || projectId == null) return open;
    List<JSONObject> source = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      // Tasks without an id are skipped, because the overlay is keyed by id.
      if (item == null || !projectId.equals(item.optString("projectId")) || item.optString("id").isEmpty()) continue;
      source.add(item);
    }
    // Tasks are ordered only by createdAt, oldest first.
    Collections.sort(source, (a, b) -> Long.compare(a.optLong("createdAt"), b.optLong("createdAt")));
    for (JSONObject item : source) {
      String id = item.optString("id");
      boolean checked = overlay.has(id) ? overlay.optBoolean(id) : item.optBoolean("done");
      Item row = new Item(id, item.optString("title", ""), checked);
      (checked ? done : open).add(row);
    }
    open.addAll(done);
    return open;
  }

  /**
   * The new state shows at once through the overlay and is also queued for the next sync, both in
   * one edit.
   */
  public static synchronized void toggle(Context context, String id, boolean done) {
    JSONObject overlay = readObject(context, OVERLAY);
    try {
      overlay.put(id, done);
    } catch (JSONException ignored) {}
    // Queue the toggle as an action for the next sync.
    JSONObject event = new JSONObject();
    try {
      event.put("type", "toggle");
      event.put("id", id);
      event.put("done", done);
      // Time in milliseconds since the epoch.
      event.put("at", System.currentTimeMillis());
    } catch (JSONException ignored) {}
    JSONArray actions = readArray(context, ACTIONS);
    actions.put(event);
    prefs(context).edit().putString(OVERLAY, overlay.toString()).putString(ACTIONS, actions.toString()).apply();
  }

  /**
   * Queue a mutation for the next sync. Unlike {@link #toggle} no local overlay
   * is updated.
   */
  public static synchronized void addAction(Context context, JSONObject event) {
    JSONArray actions = readArray(context, ACTIONS);
    actions.put(event);
    prefs(context).edit().putString(ACTIONS, actions.toString()).apply();
  }

  /** The ids whose pending toggle should survive a fresh fetch. */
  private static List<String> pendingToggleIds(Context context) {
    List<String> ids = new ArrayList<>();
    JSONArray array = readArray(context, ACTIONS);
    for (int i = 0; i < array.length(); i++) {
      JSONObject event = array.optJSONObject(i);
      // An id toggled several times appears more than once, which saveData tolerates.
      if (event != null && "toggle".equals(event.optString("type"))) ids.add(event.optString("id"));
    }
    return ids;
  }

  /**
   * Returns the queued actions as JSON text and resets the queue to "[]". Being synchronized keeps
   * toggle and addAction from adding an action between the read and the reset.
   */
  public static synchronized String takeActions(Context context) {
    String json = readArray(context, ACTIONS).toString();
    prefs(context).edit().putString(ACTIONS, "[]").apply();
    return json;
  }

  /**
   * Builds one row per project, newest updatedAt first. A project's detail is "2 of 5 tasks done"
   * when it has tasks; otherwise it counts the notes linked to it as "1 item" or "3 items".
   */
  public static List<Row> projects(Context context) {
    JSONObject root = data(context);
    JSONObject overlay = readObject(context, OVERLAY);
    Map<String, int[]> counts = new HashMap<>();
    JSONArray tasks = root.optJSONArray("tasks");
    if (tasks != null) {
      for (int i = 0; i < tasks.length(); i++) {
        JSONObject task = tasks.optJSONObject(i);
        if (task == null) continue;
        int[] count = counts.get(task.optString("projectId"));
        // count[0] holds done tasks and count[1] all tasks for a project. Tasks without a
        // projectId are grouped under "".
        if (count == null) counts.put(task.optString("projectId"), count = new int[2]);
        count[1]++;
        String id = task.optString("id");
        // Parsed as (!id.isEmpty() && overlay.has(id)) ? overlay : stored flag, so tasks without
        // an id always use their stored flag.
        boolean done = !id.isEmpty() && overlay.has(id) ? overlay.optBoolean(id) : task.optBoolean("done");
        if (done) count[0]++;
      }
    }
    Map<String, Integer> notes = new HashMap<>();
    JSONArray noteArray = root.optJSONArray("notes");
    if (noteArray != null) {
      for (int i = 0; i < noteArray.length(); i++) {
        JSONObject note = noteArray.optJSONObject(i);
        String projectId = note == null ? "" : note.optString("projectId", "");
        // Notes with no projectId are not counted.
        if (!projectId.isEmpty()) notes.put(projectId, (notes.containsKey(projectId) ? notes.get(projectId) : 0) + 1);
      }
    }
    List<Row> result = new ArrayList<>();
    JSONArray array = root.optJSONArray("projects");
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item == null) continue;
      String id = item.optString("id");
      // A project with no tasks gets zero counts and so shows its note count.
      int[] count = counts.containsKey(id) ? counts.get(id) : new int[2];
      int noteCount = notes.containsKey(id) ? notes.get(id) : 0;
      String detail = count[1] > 0 ? count[0] + " of " + count[1] + " tasks done"
          : noteCount + (noteCount == 1 ? " item" : " items");
      String name = item.optString("name", "").trim();
      result.add(new Row("project", id, name.isEmpty() ? "Untitled project" : name, detail,
          Widgets.parseColor(item.optString("color"), 0xFF007AFF), item.optLong("updatedAt"), count[0], count[1]));
    }
    Collections.sort(result, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
    return result;
  }

  /**
   * The "latest" feed: notes, projects and todo lists together, newest first,
   * capped at 12 rows. Archived notes are left out.
   */
  public static List<Row> latest(Context context) {
    JSONObject root = data(context);
    List<Row> rows = new ArrayList<>();
    JSONArray notes = root.optJSONArray("notes");
    if (notes != null) {
      for (int i = 0; i < notes.length(); i++) {
        JSONObject note = notes.optJSONObject(i);
        if (note == null || "archived".equals(note.optString("status"))) continue;
        String title = note.optString("title", "").trim();
        // Any kind other than "note", including a missing one, is shown as "idea".
        rows.add(new Row("note".equals(note.optString("kind")) ? "note" : "idea",
            note.optString("id"), title.isEmpty() ? "Untitled" : title, preview(note),
            Widgets.parseColor(note.optString("color"), 0xFF8E8E93),
            note.optLong("updatedAt"), 0, 0));
      }
    }
    for (Row project : projects(context)) rows.add(project);
    JSONArray lists = root.optJSONArray("todoLists");
    if (lists != null) {
      for (int i = 0; i < lists.length(); i++) {
        JSONObject list = lists.optJSONObject(i);
        if (list == null) continue;
        int open = 0;
        // items already applies the overlay, so the open count matches what the list widget shows.
        for (Item item : items(context, list.optString("id"))) if (!item.done) open++;
        String title = list.optString("title", "").trim();
        rows.add(new Row("list", list.optString("id"), title.isEmpty() ? "Untitled list" : title,
            open == 0 ? "All done" : open + " to do", Widgets.parseColor(list.optString("color"), 0xFF007AFF),
            list.optLong("updatedAt"), 0, 0));
      }
    }
    Collections.sort(rows, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
    // subList returns a view backed by rows, holding the 12 newest.
    if (rows.size() > 12) return rows.subList(0, 12);
    return rows;
  }

  /**
   * Plain-text preview of a note: its {@code preview} if present, else its
   * {@code summary}, else the content with markdown stripped, cut to 140
   * characters.
   */
  static String preview(JSONObject note) {
    String explicit = note.optString("preview", "");
    if (!explicit.isEmpty()) return explicit;
    String summary = note.optString("summary", "").trim();
    if (!summary.isEmpty()) return summary;
    String body = note.optString("content", "");
    // Removes image markup, replaces links with their text, and strips leading heading, quote,
    // bullet, number and checkbox markers on each line. It then drops emphasis characters and
    // collapses whitespace, so "- [x] Buy **milk**" becomes "Buy milk".
    String text = body
        .replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", "")
        .replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
        .replaceAll("(?m)^\\s{0,3}(#{1,6}|>|[-*+]|\\d+\\.)\\s+(\\[[ xX]\\]\\s+)?", "")
        .replaceAll("[*_~`=|]+", "").replaceAll("\\s+", " ").trim();
    // The cut keeps 140 characters and adds an ellipsis, giving at most 141.
    return text.length() > 140 ? text.substring(0, 140) + "…" : text;
  }

  /**
   * A missing key or corrupt JSON yields a new empty object, so callers never get null and may
   * modify the result.
   */
  private static JSONObject readObject(Context context, String key) {
    try {
      String raw = prefs(context).getString(key, "");
      return raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  /**
   * Same fallback as readObject, for arrays.
   */
  private static JSONArray readArray(Context context, String key) {
    try {
      String raw = prefs(context).getString(key, "");
      return raw == null || raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  public static final class ListInfo {
    public final String id;
    public final String title;
    public final int color;

    ListInfo(String id, String title, int color) {
      this.id = id;
      this.title = title;
      this.color = color;
    }
  }

  public static final class Item {
    public final String id;
    public final String text;
    public final boolean done;

    Item(String id, String text, boolean done) {
      this.id = id;
      this.text = text;
      this.done = done;
    }
  }

  /**
   * kind is "project", "note", "idea" or "list". done and total are set only for project rows and
   * are 0 otherwise.
   */
  public static final class Row {
    public final String kind;
    public final String id;
    public final String title;
    public final String detail;
    public final int color;
    public final long updatedAt;
    public final int done;
    public final int total;

    Row(String kind, String id, String title, String detail, int color, long updatedAt, int done, int total) {
      this.kind = kind;
      this.id = id;
      this.title = title;
      this.detail = detail;
      this.color = color;
      this.updatedAt = updatedAt;
      this.done = done;
      this.total = total;
    }
  }
}
