/*
 * Fills the shared list-widget skeleton with the "projects" kind: an orange header that opens the
 * projects view, an empty-state prompt, no + button, and a template for opening a project from its
 * row.
 */
package xyz.zenvomex.app.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import xyz.zenvomex.app.R;

/** Every project, one row each with its completion -- tap to open it. */
public class ProjectsWidgetProvider extends ListWidgetProvider {

    @Override
    protected String kind() {
        return "projects";
    }

    @Override
    protected void header(Context context, int widgetId, RemoteViews views) {
        int count = WidgetStore.projects(context).size();
        // The project count is the subtitle. A count of zero passes null, so setHeader hides the
        // subtitle instead of showing "0".
        setHeader(views, "Projects", count == 0 ? null : String.valueOf(count), 0xFFFF9500,
                Widgets.open(context, "projects", null, widgetId));
        views.setTextViewText(R.id.widget_empty, "No projects yet. Tap to create one in ZenvoMex.");
        views.setViewVisibility(R.id.widget_action, View.GONE);
    }

    @Override
    protected PendingIntent rowTemplate(Context context, int widgetId) {
        return Widgets.openTemplate(context, widgetId + 20000);
    }
}
