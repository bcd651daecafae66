package xyz.zenvomex.app.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import xyz.zenvomex.app.R;

/**
 * The feed behind a widget's scrolling list. Reads the store directly.
 */
public class WidgetListService extends RemoteViewsService {

    /**
     * Names the extra that carries the widget kind; ListWidgetProvider.build sets it from kind().
     */
    public static final String EXTRA_KIND = "kind";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext(),
                intent.getStringExtra(EXTRA_KIND),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    /**
     * Holds the data last loaded by onDataSetChanged, so getCount and getViewAt read the same
     * snapshot.
     */
    private static final class Factory implements RemoteViewsFactory {

        private final Context context;
        private final String kind;
        private final int widgetId;

        private List<WidgetStore.Item> todos = new ArrayList<>();
        private List<WidgetStore.Row> rows = new ArrayList<>();
        /** Colour of the list the row belongs to, to tint its ticked checkbox. */
        private int listColor = 0xFF007AFF;

        Factory(Context context, String kind, int widgetId) {
            this.context = context;
            // A missing kind falls back to "latest", which is also what any unrecognised kind
            // loads.
            this.kind = kind == null ? "latest" : kind;
            this.widgetId = widgetId;
        }

        @Override public void onCreate() {}
        @Override public void onDestroy() {}

        @Override
        public void onDataSetChanged() {
            if ("todo".equals(kind)) {
                WidgetStore.ListInfo bound = WidgetStore.listFor(context, widgetId);
                todos = bound == null ? new ArrayList<>() : WidgetStore.items(context, bound.id);
                if (bound != null) listColor = bound.color;
            } else if ("tasks".equals(kind)) {
                WidgetStore.ListInfo bound = WidgetStore.projectFor(context, widgetId);
                todos = bound == null ? new ArrayList<>() : WidgetStore.tasks(context, bound.id);
                if (bound != null) listColor = bound.color;
            } else if ("projects".equals(kind)) {
                rows = WidgetStore.projects(context);
            } else {
                rows = WidgetStore.latest(context);
            }
        }

        private boolean checklist() {
            return "todo".equals(kind) || "tasks".equals(kind);
        }

        @Override
        public int getCount() {
            return checklist() ? todos.size() : rows.size();
        }

        @Override
        public int getViewTypeCount() {
            // Three layouts are used: checklist row, project row and plain row.
            return 3;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, which is why hasStableIds returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            if (checklist()) return todoRow(position);
            if ("projects".equals(kind)) return projectRow(position);
            return row(position);
        }

        /** A project carries a completion bar, not a timestamp. */
        private RemoteViews projectRow(int position) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_item_project);
            // A position past the end yields a blank row rather than throwing.
            if (position >= rows.size()) return view;
            WidgetStore.Row project = rows.get(position);

            view.setTextViewText(R.id.item_title, project.title);
            view.setInt(R.id.item_dot, "setColorFilter", project.color);
            view.setTextViewText(R.id.item_detail, project.detail == null ? "" : project.detail);

            boolean hasTasks = project.total > 0;
            // Gives the rounded percent of tasks done; for example, 2 of 3 is 66.67, shown as 67%.
            // With no tasks the label stays empty and the bar is hidden, which also avoids
            // dividing by zero.
            String percent = hasTasks ? Math.round(project.done * 100f / project.total) + "%" : "";
            view.setTextViewText(R.id.item_time, percent);
            view.setViewVisibility(R.id.item_progress, hasTasks ? View.VISIBLE : View.GONE);
            if (hasTasks) view.setProgressBar(R.id.item_progress, project.total, project.done, false);

            // The URI and the extras both name the project to open.
            Intent fill = new Intent()
                    .setData(Uri.parse("zenvomex://open/projects/" + project.id))
                    .putExtra(Widgets.EXTRA_OPEN_VIEW, "projects")
                    .putExtra(Widgets.EXTRA_OPEN_ID, project.id);
            view.setOnClickFillInIntent(R.id.item_root, fill);
            return view;
        }

        /** A checklist row: tick + text, one tap flips the item. */
        private RemoteViews todoRow(int position) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_item_todo);
            if (position >= todos.size()) return view;
            WidgetStore.Item item = todos.get(position);

            // An empty text shows as "Untitled"; item.text must not be null here.
            String text = item.text.isEmpty() ? "Untitled" : item.text;
            if (item.done) {
                // Done items are struck through.
                SpannableString struck = new SpannableString(text);
                struck.setSpan(new StrikethroughSpan(),
                        0, text.length(), 0);
                view.setTextViewText(R.id.item_text, struck);
            } else {
                view.setTextViewText(R.id.item_text, text);
            }
            view.setImageViewResource(R.id.item_check, item.done ? R.drawable.ic_widget_done : R.drawable.ic_widget_open);
            // Ticked items tint their checkbox with the list's colour and dim their text. Open
            // items use the muted colour for the box.
            view.setInt(R.id.item_check, "setColorFilter", item.done ? listColor : context.getColor(R.color.hs_widget_text3));
            view.setTextColor(R.id.item_text, context.getColor(item.done ? R.color.hs_widget_text3 : R.color.hs_widget_text));

            // Tapping anywhere on the row flips the item.
            Intent toggle = new Intent()
                    .putExtra(TodoWidgetProvider.EXTRA_TODO_ID, item.id)
                    .putExtra(TodoWidgetProvider.EXTRA_DONE, !item.done);
            view.setOnClickFillInIntent(R.id.item_root, toggle);
            return view;
        }

        /** A compiled-doc row: title + what it is + when it changed. */
        private RemoteViews row(int position) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_item_row);
            if (position >= rows.size()) return view;
            WidgetStore.Row row = rows.get(position);

            view.setTextViewText(R.id.item_title, row.title);
            view.setInt(R.id.item_dot, "setColorFilter", row.color);

            // Each row names its kind before its detail; for example, a "note" row reads "Note · "
            // followed by the detail.
            String what = "projects".equals(kind) ? "" : labelFor(row.kind) + " · ";
            view.setTextViewText(R.id.item_detail, what + (row.detail == null ? "" : row.detail));
            // Only "latest" shows how long ago the item changed.
            view.setTextViewText(R.id.item_time,
                    "latest".equals(kind) ? Widgets.relative(row.updatedAt) : "");
            if ("projects".equals(kind) && row.total > 0) {
                view.setViewVisibility(R.id.item_progress, View.VISIBLE);
                view.setProgressBar(R.id.item_progress, row.total, row.done, false);
            } else {
                view.setViewVisibility(R.id.item_progress, View.GONE);
            }

            // Rows of kind "project" open the projects view and rows of kind "list" open the tasks
            // view. Every other kind, notes included, opens ideas.
            String surface = "ideas";
            if ("project".equals(row.kind)) surface = "projects";
            else if ("list".equals(row.kind)) surface = "tasks";
            Intent fill = new Intent()
                    .setData(Uri.parse("zenvomex://open/" + surface + "/" + row.id))
                    .putExtra(Widgets.EXTRA_OPEN_VIEW, surface)
                    .putExtra(Widgets.EXTRA_OPEN_ID, row.id);
            view.setOnClickFillInIntent(R.id.item_root, fill);
            return view;
        }

        private static String labelFor(String kind) {
            // Any unmatched kind, including "idea", is labelled "Idea". row.kind must not be null,
            // as switching on a null String throws.
            switch (kind) {
                case "project": return "Project";
                case "list": return "List";
                case "note": return "Note";
                default: return "Idea";
            }
        }
    }
}
