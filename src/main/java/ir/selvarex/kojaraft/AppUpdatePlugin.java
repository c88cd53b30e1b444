/*
 * Exposes two bridge calls to the web page: info reads the app's own package record and resolves
 * its version name and long version code, and open hands a url from the call's options to whatever
 * activity handles ACTION_VIEW for it. Both turn any exception into a rejection that carries the
 * exception, so the page gets a failed call rather than an unanswered one.
 */
package ir.selvarex.kojaraft;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The native side of an app update: the installed version, and the update url opened in the system's viewer.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
  @PluginMethod public void info(PluginCall c){
    try{
      PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      JSObject r = new JSObject();
      r.put("versionName", pi.versionName);
      // PackageInfoCompat returns the long version code on newer platforms and falls back to the
      // int versionCode on older ones.
      r.put("versionCode", PackageInfoCompat.getLongVersionCode(pi));
      c.resolve(r);
    }catch(Exception e){ c.reject("نسخهٔ اپ خوانده نشد", e); }
  }

  @PluginMethod public void open(PluginCall c){
    String url = c.getString("url");
    // Null and empty urls are both rejected before an intent is built, and the method returns
    // without resolving.
    if(url == null || url.isEmpty()){ c.reject("آدرس به\u200cروزرسانی خالی است"); return; }
    try{
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // The plugin's context need not be an activity, and starting an activity from a non-activity
      // context requires FLAG_ACTIVITY_NEW_TASK.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      c.resolve();
    }catch(Exception e){ c.reject("صفحهٔ به\u200cروزرسانی باز نشد", e); }
  }
}
