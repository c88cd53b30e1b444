package ir.selvarex.kojaraft;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import ir.selvarex.kojaraft.stubs.SmsStore;
import ir.selvarex.kojaraft.stubs.SyncServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the host's part and the web page's part, and no more.
 *
 * The host gives Robolectric what a device has (an installed WebView, the WorkManager provider Android starts at
 * launch), brings up the stand-ins of stubs/ (the SMS store; the sync server on port -Dsync.port, default 8443, whose
 * certificate is trusted as an installed CA) and starts MainActivity from the launcher intent. The page's part sends
 * each line of the file -Dmessages (one JSON object a line: pluginId, methodName, options) to the bridge's
 * androidBridge interface as the page does, and prints each reply.
 *
 *   mvn -q test -Dtest=Start -Dmessages=messages.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static SyncServer server;
  ActivityController<MainActivity> activity;
  WebView webView;
  private final List<JSONObject> replies = new ArrayList<>();
  private String lastScript;
  private int callbacks;

  @Test
  public void run() throws Exception {
    String file = System.getProperty("messages");
    assertNotNull("-Dmessages=FILE names the page's messages", file);
    device(Integer.getInteger("sync.port", 8443));
    Start app = launch(launcher());
    for (String line : Files.readAllLines(Paths.get(file))) {
      if (line.isBlank()) continue;
      JSONObject m = new JSONObject(line);
      JSONObject reply = app.call(m.getString("pluginId"), m.getString("methodName"), m.optJSONObject("options"));
      System.out.println(reply == null ? "no reply to " + line : reply.toString());
    }
  }

  /** What a device has before the app starts. */
  static void device(int syncPort) throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // A process starts once on a device; Robolectric keeps androidx.startup's and WorkManager's instances between tests.
    WorkManagerImpl.setDelegate(null);
    for (Field instance : new Field[] {WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
        AppInitializer.class.getDeclaredField("sInstance")}) {
      instance.setAccessible(true);
      instance.set(null, null);
    }
    Robolectric.setupContentProvider(InitializationProvider.class, "ir.selvarex.kojaraft.androidx-startup");
    Robolectric.setupContentProvider(SmsStore.class, "sms");
    if (server == null) {
      server = new SyncServer(syncPort);
      HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingClient().getSocketFactory());
    }
  }

  static Intent launcher() {
    Context c = RuntimeEnvironment.getApplication();
    return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
  }

  /** Starts MainActivity as Android does for the intent. */
  static Start launch(Intent intent) {
    Start app = new Start();
    app.activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    app.webView = app.activity.get().getBridge().getWebView();
    return app;
  }

  /** Sends a message as the page does; returns its callback id. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = String.valueOf(++callbacks);
    JSONObject m = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(m.toString());
    return id;
  }

  /** Runs the main looper's due tasks one by one, keeping each reply that the bridge hands the page. */
  private void pump() throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      main.runOneTask();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != lastScript && js.startsWith("window.Capacitor.fromNative(")) {
        replies.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
      }
      lastScript = js;
    }
  }

  /** The next reply to the callback id, or null when none comes within 10 s. */
  JSONObject await(String id) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(2)) {
      pump();
      for (JSONObject r : replies) if (id.equals(r.optString("callbackId"))) { replies.remove(r); return r; }
    }
    return null;
  }

  /** Waits up to 10 s for what plugin calls, receivers and workers do on other threads. */
  void waitFor(Callable<Boolean> done) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; !done.call(); Thread.sleep(2)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      pump();
    }
  }

  static List<Notification> notifications() {
    return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return await(post(pluginId, methodName, options));
  }
}
