/*
 * Robolectric tests that launch MainActivity through the Start helper and talk to it as the page
 * would. The first sends one call to each plugin and checks that a non-debuggable build keeps
 * Capacitor's own WebView client. The second sets the debuggable flag and checks that the dev
 * client is installed and proceeds on a TLS error. The last checks that AppUpdate.open starts a
 * VIEW activity for the url and rejects an empty one.
 */
package ir.selvarex.kojaraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Before
  public void device() throws Exception {
    Start.device(0);
  }

  @Test
  public void launcherStartsTheBridgeAndEachPluginAnswers() throws Exception {
    Start app = Start.launch(Start.launcher());
    // With no setDaily call yet, the daily reminder reports hour 22.
    assertEquals(22, app.call("KjNotify", "getDaily", null).getJSONObject("data").getInt("hour"));
    assertEquals("{}", app.call("ShareIntent", "take", null).getJSONObject("data").toString());
    JSONObject read = app.call("SmsInbox", "read", null);
    // READ_SMS has not been granted, so read fails with the code PERMISSION_DENIED instead of
    // resolving.
    assertFalse(read.getBoolean("success"));
    assertEquals("PERMISSION_DENIED", read.getJSONObject("error").getString("code"));
    JSONObject info = app.call("AppUpdate", "info", null).getJSONObject("data");
    assertEquals("1.0", info.getString("versionName"));
    assertEquals(1, info.getInt("versionCode"));
    assertEquals(BridgeWebViewClient.class, shadowOf(app.webView).getWebViewClient().getClass());
  }

  @Test
  public void debuggableBuildProceedsOnTheDevServersTlsError() throws Exception {
    // The flag is set before launch because MainActivity picks its WebView client while starting.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    WebViewClient client = shadowOf(Start.launch(Start.launcher()).webView).getWebViewClient();
    assertTrue(client instanceof DevSslWebViewClient);
    boolean[] proceeded = {false};
    // A null view and a null error are enough here, because DevSslWebViewClient only calls proceed
    // on the handler.
    client.onReceivedSslError(null, new SslErrorHandler() {
      @Override public void proceed() { proceeded[0] = true; }
    }, null);
    assertTrue(proceeded[0]);
  }

  @Test
  public void appUpdateOpensTheUrlAndRejectsAnEmptyOne() throws Exception {
    Start app = Start.launch(Start.launcher());
    String url = "https://example.org/kojaraft.apk";
    assertTrue(app.call("AppUpdate", "open", new JSONObject().put("url", url)).getBoolean("success"));
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(url), view.getData());
    // The empty url is rejected, so the reply's success is false.
    assertFalse(app.call("AppUpdate", "open", new JSONObject().put("url", "")).getBoolean("success"));
  }
}
