/*
 * Fills the shared list-widget skeleton with the "latest" kind: a green header that opens the home
 * view, an empty-state message, and a row template that opens whatever a row's fill-in intent
 * names.
 */
package xyz.zenvomex.app.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import xyz.zenvomex.app.R;

/** Recently edited ideas, notes, lists and projects. */
public class LatestWidgetProvider extends ListWidgetProvider {

    @Override
    protected String kind() {
        return "latest";
    }

    @Override
    protected void header(Context context, int widgetId, RemoteViews views) {
        setHeader(views, "Latest", null, 0xFF34C759, Widgets.open(context, "home", null, widgetId));
        views.setTextViewText(R.id.widget_empty, "Nothing yet. Ideas, notes and projects you edit show up here.");
        // The + button is hidden, because this widget only opens items.
        views.setViewVisibility(R.id.widget_action, View.GONE);
    }

    @Override
    protected PendingIntent rowTemplate(Context context, int widgetId) {
        return Widgets.openTemplate(context, widgetId + 30000);
    }
}
