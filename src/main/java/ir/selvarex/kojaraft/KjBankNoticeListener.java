package ir.selvarex.kojaraft;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bank messages from other apps' notifications (for banks that notify instead of, or beside, sending SMS).
 *
 * The user grants access on the system's notification-access screen (KjNotify.openAppNoticeAccess). A notice is
 * taken for a bank message by the SMS watch's rule: its title, normalized, is a watched sender and not blocked, or
 * its text holds a watched keyword. The newest 300 are kept in KjNotify's preferences.
 */
public class KjBankNoticeListener extends NotificationListenerService {

  private static final int MAX_NOTICES = 300;

  public static boolean hasAccess(Context ctx) {
    return NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.getPackageName());
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    if (sbn == null || getPackageName().equals(sbn.getPackageName())) return;
    Bundle extras = sbn.getNotification().extras;
    CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
    CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
    if (title == null || text == null) return;
    SharedPreferences p = KjNotify.prefs(this);
    String sender = KjSmsWorker.normalizeSender(title.toString());
    if (KjSmsWorker.set(p.getString("smsBlocked", "[]")).contains(sender)) return;
    if (!KjSmsWorker.set(p.getString("smsSenders", "[]")).contains(sender)
        && !KjSmsWorker.hasKeyword(text.toString(), KjSmsWorker.set(p.getString("smsKeywords", "[]")))) return;
    record(this, title.toString(), text.toString(), sbn.getPostTime());
  }

  private static synchronized void record(Context ctx, String title, String text, long postedAt) {
    SharedPreferences p = KjNotify.prefs(ctx);
    try {
      JSONArray arr = new JSONArray(p.getString("bankNotices", "[]"));
      long id = p.getLong("bankNoticeSeq", 0L) + 1;
      arr.put(new JSONObject().put("id", id).put("sender", title).put("body", text).put("receivedAt", postedAt));
      JSONArray keep = new JSONArray();
      for (int i = Math.max(0, arr.length() - MAX_NOTICES); i < arr.length(); i++) keep.put(arr.get(i));
      p.edit().putString("bankNotices", keep.toString()).putLong("bankNoticeSeq", id).apply();
    } catch (Exception ignored) {}
  }

  /** Notices posted after since, newest first, shaped like SmsInbox.read's messages. */
  public static synchronized JSArray read(Context ctx, long since) {
    JSArray out = new JSArray();
    try {
      JSONArray arr = new JSONArray(KjNotify.prefs(ctx).getString("bankNotices", "[]"));
      for (int i = arr.length() - 1; i >= 0; i--) {
        JSONObject o = arr.getJSONObject(i);
        if (o.getLong("receivedAt") > since) out.put(o);
      }
    } catch (Exception ignored) {}
    return out;
  }
}
