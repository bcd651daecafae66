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
 * The to-do widget. Each instance is bound to one list, shows its items as a
 * checklist, and can tick items off without opening the app.
 */
public class TodoWidgetProvider extends ListWidgetProvider {

    /** Broadcast action a checkbox fires. */
    public static final String ACTION_TOGGLE = "xyz.zenvomex.app.widgets.TOGGLE_TODO";
    public static final String EXTRA_TODO_ID = "todo_id";
    public static final String EXTRA_DONE = "done";

    @Override
    protected String kind() {
        return "todo";
    }

    @Override
    protected void header(Context context, int widgetId, RemoteViews views) {
        WidgetStore.ListInfo list = WidgetStore.listFor(context, widgetId);
        if (list == null) {
            setHeader(views, "To-do", null, 0xFF8E8E93,
                    Widgets.open(context, "tasks", null, widgetId));
            views.setTextViewText(R.id.widget_empty, "No lists yet. Tap to make one in ZenvoMex.");
        } else {
            List<WidgetStore.Item> items = WidgetStore.items(context, list.id);
            int open = 0;
            for (WidgetStore.Item item : items) if (!item.done) open++;
            String detail = items.isEmpty() ? "Empty" : open == 0 ? "All done" : open + " to do";
            // Tapping the title opens the list in the app.
            setHeader(views, list.title, detail, list.color,
                    Widgets.open(context, "tasks", list.id, widgetId));
            views.setTextViewText(R.id.widget_empty,
                    items.isEmpty() ? "Nothing here yet. Tap the title to add things to do." : "All done.");
        }

        // The + opens the list in the app too.
        views.setViewVisibility(R.id.widget_action, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.widget_action,
                Widgets.open(context, "tasks", list != null ? list.id : null, BASE + widgetId));
    }

    @Override
    protected PendingIntent rowTemplate(Context context, int widgetId) {
        // The row template is keyed by the widget's own id.
        Intent intent = new Intent(context, TodoWidgetProvider.class).setAction(ACTION_TOGGLE);
        return PendingIntent.getBroadcast(context, widgetId, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            String todoId = intent.getStringExtra(EXTRA_TODO_ID);
            if (todoId != null) {
                WidgetStore.toggle(context, todoId, intent.getBooleanExtra(EXTRA_DONE, true));
                Widgets.updateAll(context);
            }
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        for (int id : widgetIds) WidgetStore.forgetWidget(context, id);
    }

    /** Offset so the + button's intent stays distinct from the header's. */
    private static final int BASE = 10000;

    /** Redraws a widget, e.g. after the user picked its list. */
    public static void redraw(Context context, int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(widgetId, new TodoWidgetProvider().build(context, widgetId));
        manager.notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.widget_list);
    }
}
