package ir.selvarex.kojaraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private String base;

  /** An admin request to the sync stand-in, as from the command line. */
  private void admin(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setRequestMethod("POST");
    assertEquals(200, c.getResponseCode());
  }

  private Notification shown(int id) {
    for (Notification n : Start.notifications()) if (n.extras.getString(Notification.EXTRA_TITLE).equals("m" + id)) return n;
    return null;
  }

  @Test
  public void queuedMessagesBecomeNotificationsOnceAndFollowTheServer() throws Exception {
    Start.device(0);
    base = "https://localhost:" + Start.server.port();
    // Id 11 uses the important channel, which is shown as kj_share_1, and its percent-encoded body
    // arrives decoded. Id 13 is due an hour from now, so only two notifications appear at first.
    admin("/queue?key=d1&id=11&channel=important&title=m11&body=%DB%B1%DB%B2%DB%B0");
    admin("/queue?key=d1&id=12&title=m12&body=hello");
    admin("/queue?key=d1&id=13&title=m13&at=" + (System.currentTimeMillis() + 3600_000));
    Start app = Start.launch(Start.launcher());
    app.call("KjNotify", "configureSync", new JSONObject().put("url", base + "/sync").put("deviceKey", "d1")
        .put("headers", new JSONObject().put("X-Client", "kojaraft")));
    app.waitFor(() -> Start.notifications().size() == 2);
    assertEquals("kj_share_1", shown(11).getChannelId());
    assertEquals("۱۲۰", shown(11).extras.getString(Notification.EXTRA_TEXT));
    assertEquals("kj_general_1", shown(12).getChannelId());
    // The headers given to configureSync reach the server with the sync request.
    assertEquals("kojaraft", Start.server.lastHeaders("d1").getFirst("X-Client"));

    admin("/cancel?key=d1&id=12");
    app.call("KjNotify", "syncNow", null);
    app.waitFor(() -> Start.notifications().size() == 1);
    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    SharedPreferences p = KjNotify.prefs(ctx);
    // After cancelAll and a forced sync, nothing is shown again, so messages already delivered are
    // not reposted; lastSync reappearing marks the sync as finished.
    p.edit().remove("lastSync").commit();
    app.call("KjNotify", "syncNow", null);
    app.waitFor(() -> p.contains("lastSync"));
    assertEquals(0, Start.notifications().size());

    // An http url is refused: syncUrl is removed and the unique sync work is cancelled.
    app.call("KjNotify", "configureSync", new JSONObject().put("url", "http://localhost/sync").put("deviceKey", "d1"));
    assertFalse(p.contains("syncUrl"));
    WorkInfo work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("kj_notify_sync").get().get(0);
    assertEquals(WorkInfo.State.CANCELLED, work.getState());

    app.call("KjNotify", "configureSync", new JSONObject().put("url", base + "/sync").put("deviceKey", "d1"));
    // After deactivation, the next sync removes both syncUrl and deviceKey.
    admin("/deactivate?key=d1");
    app.call("KjNotify", "syncNow", null);
    app.waitFor(() -> !p.contains("syncUrl"));
    assertFalse(p.contains("deviceKey"));
  }
}
