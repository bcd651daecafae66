/*
 * Reports the installed app's version to the web layer: info reads this package's PackageInfo,
 * then resolves with the version name and a numeric version code. Any exception while reading
 * rejects the call with its message.
 */
package xyz.zenvomex.app;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports the installed app's version name and version code, read from the
 * package manager.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

  @PluginMethod
  public void info(PluginCall call) {
    try {
      @SuppressWarnings("deprecation")
      PackageInfo info = getContext().getPackageManager()
        .getPackageInfo(getContext().getPackageName(), 0);
      // Android 9 added the long version code; earlier releases only have the int field, which
      // widens to long here.
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
      JSObject res = new JSObject();
      res.put("version", info.versionName);
      res.put("versionCode", code);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Couldn't read the app version: " + e.getMessage());
    }
  }
}
