/*
 * Gives the web app read-only access to the SMS inbox, plus a shortcut to this app's system
 * settings screen. read checks only the "sms" permission alias and never requests it, rejecting
 * with PERMISSION_DENIED instead. openSettings lets the user grant it by hand. Messages newer than
 * since are returned newest first, up to a clamped limit, each carrying id, sender, body and
 * receivedAt.
 */
package ir.selvarex.kojaraft;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(name = "SmsInbox", permissions = {
  @Permission(alias = "sms", strings = {Manifest.permission.READ_SMS}),
  @Permission(alias = "receive", strings = {Manifest.permission.RECEIVE_SMS})
})
public class SmsInboxPlugin extends Plugin {
  private static final int MAX_LIMIT = 5000;

  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
      // NEW_TASK is needed because the start goes through the plugin context rather than an
      // activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("تنظیمات اپ باز نشد", e);
    }
  }

  @PluginMethod
  public void read(PluginCall call) {
    if (getPermissionState("sms") != PermissionState.GRANTED) {
      call.reject("مجوز خواندن پیامک داده نشده", "PERMISSION_DENIED");
      return;
    }
    long since = call.getLong("since", 0L);
    // Clamps the limit to between 1 and 5000: 0 becomes 1, 9000 becomes 5000, and the default is
    // 2000.
    int limit = Math.max(1, Math.min(call.getInt("limit", 2000), MAX_LIMIT));
    JSArray out = new JSArray();
    String[] projection = new String[]{"_id", "address", "body", "date"};
    // The comparison is strict, so since=0 returns every message with a positive date.
    String selection = "date > ?";
    String[] args = new String[]{String.valueOf(since)};
    String order = "date DESC";
    try (Cursor c = getContext().getContentResolver().query(Uri.parse("content://sms/inbox"), projection, selection, args, order)) {
      // A null cursor yields an empty list; the limit check is placed after moveToNext.
      while (c != null && c.moveToNext() && out.length() < limit) {
        JSObject it = new JSObject();
        // Column indexes follow the projection order.
        it.put("id", c.getLong(0));
        it.put("sender", c.getString(1));
        it.put("body", c.getString(2));
        it.put("receivedAt", c.getLong(3));
        out.put(it);
      }
    } catch (Exception e) {
      call.reject("خواندن پیامک\u200cها ممکن نشد", e);
      return;
    }
    JSObject result = new JSObject();
    result.put("messages", out);
    call.resolve(result);
  }
}
