package xyz.zenvomex.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import xyz.zenvomex.app.R;

/**
 * The shared skeleton for every widget that shows a list: a simple title bar
 * over a scrolling List View. Subclasses only fill in the pieces that differ.
 */
public abstract class ListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int id : widgetIds) manager.updateAppWidget(id, build(context, id));
        Widgets.scheduleRefresh(context);
    }

    @Override
    public void onEnabled(Context context) {
        Widgets.scheduleRefresh(context);
    }

    protected RemoteViews build(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
        header(context, widgetId, views);

        Intent svc = new Intent(context, WidgetListService.class)
                .putExtra(WidgetListService.EXTRA_KIND, kind())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Adapters are cached per intent; the data rides along on the Intent's
        // data field as well as its extras so each widget gets its own.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, svc);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);
        views.setPendingIntentTemplate(R.id.widget_list, rowTemplate(context, widgetId));
        return views;
    }

    /** The fixed bar: title, an optional subtitle like "12 to do", and the colour dot. */
    protected static void setHeader(RemoteViews views, String title, CharSequence subtitle,
                                    int color, PendingIntent onTap) {
        views.setTextViewText(R.id.widget_title, title);
        views.setTextViewText(R.id.widget_subtitle, subtitle == null ? "" : subtitle);
        views.setViewVisibility(R.id.widget_subtitle,
                subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        views.setInt(R.id.widget_dot, "setColorFilter", color);
        views.setOnClickPendingIntent(R.id.widget_header, onTap);
    }

    /** Subclasses name the kind the adapter should build rows for. */
    protected abstract String kind();

    protected abstract void header(Context context, int widgetId, RemoteViews views);

    protected abstract PendingIntent rowTemplate(Context context, int widgetId);
}
