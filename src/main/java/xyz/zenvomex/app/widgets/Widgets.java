package xyz.zenvomex.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import xyz.zenvomex.app.MainActivity;
import xyz.zenvomex.app.R;

/** Shared helpers for the Zenvomex widgets. */
public final class Widgets {
  public static final String EXTRA_OPEN_VIEW = "hs_open_view";
  public static final String EXTRA_OPEN_ID = "hs_open_id";
  private static final String SYNC_WORK = "zenvomex_widget_refresh";

  private Widgets() {}

  /**
   * Parse a stored colour, falling back to {@code fallback} when it is missing
   * or not a valid colour string.
   */
  public static int parseColor(String hex, int fallback) {
    try {
      return hex == null || hex.isEmpty() ? fallback : Color.parseColor(hex);
    } catch (IllegalArgumentException ignored) {
      return fallback;
    }
  }

  /** Open a view of the app, at one project or todo list if given its id (view: "home", "projects", "tasks"). */
  public static PendingIntent open(Context context, String view, String id, int requestCode) {
    Intent intent = new Intent(context, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("zenvomex://open/" + view + "/" + (id == null ? "" : id)))
        .putExtra(EXTRA_OPEN_VIEW, view)
        .putExtra(EXTRA_OPEN_ID, id)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Open the app with no target. */
  public static PendingIntent openTemplate(Context context, int requestCode) {
    Intent intent = new Intent(context, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
  }

  public static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    refresh(context, manager, TodoWidgetProvider.class);
    refresh(context, manager, ProjectTasksWidgetProvider.class);
    refresh(context, manager, ProjectsWidgetProvider.class);
    refresh(context, manager, LatestWidgetProvider.class);
  }

  private static void refresh(Context context, AppWidgetManager manager, Class<?> provider) {
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
    if (ids.length == 0) return;
    context.sendBroadcast(new Intent(context, provider)
        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
  }

  /**
   * Schedule a background auto-refresh of the widget caches every ~30 minutes.
   * Runs only once the app has saved a sync config (so there's a vault to fetch),
   * requires a connected network, and survives reboots via WorkManager. Idempotent.
   */
  public static void scheduleRefresh(Context context) {
    if (WidgetStore.sync(context).optString("url", "").isEmpty()) return;
    PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
            WidgetRefreshWorker.class, 30, TimeUnit.MINUTES)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, work);
  }

  public static CharSequence relative(long timestamp) {
    return timestamp <= 0 ? "" : DateUtils.getRelativeTimeSpanString(
        timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE);
  }
}
