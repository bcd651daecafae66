/*
 * Drives the widget layer end to end under Robolectric. Each test launches the app and pushes a
 * JSON document through the WidgetBridge plug-in's update call, as the web layer would. It then
 * places a widget with HomeScreen and reads back the texts, rows and intents it renders. Tapping a
 * row queues a toggle in WidgetStore. Later updates keep showing that toggle until takeActions
 * drains the queue, so tests that tap must take the actions before expecting fresh data to show
 * again.
 */
package xyz.zenvomex.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.zenvomex.app.Web.call;
import static xyz.zenvomex.app.Web.options;
import static xyz.zenvomex.app.widgets.HomeScreen.context;
import static xyz.zenvomex.app.widgets.HomeScreen.fillIn;
import static xyz.zenvomex.app.widgets.HomeScreen.place;
import static xyz.zenvomex.app.widgets.HomeScreen.rows;
import static xyz.zenvomex.app.widgets.HomeScreen.show;
import static xyz.zenvomex.app.widgets.HomeScreen.tap;
import static xyz.zenvomex.app.widgets.HomeScreen.text;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.zenvomex.app.MainActivity;
import xyz.zenvomex.app.R;
import xyz.zenvomex.app.Web;

/** Jobs 9 to 13 and 15: the widget document and the four widgets, fed as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  /**
   * One minute in milliseconds, the step between the fixture's edit times.
   */
  static final long MINUTE = 60_000;

  /** Lists, to-dos, projects, tasks and notes, edited 1 to 6 minutes ago. */
  static String document() {
    // Times are relative to the clock so that relative ages such as "ago" and the newest-first
    // order hold whenever the tests run.
    long now = System.currentTimeMillis();
    // The format indices set the edit order: %1$d (one minute ago) goes to Garden and to the
    // archived note Old, then Plan, Home, Book, Work and Chapter follow at 2 to 6 minutes. Single
    // quotes become double quotes only after the text is built; the substituted numbers carry no
    // quotes.
    return String.format(("{'todoLists':[{'id':'l1','title':'Home','color':'#FF3B30','updatedAt':%3$d},"
        + "{'id':'l2','title':'Work','updatedAt':%5$d}],"
        + "'todos':[{'id':'t1','listId':'l1','text':'Milk','order':2},{'id':'t2','listId':'l1','text':'Eggs','order':1},"
        + "{'id':'t3','listId':'l1','text':'Bread','done':true},{'id':'t4','listId':'l2','text':'Mail','done':true}],"
        + "'projects':[{'id':'p1','name':'Garden','color':'#34C759','updatedAt':%1$d},{'id':'p2','name':'Book','updatedAt':%4$d}],"
        + "'tasks':[{'id':'k1','projectId':'p1','title':'Dig','createdAt':2},"
        + "{'id':'k2','projectId':'p1','title':'Plant','createdAt':1,'done':true}],"
        + "'notes':[{'id':'n1','title':'Plan','content':'# Big **plan**','updatedAt':%2$d},"
        + "{'id':'n2','title':'Old','status':'archived','updatedAt':%1$d},"
        + "{'id':'n3','kind':'note','title':'Chapter','projectId':'p2','summary':'Sum','updatedAt':%6$d}]}").replace('\'', '"'),
        now - MINUTE, now - 2 * MINUTE, now - 3 * MINUTE, now - 4 * MINUTE, now - 5 * MINUTE, now - 6 * MINUTE);
  }

  /**
   * A fresh activity per test, set by launch() before each one.
   */
  private MainActivity app;

  @Before
  public void launch() {
    app = Web.launch();
  }

  /**
   * Fails the test when the bridge rejects the call; rejected holds the message, as the
   * missing-data case shows.
   */
  void update(String data) {
    Web.Answer answer = call(app, "WidgetBridge", "update", options("data", data));
    assertNull(answer.rejected);
  }

  /**
   * Renders each row with show() and reads one view's text, keeping the rows' order.
   */
  static List<String> texts(List<RemoteViews> rows, int viewId) {
    List<String> texts = new ArrayList<>();
    for (RemoteViews row : rows) texts.add(text(show(row), viewId));
    return texts;
  }

  @Test
  public void widgetBridgeUpdateStoresTheDocumentAndRepaints() {
    int widget = place(TodoWidgetProvider.class);
    // Without a data option the call is rejected, and the widget still shows its default title.
    assertEquals("data is required", call(app, "WidgetBridge", "update", options()).rejected);
    assertEquals("To-do", text(widget, R.id.widget_title));
    update(document());
    // The same widget repaints on update without being placed again, picking the first list.
    assertEquals("Home", text(widget, R.id.widget_title));
  }

  @Test
  public void todoWidgetShowsTheListAndTicksARow() throws Exception {
    update(document());
    int widget = place(TodoWidgetProvider.class);
    View shown = shadowOf(HomeScreen.manager()).getViewFor(widget);
    assertEquals("Home", text(shown, R.id.widget_title));
    // Counts only the undone to-dos of l1 (Milk and Eggs); Bread is done.
    assertEquals("2 to do", text(shown, R.id.widget_subtitle));
    // The list colour #FF3B30 is expected with full alpha as the dot's tint.
    assertEquals(0xFFFF3B30, ((PorterDuffColorFilter) ((ImageView) shown.findViewById(R.id.widget_dot)).getColorFilter()).getColor());
    List<RemoteViews> rows = rows(widget);
    // Open rows sort by order (Eggs 1, Milk 2), with the done Bread after them.
    assertEquals(List.of("Eggs", "Milk", "Bread"), texts(rows, R.id.item_text));
    CharSequence done = ((TextView) show(rows.get(2)).findViewById(R.id.item_text)).getText();
    // A done row carries exactly one strikethrough span over its text.
    assertEquals(1, ((Spanned) done).getSpans(0, done.length(), StrikethroughSpan.class).length);
    // Both the header and the action button open the app's tasks view on list l1.
    for (int opener : new int[] {R.id.widget_header, R.id.widget_action}) {
      shown.findViewById(opener).performClick();
      Intent open = shadowOf(context()).getNextStartedActivity();
      assertEquals("tasks", open.getStringExtra("hs_open_view"));
      assertEquals("l1", open.getStringExtra("hs_open_id"));
    }

    // Ticking Milk drops the count to 1 and moves Milk below Bread.
    tap(widget, rows.get(1));
    assertEquals("1 to do", text(widget, R.id.widget_subtitle));
    assertEquals(List.of("Eggs", "Bread", "Milk"), texts(rows(widget), R.id.item_text));
    update(document());
    // The same document again still shows the tick, because the toggle waits in the queue.
    assertEquals("a queued toggle outlives a new document", "1 to do", text(widget, R.id.widget_subtitle));
    // takeActions returns the queue as JSON text; its first entry records t1 as done.
    JSONObject toggle = new JSONArray(WidgetStore.takeActions(context())).getJSONObject(0);
    assertEquals("t1", toggle.getString("id"));
    assertTrue(toggle.getBoolean("done"));
    // With the queue drained, the unchanged document shows both to-dos open again.
    update(document());
    assertEquals("2 to do", text(widget, R.id.widget_subtitle));
  }

  @Test
  public void checklistWidgetsWithNothingToShow() {
    // A blank title and a missing project name fall back to "Untitled"; no to-dos or tasks give
    // "Empty" and "No tasks".
    update("{'todoLists':[{'id':'l9','title':' '}],'projects':[{'id':'p9'}]}".replace('\'', '"'));
    int todo = place(TodoWidgetProvider.class);
    int tasks = place(ProjectTasksWidgetProvider.class);
    assertEquals("Untitled list", text(todo, R.id.widget_title));
    assertEquals("Empty", text(todo, R.id.widget_subtitle));
    assertEquals("Untitled project", text(tasks, R.id.widget_title));
    assertEquals("No tasks", text(tasks, R.id.widget_subtitle));

    // An empty document leaves nothing to pick: the title falls back, the subtitle is hidden and
    // the empty text invites the user to make a list.
    update("{}");
    assertEquals("To-do", text(todo, R.id.widget_title));
    assertEquals(View.GONE, shadowOf(HomeScreen.manager()).getViewFor(todo).findViewById(R.id.widget_subtitle).getVisibility());
    assertEquals("No lists yet. Tap to make one in ZenvoMex.", text(todo, R.id.widget_empty));
  }

  @Test
  public void projectTasksWidgetTicksThroughTheTodoToggle() throws Exception {
    update(document());
    int widget = place(ProjectTasksWidgetProvider.class);
    // p1 is the first project; k1 is open and k2 done, so one is left to do and the open task is
    // listed first.
    assertEquals("Garden", text(widget, R.id.widget_title));
    assertEquals("1 to do", text(widget, R.id.widget_subtitle));
    List<RemoteViews> rows = rows(widget);
    assertEquals(List.of("Dig", "Plant"), texts(rows, R.id.item_text));

    tap(widget, rows.get(0));
    assertEquals("All done", text(widget, R.id.widget_subtitle));
    // A task tick goes into the same action queue as a to-do tick, keyed by the task id.
    assertEquals("k1", new JSONArray(WidgetStore.takeActions(context())).getJSONObject(0).getString("id"));
  }

  @Test
  public void projectsWidgetShowsProgressAndOpensAProject() throws Exception {
    update(document());
    // Ticking k1 directly, before placing, makes Garden 2 of 2 done, so its row shows 100% with
    // the progress bar visible.
    WidgetStore.toggle(context(), "k1", true);
    int widget = place(ProjectsWidgetProvider.class);
    // The subtitle counts the projects.
    assertEquals("2", text(widget, R.id.widget_subtitle));
    List<RemoteViews> rows = rows(widget);
    assertEquals(List.of("Garden", "Book"), texts(rows, R.id.item_title));
    View garden = show(rows.get(0));
    assertEquals("2 of 2 tasks done", text(garden, R.id.item_detail));
    assertEquals("100%", text(garden, R.id.item_time));
    assertEquals(View.VISIBLE, garden.findViewById(R.id.item_progress).getVisibility());
    View book = show(rows.get(1));
    // Book has no tasks but one note (n3) linked to it, so it shows an item count and hides the
    // progress bar.
    assertEquals("1 item", text(book, R.id.item_detail));
    assertEquals(View.GONE, book.findViewById(R.id.item_progress).getVisibility());

    tap(widget, rows.get(0));
    assertEquals("p1", shadowOf(context()).getNextStartedActivity().getStringExtra("hs_open_id"));
  }

  @Test
  public void latestWidgetMixesNewestFirst() throws Exception {
    update(document());
    int widget = place(LatestWidgetProvider.class);
    List<RemoteViews> rows = rows(widget);
    // Lists, projects and notes are merged by updatedAt, newest first. Old is left out although it
    // is as new as Garden, because it is archived. Work has only a done to-do, so it reads "All
    // done". Plan has no kind, shows as "Idea" and is previewed from its markdown content. Chapter
    // is a "Note" previewed from its summary.
    assertEquals(List.of("Garden", "Plan", "Home", "Book", "Work", "Chapter"), texts(rows, R.id.item_title));
    assertEquals(List.of("Project · 1 of 2 tasks done", "Idea · Big plan", "List · 2 to do", "Project · 1 item",
        "List · All done", "Note · Sum"), texts(rows, R.id.item_detail));
    assertTrue(text(show(rows.get(0)), R.id.item_time).endsWith("ago"));
    // An idea row's fill-in intent opens the ideas view on that note.
    assertEquals("ideas", fillIn(rows.get(1)).getStringExtra("hs_open_view"));
    assertEquals("n1", fillIn(rows.get(1)).getStringExtra("hs_open_id"));

    JSONArray notes = new JSONArray();
    // Thirteen notes with updatedAt 1 to 13: only twelve rows are kept, and n12 (updatedAt 13)
    // comes first.
    for (int i = 0; i < 13; i++) notes.put(new JSONObject().put("id", "n" + i).put("updatedAt", i + 1));
    update(new JSONObject().put("notes", notes).toString());
    rows = rows(widget);
    assertEquals(12, rows.size());
    assertEquals("n12", fillIn(rows.get(0)).getStringExtra("hs_open_id"));
  }

  @Test
  public void notePreviewFallsBackFromPreviewToSummaryToPlainContent() throws Exception {
    // preview wins over summary, and a summary is trimmed before content is tried.
    assertEquals("Given", WidgetStore.preview(new JSONObject().put("preview", "Given").put("summary", "S")));
    assertEquals("Sum", WidgetStore.preview(new JSONObject().put("summary", " Sum ").put("content", "C")));
    // Markdown is reduced to text: heading marks, the image, the checkbox marker, link targets and
    // strikethrough marks go, and the lines join with spaces.
    assertEquals("Title a link done", WidgetStore.preview(new JSONObject()
        .put("content", "## Title\n![img](x.png)\n- [x] a [link](http://x)\n~~done~~")));
    String cut = WidgetStore.preview(new JSONObject().put("content", "x".repeat(150)));
    // 150 characters are cut to 140 followed by an ellipsis.
    assertEquals("x".repeat(140) + "…", cut);
  }

  @Test
  public void removingAWidgetForgetsItsChoice() {
    update(document());
    int todo = place(TodoWidgetProvider.class);
    int tasks = place(ProjectTasksWidgetProvider.class);
    // Each widget is bound to a chosen list or project by its id.
    WidgetStore.pickList(context(), todo, "l2");
    WidgetStore.pickProject(context(), tasks, "p2");
    assertEquals("Work", WidgetStore.listFor(context(), todo).title);

    // Deleting the widgets drops their choices, so lookups fall back to the first list and the
    // first project.
    shadowOf(HomeScreen.manager()).getAppWidgetProviderFor(todo).onDeleted(context(), new int[] {todo});
    shadowOf(HomeScreen.manager()).getAppWidgetProviderFor(tasks).onDeleted(context(), new int[] {tasks});
    assertEquals("Home", WidgetStore.listFor(context(), todo).title);
    assertEquals("Garden", WidgetStore.projectFor(context(), tasks).title);
  }
}
