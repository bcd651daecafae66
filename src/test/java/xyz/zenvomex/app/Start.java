package xyz.zenvomex.app;

import static org.robolectric.Shadows.shadowOf;
import static xyz.zenvomex.app.Web.call;
import static xyz.zenvomex.app.Web.options;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.zenvomex.app.widgets.HomeScreen;
import xyz.zenvomex.app.widgets.LatestWidgetProvider;
import xyz.zenvomex.app.widgets.ProjectTasksWidgetProvider;
import xyz.zenvomex.app.widgets.ProjectsWidgetProvider;
import xyz.zenvomex.app.widgets.TodoWidgetProvider;

/**
 * The README's start, under Robolectric: launches the app as the launcher does (an open request
 * with -Dopen.view and -Dopen.id), pushes the widget document in -Ddocument through
 * WidgetBridge.update as the web layer does, places one widget of each kind as the home screen
 * does, and prints what came back. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (System.getProperty("open.view") != null) {
      launch.putExtra("hs_open_view", System.getProperty("open.view"))
          .putExtra("hs_open_id", System.getProperty("open.id"));
    }
    MainActivity app = Web.launch(launch);
    for (String name : new String[] {"WidgetBridge", "Backup", "Speech", "AppUpdate"}) {
      System.out.println("plug-in " + name + ": " + (app.getBridge().getPlugin(name) != null ? "registered" : "missing"));
    }
    System.out.println("page: " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());

    String document = Files.readString(Paths.get(System.getProperty("document", "example/document.json")));
    Web.Answer update = call(app, "WidgetBridge", "update", options("data", document));
    System.out.println("WidgetBridge.update: " + (update.rejected == null ? "resolved" : "rejected " + update.rejected));

    for (Class<? extends AppWidgetProvider> provider : List.of(TodoWidgetProvider.class,
        ProjectTasksWidgetProvider.class, ProjectsWidgetProvider.class, LatestWidgetProvider.class)) {
      int widget = HomeScreen.place(provider);
      System.out.println(provider.getSimpleName() + ": " + HomeScreen.text(widget, R.id.widget_title)
          + " | " + HomeScreen.text(widget, R.id.widget_subtitle));
      List<RemoteViews> rows = HomeScreen.rows(widget);
      if (rows.isEmpty()) System.out.println("  " + HomeScreen.text(widget, R.id.widget_empty));
      for (RemoteViews row : rows) System.out.println("  " + line(HomeScreen.show(row)));
    }
    System.out.println("actions: " + call(app, "WidgetBridge", "takeActions", options()).value().getString("actions"));
  }

  /** A row's texts in one line; a checklist row with a box, ticked when struck through. */
  static String line(View row) {
    StringBuilder line = new StringBuilder();
    for (int id : new int[] {R.id.item_text, R.id.item_title, R.id.item_detail, R.id.item_time}) {
      View view = row.findViewById(id);
      CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
      if (id == R.id.item_text && view != null) {
        boolean done = text instanceof Spanned
            && ((Spanned) text).getSpans(0, text.length(), StrikethroughSpan.class).length > 0;
        line.append(done ? "[x] " : "[ ] ");
      }
      if (text.length() > 0) line.append(line.length() > 4 ? " · " : "").append(text);
    }
    return line.toString();
  }
}
