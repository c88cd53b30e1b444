package ir.selvarex.kojaraft;

import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import ir.selvarex.kojaraft.stubs.SmsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Filled in device before each test. Senders and the blocked number are written with spaces,
   * dashes and Persian digits, and the tests rely on these matching plain numbers once senders are
   * normalized.
   */
  private final JSONObject watch = new JSONObject();
  // Dates as the page sends them (epoch ms); Capacitor's getLong takes no int-sized number.
  private static final long T = 1_765_000_000_000L;

  @Before
  public void device() throws Exception {
    Start.device(0);
    watch.put("on", true).put("senders", new JSONArray().put("+98 912 000 1234").put("Bank-Melli"))
        .put("blocked", new JSONArray().put("۰۹۱۲-۰۰۰-۵۵۵۵")).put("keywords", new JSONArray().put("برداشت"));
  }

  private void inbox(String address, String body, long date) {
    ContentValues v = new ContentValues();
    v.put("address", address);
    v.put("body", body);
    v.put("date", date);
    ctx.getContentResolver().insert(SmsStore.INBOX, v);
  }

  @Test
  public void readGivesMessagesAfterSinceNewestFirstUpToLimit() throws Exception {
    // Dates run from T+1 to T+4. With since T+1 and limit 2, read keeps T+2 to T+4 and returns
    // only the newest two: m4, then m3 from +989120000003.
    for (int i = 1; i <= 4; i++) inbox("+98912000000" + i, "m" + i, T + i);
    Start app = Start.launch(Start.launcher());
    // The page asks for the sms alias, and the activity is expected to request READ_SMS for it.
    String asked = app.post("SmsInbox", "requestPermissions", new JSONObject().put("permissions", new JSONArray().put("sms")));
    ShadowActivity activity = shadowOf(app.activity.get());
    app.waitFor(() -> activity.getLastRequestedPermission() != null);
    assertArrayEquals(new String[] {READ_SMS}, activity.getLastRequestedPermission().requestedPermissions);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_SMS);
    app.activity.get().onRequestPermissionsResult(activity.getLastRequestedPermission().requestCode,
        new String[] {READ_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", app.await(asked).getJSONObject("data").getString("sms"));
    JSONArray m = app.call("SmsInbox", "read", new JSONObject().put("since", T + 1).put("limit", 2))
        .getJSONObject("data").getJSONArray("messages");
    assertEquals(2, m.length());
    assertEquals("m4", m.getJSONObject(0).getString("body"));
    assertEquals("+989120000003", m.getJSONObject(1).getString("sender"));
    app.call("SmsInbox", "openSettings", null);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
  }

  @Test
  public void watchedSenderGetsOneNotificationWithItsTextAndBlockedNone() throws Exception {
    Start app = Start.launch(Start.launcher());
    app.call("KjNotify", "setSmsWatch", watch);
    String text = "کارت ۶۰۳۷: برداشت ۱۲۰٬۰۰۰ ریال از حساب شما در تاریخ امروز ساعت ۱۲:۳۰ مانده ۵٬۰۰۰٬۰۰۰ ریال";
    // The first sender matches a watched sender after normalization. The second contains the
    // keyword, but its number is blocked, and the block wins. So one notification appears,
    // carrying the full text and one action.
    ctx.sendBroadcast(SmsStore.received("+989120001234", text));
    ctx.sendBroadcast(SmsStore.received("+989120005555", "برداشت"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, Start.notifications().size());
    Notification n = Start.notifications().get(0);
    assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(1, n.actions.length);
  }

  @Test
  public void workerCountsNewMatchingSmsIntoOneNotification() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_SMS);
    // With since T, the first row counts as a watched sender and the second by its keyword. The
    // third is blocked, the fourth matches nothing and the fifth is older than since, so the title
    // starts with the count 2 in Persian digits.
    inbox("+989120001234", "خرید", T + 2);
    inbox("+982100000000", "برداشت ۵۰", T + 3);
    inbox("+989120005555", "برداشت ۷۰", T + 4);
    inbox("+989350000000", "سلام", T + 5);
    inbox("+989120001234", "قدیمی", T - 1);
    Start app = Start.launch(Start.launcher());
    app.call("KjNotify", "setSmsWatch", watch.put("since", T));
    // The worker runs off the main thread, so waitFor pumps the looper until the notification
    // shows.
    app.waitFor(() -> Start.notifications().size() == 1);
    assertTrue(Start.notifications().get(0).extras.getString(Notification.EXTRA_TITLE).startsWith("۲ پیامک"));
  }

  @Test
  public void keywordSmsRightAfterAnInstantNotificationIsStillCounted() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_SMS);
    Start app = Start.launch(Start.launcher());
    app.call("KjNotify", "setSmsWatch", watch);
    // Waits until the watch has stored a notified-until time, which later messages are compared
    // against.
    app.waitFor(() -> KjNotify.prefs(ctx).getLong("smsNotifiedUntil", 0L) > 0);
    inbox("+989120001234", "خرید", System.currentTimeMillis());
    ctx.sendBroadcast(SmsStore.received("+989120001234", "خرید"));
    shadowOf(Looper.getMainLooper()).idle();
    // The keyword message is dated one millisecond after the one just notified instantly. After
    // the watch is turned off and on again, the worker must still count it.
    inbox("+982100000000", "برداشت ۵۰", System.currentTimeMillis() + 1);
    app.call("KjNotify", "setSmsWatch", new JSONObject().put("on", false));
    app.call("KjNotify", "setSmsWatch", new JSONObject().put("on", true));
    app.waitFor(() -> Start.notifications().stream()
        .anyMatch(n -> n.extras.getString(Notification.EXTRA_TITLE).startsWith("۱ پیامک")));
  }

  /**
   * Builds a notice as another package would post it, with the given title, text and post time.
   */
  private static StatusBarNotification notice(String title, String text, long postedAt) {
    Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "bank")
        .setContentTitle(title).setContentText(text).build();
    return new StatusBarNotification("ir.bank", "ir.bank", 1, null, 10100, 0, n, Process.myUserHandle(), null, postedAt);
  }

  @Test
  public void bankAppsNoticesAreRecordedAndHandedBackLikeSms() throws Exception {
    // NotificationManagerCompat reads this secure setting for enabled listeners, so hasAccess, and
    // with it appNoticeAccess, reports granted.
    Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(ctx, KjBankNoticeListener.class).flattenToString());
    Start app = Start.launch(Start.launcher());
    assertTrue(app.call("KjNotify", "appNoticeAccess", null).getJSONObject("data").getBoolean("granted"));
    app.call("KjNotify", "setSmsWatch", watch);
    KjBankNoticeListener listener = Robolectric.setupService(KjBankNoticeListener.class);
    // The first title matches the watched Bank-Melli after normalization, the second matches
    // nothing, the third contains the keyword, and the fourth matches but is posted before T. Only
    // the first and third count, newest first.
    listener.onNotificationPosted(notice("BANK MELLI", "خرید ۵۰", T + 1));
    listener.onNotificationPosted(notice("تلگرام", "سلام", T + 2));
    listener.onNotificationPosted(notice("بانک", "برداشت ۹۰", T + 3));
    listener.onNotificationPosted(notice("Bank-Melli", "خرید ۱۰", T - 1));
    // read keeps only notices with receivedAt after since, so the notice at T-1 is recorded but
    // not returned.
    JSONArray m = app.call("KjNotify", "appNotices", new JSONObject().put("since", T)).getJSONObject("data").getJSONArray("messages");
    assertEquals(2, m.length());
    assertEquals("برداشت ۹۰", m.getJSONObject(0).getString("body"));
    assertEquals(T + 3, m.getJSONObject(0).getLong("receivedAt"));
    assertEquals("BANK MELLI", m.getJSONObject(1).getString("sender"));
    app.call("KjNotify", "openAppNoticeAccess", null);
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
  }
}
