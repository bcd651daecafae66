package xyz.zenvomex.app.widgets;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** JS-facing face of {@link WidgetStore} and {@link Widgets}. */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    /**
     * Push a freshly-compiled widget document (and any sync settings) down to
     * the widgets, then repaint them.
     */
    @PluginMethod
    public void update(PluginCall call) {
        String data = call.getString("data");
        if (data == null) { call.reject("data is required"); return; }
        WidgetStore.saveData(getContext(), data);

        String sync = call.getString("sync");
        if (sync != null) {
            WidgetStore.saveSync(getContext(), sync);
            Widgets.scheduleRefresh(getContext());
        }
        Widgets.updateAll(getContext());
        call.resolve();
    }

    /** Hand the JS host everything that happened in widget taps. */
    @PluginMethod
    public void takeActions(PluginCall call) {
        JSObject result = new JSObject();
        result.put("actions", WidgetStore.takeActions(getContext()));
        call.resolve(result);
    }

    /** Tells the JS side that widget actions are waiting. */
    public void actionsWaiting() {
        notifyListeners("actions", new JSObject(), true);
    }
}
