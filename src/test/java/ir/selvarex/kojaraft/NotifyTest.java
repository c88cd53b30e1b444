/*
 * Robolectric tests for the KjNotify plugin, each against a freshly launched MainActivity and
 * driven with bridge messages through Start. They cover the status report and the notification
 * permission flow, the clamping and scheduling of the nightly reminder and its rescheduling after
 * it fires and after boot, how a picked sound changes the stored preferences and the channel ids,
 * and the url a tapped reminder hands to the page. Calls that wait on a system screen use post and
 * await, and the test plays the system's answer in between.
 */
package ir.selvarex.kojaraft;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkManager;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Replaced in launch before each test, so no test sees another test's activity.
   */
  private Start app;

  @Before
  public void launch() throws Exception {
    Start.device(0);
    app = Start.launch(Start.launcher());
  }

  private String nextStartedAction() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction();
  }

  @Test
  public void statusPermissionAndSettingsScreens() throws Exception {
    // Nothing has been requested yet, so permission reads prompt and exactAlarm is false.
    JSONObject s = app.call("KjNotify", "status", null).getJSONObject("data");
    assertTrue(s.getBoolean("enabled"));
    assertEquals("prompt", s.getString("permission"));
    assertFalse(s.getBoolean("exactAlarm"));
    // The channels object holds four keys, each mapping a channel name to whether it is enabled.
    assertEquals(4, s.getJSONObject("channels").length());
    assertTrue(s.getJSONObject("channels").getBoolean("daily"));

    // post rather than call, because the reply comes only after the permission dialog answers. The
    // test waits for the request, grants it and feeds the result to the activity before awaiting.
    String asked = app.post("KjNotify", "requestPermission", null);
    ShadowActivity activity = shadowOf(app.activity.get());
    app.waitFor(() -> activity.getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
    assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    app.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", app.await(asked).getJSONObject("data").getString("permission"));
    // Once the permission is granted, a second request resolves directly through call and needs no
    // dialog answer.
    assertEquals("granted", app.call("KjNotify", "requestPermission", null).getJSONObject("data").getString("permission"));

    app.call("KjNotify", "openSettings", null);
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStartedAction());
    app.call("KjNotify", "requestExactAlarm", null);
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStartedAction());
  }

  @Test
  public void nightlyReminderIsClampedScheduledShownAndRescheduled() throws Exception {
    // Out-of-range input is clamped: hour 25 becomes 23 and minute -5 becomes 0, and getDaily then
    // returns the same object.
    JSONObject daily = app.call("KjNotify", "setDaily", new JSONObject().put("on", true).put("hour", 25).put("minute", -5))
        .getJSONObject("data");
    assertEquals("{\"on\":true,\"hour\":23,\"minute\":0}", daily.toString());
    assertEquals(daily.toString(), app.call("KjNotify", "getDaily", null).getJSONObject("data").toString());
    ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarm.getTriggerAtMs());
    assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, at.get(Calendar.MINUTE));
    // The alarm is set for the next 23:00, which is at most one day ahead.
    assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 24 * 3600_000L);

    // Sending the alarm's pending intent and idling the main looper runs the receiver. It shows
    // the reminder on kj_daily_1 and leaves a next alarm scheduled.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("kj_daily_1", Start.notifications().get(0).getChannelId());
    assertNotNull(alarms.getNextScheduledAlarm());

    // commit writes synchronously, so the boot receiver sees the SMS watch on and a sync url. The
    // receiver restores the alarm and enqueues exactly one unique work under each of the two
    // names.
    KjNotify.prefs(ctx).edit().putBoolean("smsWatchOn", true).putString("syncUrl", "https://localhost:1/sync").commit();
    ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(alarms.getNextScheduledAlarm());
    assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("kj_notify_sync").get().size());
    assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("kj_sms_watch").get().size());

    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    // Earlier notifications were cancelled, so the single one counted is the reminder testDaily
    // shows at once.
    app.call("KjNotify", "testDaily", null);
    assertEquals(1, Start.notifications().size());
  }

  /**
   * Runs pickSound once for the share channel. It waits until the ringtone picker is started for a
   * result, answers it with the given uri (null meaning nothing picked) and returns the title the
   * call resolves with.
   */
  private String pick(Uri picked) throws Exception {
    String call = app.post("KjNotify", "pickSound", new JSONObject().put("channel", "share"));
    ShadowActivity activity = shadowOf(app.activity.get());
    app.waitFor(() -> activity.peekNextStartedActivityForResult() != null);
    Intent picker = activity.getNextStartedActivityForResult().intent;
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    activity.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    return app.await(call).getJSONObject("data").getString("title");
  }

  @Test
  public void pickedSoundIsStoredAndMovesTheChannelOn() throws Exception {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(nm.getNotificationChannel("kj_share_1"));
    // A null pick stores an empty string, deletes kj_share_1 and creates kj_share_2 with no sound.
    // A channel's sound cannot be changed after creation, so each change moves the channel to the
    // next numbered id.
    assertEquals("بی\u200cصدا", pick(null));
    assertEquals("", KjNotify.prefs(ctx).getString("sound_share", null));
    assertNull(nm.getNotificationChannel("kj_share_1"));
    assertNull(nm.getNotificationChannel("kj_share_2").getSound());
    assertEquals("بی\u200cصدا", app.call("KjNotify", "sounds", null).getJSONObject("data").getString("share"));

    // A content uri is stored unchanged, and the next channel, kj_share_3, plays it.
    pick(Uri.parse("content://media/internal/audio/media/12"));
    assertEquals("content://media/internal/audio/media/12", KjNotify.prefs(ctx).getString("sound_share", null));
    assertEquals(Uri.parse("content://media/internal/audio/media/12"), nm.getNotificationChannel("kj_share_3").getSound());

    // Picking the system default removes the stored key instead of storing the uri, and the
    // channel moves on to kj_share_4.
    assertEquals("پیش\u200cفرض گوشی", pick(Settings.System.DEFAULT_NOTIFICATION_URI));
    assertFalse(KjNotify.prefs(ctx).contains("sound_share"));
    assertNull(nm.getNotificationChannel("kj_share_3"));
    assertNotNull(nm.getNotificationChannel("kj_share_4"));
  }

  @Test
  public void tappedNotificationHandsItsUrlOnceAndFiresOpen() throws Exception {
    app.call("KjNotify", "testDaily", null);
    Notification reminder = Start.notifications().get(0);
    String open = app.post("KjNotify", "addListener", new JSONObject().put("eventName", "open"));
    // The reminder's saved content intent is delivered to the running activity as a new intent, as
    // a tap would deliver it, which fires the open listener.
    app.activity.newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
    String url = "/transactions?unlabeled=1&sync=1";
    assertEquals(url, app.await(open).getJSONObject("data").getString("url"));
    assertEquals(url, app.call("KjNotify", "getLaunch", null).getJSONObject("data").getString("url"));
    // getLaunch hands the url over once, so the second call resolves with an empty object.
    assertEquals(0, app.call("KjNotify", "getLaunch", null).getJSONObject("data").length());
  }
}
