package xyz.zenvomex.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import xyz.zenvomex.app.R;

/**
 * The tasks widget. Each instance is bound to one project, shows its tasks as a
 * checklist, and ticks them off in place.
 */
public class ProjectTasksWidgetProvider extends ListWidgetProvider {

    /** Offset so this widget's row templates never collide with other kinds. */
    private static final int BASE = 40000;

    @Override
    protected String kind() {
        return "tasks";
    }

    @Override
    protected void header(Context context, int widgetId, RemoteViews views) {
        WidgetStore.ListInfo project = WidgetStore.projectFor(context, widgetId);
        if (project == null) {
            setHeader(views, "Project tasks", null, 0xFF8E8E93,
                    Widgets.open(context, "projects", null, widgetId));
            views.setTextViewText(R.id.widget_empty, "No projects yet. Tap to make one in ZenvoMex.");
        } else {
            List<WidgetStore.Item> tasks = WidgetStore.tasks(context, project.id);
            int todo = 0;
            for (WidgetStore.Item t : tasks) if (!t.done) todo++;
            String detail = tasks.isEmpty() ? "No tasks" : todo == 0 ? "All done" : todo + " to do";
            // Tap the title to open this project; the + opens it too, to add one.
            setHeader(views, project.title, detail, project.color,
                    Widgets.open(context, "projects", project.id, widgetId));
            views.setTextViewText(R.id.widget_empty,
                    tasks.isEmpty() ? "No tasks yet. Tap the title to add some." : "All done.");
        }
        views.setViewVisibility(R.id.widget_action, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.widget_action,
                Widgets.open(context, "projects", project != null ? project.id : null, widgetId + 30000));
    }

    @Override
    protected PendingIntent rowTemplate(Context context, int widgetId) {
        // Distinguished from the todo widget's template by request code alone,
        // so neither can cancel the other's row intents.
        Intent intent = new Intent(context, TodoWidgetProvider.class)
                .setAction(TodoWidgetProvider.ACTION_TOGGLE);
        return PendingIntent.getBroadcast(context, BASE + widgetId, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        for (int id : widgetIds) WidgetStore.forgetWidget(context, id);
    }

    public static void redraw(Context context, int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(widgetId, new ProjectTasksWidgetProvider().build(context, widgetId));
        manager.notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.widget_list);
    }
}
