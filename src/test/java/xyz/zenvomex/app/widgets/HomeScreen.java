package xyz.zenvomex.app.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import xyz.zenvomex.app.R;
import xyz.zenvomex.app.Web;

/** Plays the home screen: places widgets, shows their views and rows, and taps rows. */
public final class HomeScreen {

  private HomeScreen() {}

  public static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  public static AppWidgetManager manager() {
    return AppWidgetManager.getInstance(context());
  }

  public static int place(Class<? extends AppWidgetProvider> provider) {
    // Robolectric hands an explicit broadcast to every receiver whose filter takes its action too;
    // Android hands it to the named component alone. Without filters, the providers get only what
    // names them, as on a phone (Widgets.refresh names each provider).
    for (ShadowApplication.Wrapper wrapper : shadowOf(context()).getRegisteredReceivers()) {
      if (wrapper.broadcastReceiver instanceof AppWidgetProvider && wrapper.intentFilter.countActions() > 0) {
        context().unregisterReceiver(wrapper.broadcastReceiver);
        context().registerReceiver(wrapper.broadcastReceiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
      }
    }
    int widgetId = shadowOf(manager()).createWidget(provider, R.layout.widget_list);
    // A phone reads the provider's info from the manifest; Robolectric is told it.
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(context(), provider);
    ReflectionHelpers.setField(widgets().get(widgetId), "info", info);
    return widgetId;
  }

  public static String text(int widgetId, int viewId) {
    return text(shadowOf(manager()).getViewFor(widgetId), viewId);
  }

  public static String text(View view, int viewId) {
    return ((TextView) view.findViewById(viewId)).getText().toString();
  }

  private static Map<Integer, Object> widgets() {
    return ReflectionHelpers.getField(shadowOf(manager()), "widgetInfos");
  }

  /** The views last pushed for the widget, as the home screen holds them. */
  static RemoteViews shown(int widgetId) {
    return ReflectionHelpers.getField(widgets().get(widgetId), "lastRemoteViews");
  }

  /** The rows, from WidgetListService with the intent the widget put on its list. */
  public static List<RemoteViews> rows(int widgetId) {
    Intent adapter = ReflectionHelpers.getField(
        action(shown(widgetId), "SetRemoteViewsAdapterIntent", R.id.widget_list), "mIntent");
    RemoteViewsFactory factory = Robolectric.setupService(WidgetListService.class).onGetViewFactory(adapter);
    factory.onCreate();
    factory.onDataSetChanged();
    List<RemoteViews> rows = new ArrayList<>();
    for (int i = 0; i < factory.getCount(); i++) rows.add(factory.getViewAt(i));
    return rows;
  }

  public static View show(RemoteViews row) {
    return row.apply(context(), new FrameLayout(context()));
  }

  /** The action of that type on that view, among those the provider set on the views. */
  static Object action(RemoteViews views, String type, int viewId) {
    for (Object action : ReflectionHelpers.<List<Object>>getField(views, "mActions")) {
      if (action.getClass().getSimpleName().equals(type)
          && ReflectionHelpers.<Integer>getField(action, "mViewId") == viewId) return action;
    }
    throw new AssertionError("no " + type + " on view " + viewId);
  }

  public static Intent fillIn(RemoteViews row) {
    Object response = ReflectionHelpers.getField(action(row, "SetOnClickResponse", R.id.item_root), "mResponse");
    return ReflectionHelpers.getField(response, "mFillIntent");
  }

  /** A tap on a row: the list's template fired with the row's fill-in intent. */
  public static void tap(int widgetId, RemoteViews row) throws PendingIntent.CanceledException {
    PendingIntent template = ReflectionHelpers.getField(
        action(shown(widgetId), "SetPendingIntentTemplate", R.id.widget_list), "mPendingIntentTemplate");
    template.send(context(), 0, fillIn(row));
    Web.idle();
  }
}
