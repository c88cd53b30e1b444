/*
 * Posts the app's local notifications through one Android channel per key, moves a key to a new
 * channel id whenever its stored sound changes, filters out repeat server messages and schedules a
 * daily reminder alarm. Channel versions, sounds, the list of shown server ids and the daily
 * settings all live in one SharedPreferences file. Every show path ends in showWithAction, which
 * ensures channels before building, so the channel id it uses exists. scheduleDaily arms a
 * broadcast to KjNotifyReceiver, and showDaily posts the reminder under the fixed untagged id
 * 7001.
 */
package ir.selvarex.kojaraft;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import org.json.JSONArray;

/**
 * Lightweight notification center.
 *
 * Channel IDs are versioned (e.g. kj_share_3) so the sound chosen by the user is baked
 * into the channel. Changing the sound bumps the version; older versioned channels of
 * the same key are deleted when channels are ensured.
 *
 * Server messages use stable Notification IDs (kj_srv tag + message id). The app records
 * displayed server IDs in SharedPreferences, so the same server notification is not
 * shown twice.
 */
public final class KjNotify {
  private KjNotify(){}

  public static final String PREFS = "kj_notify";
  public static final String TAG_SERVER = "kj_srv";
  public static final int ID_DAILY = 7001;
  public static final int ID_SMS = 7002;
  public static final String EXTRA_URL = "kj_notify_url";

  public static final String GENERAL = "general";
  public static final String SHARE = "share";
  public static final String DAILY = "daily";
  public static final String SMS = "sms";
  /**
   * ensureChannels walks the keys in this order; a key left out of this array gets no channel, and
   * its old versioned channels are never deleted.
   */
  private static final String[] KEYS = {SHARE, DAILY, SMS, GENERAL};
  /**
   * Guards the read-modify-write of the "handled" JSON list so that concurrent calls in this
   * process do not lose ids.
   */
  private static final Object LOCK = new Object();
  /**
   * markHandled keeps only the newest 300 ids; an id that drops out of the list counts as not
   * handled again.
   */
  private static final int MAX_HANDLED = 300;

  public static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static boolean enabled(Context ctx) {
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  private static String title(String key) {
    switch (key) {
      case SHARE: return "تراکنش\u200cهای کارت مشترک";
      case DAILY: return "یادآور ثبت شبانه";
      case SMS: return "پیامک بانکی تازه";
      default: return "اعلان\u200cهای به کجا رفت؟";
    }
  }

  private static String desc(String key) {
    switch (key) {
      case SHARE: return "وقتی کسی روی کارتی که باهاش شیر کردی تراکنش ثبت کنه";
      case DAILY: return "هر شب سر ساعتی که خودت گذاشتی";
      case SMS: return "پیامک بانکی تازه که باید بگی چی بوده";
      default: return "پیام\u200cها و اطلاعیه\u200cها";
    }
  }

  /**
   * SHARE and DAILY get high importance, SMS and GENERAL get default; showWithAction also reads
   * this to set the builder priority.
   */
  private static int importance(String key) {
    return (SHARE.equals(key) || DAILY.equals(key)) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
  }

  /** Versioned channel id; the version is bumped whenever the sound of the key changes. */
  public static String channelId(Context ctx, String key) {
    // With no stored version the id ends in 1, so the share channel starts as kj_share_1.
    int ver = prefs(ctx).getInt("ver_" + key, 1);
    return "kj_" + key + "_" + ver;
  }

  /** Stored sound: null = system default, empty = silent, otherwise a custom sound URI. */
  public static String soundOf(Context ctx, String key) { return prefs(ctx).getString("sound_" + key, null); }

  public static String soundTitle(Context ctx, String key) {
    String uri = soundOf(ctx, key);
    if (uri == null) return "پیش\u200cفرض گوشی";
    if (uri.isEmpty()) return "بی\u200cصدا";
    try {
      Ringtone ringtone = RingtoneManager.getRingtone(ctx, Uri.parse(uri));
      if (ringtone != null) return ringtone.getTitle(ctx);
    } catch (Exception e) { /* treat as custom unknown */ }
    return "انتخاب\u200cشده";
  }

  public static void setSound(Context ctx, String key, String uriOrNull) {
    SharedPreferences p = prefs(ctx);
    // The version rises on every call, even when the URI is unchanged. For example, version 2
    // becomes 3, so the channel id becomes kj_share_3 and ensureChannels then deletes kj_share_2.
    SharedPreferences.Editor ed = p.edit().putInt("ver_" + key, p.getInt("ver_" + key, 1) + 1);
    // A null URI removes the stored sound, so the new channel keeps the system default sound.
    if (uriOrNull == null) ed.remove("sound_" + key); else ed.putString("sound_" + key, uriOrNull);
    ed.apply();
    // Runs after apply(), which updates the in-memory preferences at once, so channelId already
    // returns the bumped version here.
    ensureChannels(ctx);
  }

  /** Creates missing notification channels and deletes outdated versioned channels of each key. */
  public static void ensureChannels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    for (String key : KEYS) {
      String id = channelId(ctx, key);
      // Delete old versioned channels of this key only; sound changes bump kj_*_VER.
      for (NotificationChannel old : nm.getNotificationChannels()) {
        String oldId = old.getId();
        // The prefix includes the trailing underscore and the current id is skipped. For example,
        // when kj_sms_3 is current, kj_sms_1 and kj_sms_2 are deleted.
        if (oldId.startsWith("kj_" + key + "_") && !oldId.equals(id)) nm.deleteNotificationChannel(oldId);
      }
      // An existing channel is left untouched, so a new sound only takes effect through a new
      // versioned id.
      if (nm.getNotificationChannel(id) == null) {
        NotificationChannel ch = new NotificationChannel(id, title(key), importance(key));
        ch.setDescription(desc(key));
        String uri = soundOf(ctx, key);
        // A null URI leaves the channel's default sound; an empty URI passes null for both
        // arguments, which makes the channel silent.
        if (uri != null) {
          AudioAttributes aa = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
          ch.setSound(uri.isEmpty() ? null : Uri.parse(uri), uri.isEmpty() ? null : aa);
        }
        nm.createNotificationChannel(ch);
      }
    }
  }

  public static boolean channelOn(Context ctx, String key) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return true;
    NotificationChannel ch = nm.getNotificationChannel(channelId(ctx, key));
    // A missing channel counts as on; only a channel whose importance is IMPORTANCE_NONE counts as
    // off.
    return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  private static PendingIntent openIntent(Context ctx, String tag, int reqId, String targetUrl) {
    Intent i = new Intent(ctx, MainActivity.class);
    // The tag is part of the intent's identity, so a tagged notification never shares a PendingIntent
    // with an untagged one of the same ID (a server message 7001 and the daily reminder).
    if (tag != null) i.addCategory(tag);
    // Brings an existing MainActivity to the front and delivers the intent to it instead of
    // stacking a new instance.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (targetUrl != null && !targetUrl.isEmpty()) i.putExtra(EXTRA_URL, targetUrl);
    // The notification id is the request code, so each notification keeps its own PendingIntent;
    // FLAG_UPDATE_CURRENT replaces the URL extra of an equal earlier intent.
    return PendingIntent.getActivity(ctx, reqId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void show(Context ctx, String key, String tag, int id, String title, String text, String url) {
    showWithAction(ctx, key, tag, id, title, text, url, null);
  }

  public static void showWithAction(Context ctx, String key, String tag, int id, String title, String text,
                                    String url, String actionLabel) {
    // Returns before ensureChannels when notifications are off for the app, so nothing is created
    // or posted.
    if (!enabled(ctx)) return;
    ensureChannels(ctx);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId(ctx, key))
        .setSmallIcon(R.drawable.ic_stat_kojaraft)
        .setColor(0xFF0D7F6F)
        .setContentTitle(title == null || title.isEmpty() ? "به کجا رفت؟" : title)
        .setContentText(text == null ? "" : text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text == null ? "" : text))
        .setAutoCancel(true)
        .setShowWhen(true)
        .setContentIntent(openIntent(ctx, tag, id, url));
    // The priority matters only below Android O; from O on, the channel's importance decides.
    if (importance(key) == NotificationManager.IMPORTANCE_HIGH) b.setPriority(NotificationCompat.PRIORITY_HIGH);
    if (DAILY.equals(key)) b.setCategory(NotificationCompat.CATEGORY_REMINDER);
    if (actionLabel != null && !actionLabel.isEmpty()) {
      // XOR with bit 30 gives the action its own request code, for example id 5 becomes
      // 1073741829, so it is a PendingIntent separate from the content intent.
      b.addAction(0, actionLabel, openIntent(ctx, tag, id ^ 0x40000000, url));
    }
    // A notification is identified by tag plus id, so server message 7001 and the untagged daily
    // reminder 7001 do not replace each other.
    try { NotificationManagerCompat.from(ctx).notify(tag, id, b.build()); }
    catch (SecurityException ignored) { /* POST_NOTIFICATIONS not granted */ }
  }

  /** Server messages: important = share channel, other = general channel. */
  public static void showServer(Context ctx, int id, String kind, String title, String text, String url) {
    // Ids of zero or below are dropped. The id is marked before posting, so it stays handled even
    // when show returns early because notifications are disabled.
    if (id <= 0 || isHandled(ctx, id)) return;
    markHandled(ctx, id);
    String channel = "important".equals(kind) ? SHARE : GENERAL;
    show(ctx, channel, TAG_SERVER, id, title, text, url);
  }

  public static void cancelSms(Context ctx) { NotificationManagerCompat.from(ctx).cancel(ID_SMS); }

  public static void cancelServer(Context ctx, int id) {
    NotificationManagerCompat.from(ctx).cancel(TAG_SERVER, id);
  }

  public static boolean isHandled(Context ctx, int id) {
    synchronized (LOCK) {
      try {
        JSONArray arr = new JSONArray(prefs(ctx).getString("handled", "[]"));
        // An unparsable stored list is caught below and yields false.
        for (int i = 0; i < arr.length(); i++) if (arr.optInt(i) == id) return true;
      } catch (Exception ignored) {}
      return false;
    }
  }

  private static void markHandled(Context ctx, int id) {
    synchronized (LOCK) {
      try {
        JSONArray arr = new JSONArray(prefs(ctx).getString("handled", "[]"));
        arr.put(id);
        JSONArray keep = new JSONArray();
        // The id is appended before trimming. For example, 301 entries start the copy at index 1,
        // which keeps the newest 300.
        for (int i = Math.max(0, arr.length() - MAX_HANDLED); i < arr.length(); i++) keep.put(arr.get(i));
        prefs(ctx).edit().putString("handled", keep.toString()).apply();
      } catch (Exception ignored) {}
    }
  }

  public static boolean canExact(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // From Android S on, exact alarms need the system's permission; a missing AlarmManager gives
    // false.
    return am != null && am.canScheduleExactAlarms();
  }

  private static PendingIntent dailyIntent(Context ctx, int flags) {
    Intent i = new Intent(ctx, KjNotifyReceiver.class);
    i.setAction(KjNotifyReceiver.ACTION_DAILY);
    // scheduleDaily's setting and canceling both use the same request code, action and component,
    // so canceling finds the alarm set earlier.
    return PendingIntent.getBroadcast(ctx, ID_DAILY, i, flags | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Daily notification always uses the user-chosen minute. Exact alarm is best-effort only. */
  public static void scheduleDaily(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    SharedPreferences p = prefs(ctx);
    if (!p.getBoolean("dailyOn", false)) {
      // FLAG_NO_CREATE returns null when no such PendingIntent exists, so turning the reminder off
      // never creates one just to cancel it.
      PendingIntent pi = dailyIntent(ctx, PendingIntent.FLAG_NO_CREATE);
      if (pi != null) am.cancel(pi);
      return;
    }
    // Defaults to 22:00 when the user has stored no time.
    int h = p.getInt("dailyHour", 22), mnt = p.getInt("dailyMinute", 0);
    Calendar next = Calendar.getInstance();
    next.set(Calendar.HOUR_OF_DAY, h); next.set(Calendar.MINUTE, mnt);
    next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
    // A target no more than one second ahead moves to the next day. For example, at 22:00:00.5
    // with a 22:00 target, the alarm is set for 22:00 tomorrow.
    if (next.getTimeInMillis() <= System.currentTimeMillis() + 1000L) next.add(Calendar.DAY_OF_YEAR, 1);
    long at = next.getTimeInMillis();
    PendingIntent pi = dailyIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      // The alarm fires once at the given time; nothing in this method repeats it.
      if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      else am.setWindow(AlarmManager.RTC_WAKEUP, at, 10L * 60_000L, pi);
    } catch (SecurityException e) {
      // If the exact call is refused, the reminder falls back to a ten-minute window starting at
      // the chosen time.
      am.setWindow(AlarmManager.RTC_WAKEUP, at, 10L * 60_000L, pi);
    }
  }

  /** Shows the configured daily reminder. */
  public static void showDaily(Context ctx) {
    SharedPreferences p = prefs(ctx);
    // The null tag and fixed id make each reminder replace the previous one; the path opens
    // unlabeled transactions with sync requested.
    show(ctx, DAILY, null, ID_DAILY,
        p.getString("dailyTitle", "امروز کجا رفت؟ 🤔"),
        p.getString("dailyBody", "یه دقیقه وقت بذار، تراکنش\u200cهای امروزت رو ثبت کن و بگو چی بودن."),
        "/transactions?unlabeled=1&sync=1");
  }
}
