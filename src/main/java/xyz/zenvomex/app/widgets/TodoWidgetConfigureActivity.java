/*
 * Lets the user bind a newly added widget to one list or, for a project-tasks widget, to one
 * project. The result starts as cancelled, so backing out tells the host not to keep the widget.
 * Only done() reports RESULT_OK, after it stores the pick and redraws the widget through the
 * matching provider. With nothing to pick, the screen offers to open the app instead, and that
 * path also finishes through done() with no pick.
 */
package xyz.zenvomex.app.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xyz.zenvomex.app.MainActivity;
import xyz.zenvomex.app.R;

/**
 * Shown when a list widget is added; lets the user pick the list or project
 * the widget shows.
 */
public class TodoWidgetConfigureActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, which ends the activity
     * at once.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean projects;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
        // True only for a project-tasks widget. Any other provider, or an id the manager no longer
        // knows, falls back to lists.
        projects = info != null && ProjectTasksWidgetProvider.class.getName()
                .equals(info.provider.getClassName());

        setContentView(R.layout.widget_configure);
        ListView list = findViewById(R.id.configure_list);
        TextView empty = findViewById(R.id.configure_empty);
        View openApp = findViewById(R.id.configure_open_app);

        if (projects) {
            ((TextView) findViewById(R.id.configure_title)).setText(R.string.widget_configure_project_title);
            empty.setText(R.string.widget_configure_project_empty);
        }

        List<WidgetStore.ListInfo> options = projects
                ? WidgetStore.projectLists(this) : WidgetStore.lists(this);
        if (options.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            openApp.setVisibility(View.VISIBLE);
            // Finishing with a null id stores nothing, but it still redraws the widget and returns
            // RESULT_OK. The widget is therefore kept in its unbound state before the app opens.
            openApp.setOnClickListener(v -> {
                done(null);
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra(Widgets.EXTRA_OPEN_VIEW, projects ? "projects" : "tasks")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            });
            return;
        }

        List<String> names = new ArrayList<>();
        for (WidgetStore.ListInfo o : options) names.add(o.title);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.widget_configure_row, R.id.configure_row_text, names));
        // The position indexes options directly, because names was built from options in the same
        // order.
        list.setOnItemClickListener((parent, view, position, id) -> done(options.get(position).id));
    }

    private void done(String listId) {
        if (projects) {
            if (listId != null) WidgetStore.pickProject(this, widgetId, listId);
            ProjectTasksWidgetProvider.redraw(this, widgetId);
        } else {
            if (listId != null) WidgetStore.pickList(this, widgetId, listId);
            TodoWidgetProvider.redraw(this, widgetId);
        }
        Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);
        finish();
    }
}
