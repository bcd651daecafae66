package xyz.zenvomex.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.zenvomex.app.widgets.HomeScreen.context;
import static xyz.zenvomex.app.widgets.HomeScreen.place;
import static xyz.zenvomex.app.widgets.HomeScreen.text;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.zenvomex.app.MainActivity;
import xyz.zenvomex.app.R;

/** Job 14: the screen that binds a new to-do or tasks widget to a list or project. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

  static TodoWidgetConfigureActivity configure(Intent intent) {
    // setup() runs the activity up to resumed, so the list and its adapter are already built.
    return Robolectric.buildActivity(TodoWidgetConfigureActivity.class, intent).setup().get();
  }

  static TodoWidgetConfigureActivity configure(int widgetId) {
    return configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
  }

  static void pick(Activity screen, int position) {
    ListView list = screen.findViewById(R.id.configure_list);
    // The row view comes from the adapter itself, and the position also serves as the item id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
  }

  @Test
  public void pickingAListBindsTheTodoWidget() {
    WidgetStore.saveData(context(), WidgetsTest.document());
    int widget = place(TodoWidgetProvider.class);
    TodoWidgetConfigureActivity screen = configure(widget);
    ListView list = screen.findViewById(R.id.configure_list);
    // The document gives two lists, with "Work" at position 1.
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Work", list.getAdapter().getItem(1));

    pick(screen, 1);
    // Right after the pick, the placed widget shows the chosen list's name.
    assertEquals("Work", text(widget, R.id.widget_title));
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // Under the app widget configure contract, the home screen keeps the widget only on RESULT_OK
    // with the same widget id.
    assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aTasksWidgetPicksAProject() {
    WidgetStore.saveData(context(), WidgetsTest.document());
    int widget = place(ProjectTasksWidgetProvider.class);
    TodoWidgetConfigureActivity screen = configure(widget);
    // A tasks widget opens with the project title instead of the list title.
    assertEquals(context().getString(R.string.widget_configure_project_title), text(screen.getWindow().getDecorView(), R.id.configure_title));

    pick(screen, 1);
    // Position 1 of the project list is "Book".
    assertEquals("Book", text(widget, R.id.widget_title));
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void withNothingToPickItOffersTheApp() {
    // Nothing was saved to WidgetStore, so there is nothing to pick.
    int widget = place(ProjectTasksWidgetProvider.class);
    TodoWidgetConfigureActivity screen = configure(widget);
    View decor = screen.getWindow().getDecorView();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.configure_empty).getVisibility());
    assertEquals(context().getString(R.string.widget_configure_project_empty), text(decor, R.id.configure_empty));
    assertEquals(View.GONE, screen.findViewById(R.id.configure_list).getVisibility());

    // The open-app button starts MainActivity on the projects view and still reports RESULT_OK.
    screen.findViewById(R.id.configure_open_app).performClick();
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("projects", started.getStringExtra("hs_open_view"));
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void withoutAWidgetIdItFinishes() {
    // With no widget id the screen finishes at once with RESULT_CANCELED.
    TodoWidgetConfigureActivity screen = configure(new Intent());
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
  }
}
