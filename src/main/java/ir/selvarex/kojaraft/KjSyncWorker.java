/*
 * Posts this device's key and notification state to a stored HTTPS sync URL and applies the JSON
 * reply by cancelling the listed ids, showing items that are due, and recording lastSync.
 * WorkManager runs doWork, which calls sync and then reports success whether sync finished,
 * returned early or failed. sync swallows every exception, and post turns any non-200 reply or
 * error into null, which sync treats as nothing to do. sync is static synchronized, so calls from
 * any thread run one at a time.
 */
package ir.selvarex.kojaraft;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class KjSyncWorker extends Worker {
  public KjSyncWorker(Context c, WorkerParameters p){ super(c,p); }

  /**
   * Always returning success means WorkManager never retries a failed or skipped sync.
   */
  @Override public Result doWork(){
    sync(getApplicationContext());
    return Result.success();
  }

  public static synchronized void sync(Context ctx){
    SharedPreferences p = KjNotify.prefs(ctx);
    String url = p.getString("syncUrl", null);
    String key = p.getString("deviceKey", null);
    // A missing key, a missing URL or a non-HTTPS URL ends the sync silently without changing any
    // preference.
    if(url == null || !url.startsWith("https://") || key == null) return;
    try{
      JSONObject payload = new JSONObject();
      payload.put("deviceKey", key);
      payload.put("notifyPermission", KjNotify.enabled(ctx) ? "granted" : "denied");
      payload.put("exactAlarm", KjNotify.canExact(ctx));
      payload.put("events", new JSONArray());
      // syncHeaders holds a JSON object string and defaults to "{}"; a malformed value throws and
      // is caught below, so no request is sent.
      JSONObject res = post(url, new JSONObject(p.getString("syncHeaders", "{}")), payload);
      if(res == null) return;
      // A missing "active" counts as true; an explicit false deletes syncUrl and deviceKey, so
      // every later sync stops at the first check until both are stored again.
      if(!res.optBoolean("active", true)){
        p.edit().remove("syncUrl").remove("deviceKey").apply();
        return;
      }
      // A serverTime of 0, also used when the field is absent, turns off the due-time filter
      // below.
      long serverTime = res.optLong("serverTime", 0);
      JSONArray canceled = res.optJSONArray("canceled");
      if(canceled != null){
        for(int i=0;i<canceled.length();i++){
          JSONObject c = canceled.optJSONObject(i);
          // Entries that are not objects are skipped, and a missing id becomes 0.
          if(c != null) KjNotify.cancelServer(ctx, c.optInt("id"));
        }
      }
      JSONArray items = res.optJSONArray("items");
      if(items != null){
        for(int i=0;i<items.length();i++){
          // getJSONObject throws on a non-object entry, which ends the sync before lastSync is
          // written.
          JSONObject c = items.getJSONObject(i);
          // An item without "at" counts as due at serverTime; with serverTime 1,000,000, at
          // 1,060,000 is shown and 1,060,001 is skipped.
          long at = c.optLong("at", serverTime);
          // skip items due more than a minute after the server time
          if(serverTime > 0 && at > serverTime + 60000) continue;
          // A JSON null body becomes "", a null url becomes null, and the channel defaults to
          // "general".
          KjNotify.showServer(ctx, c.optInt("id"), c.optString("channel", "general"), c.optString("title", ""), c.isNull("body") ? "" : c.optString("body", ""), c.isNull("url") ? null : c.optString("url", null));
        }
      }
      // This is reached only when the whole reply was handled without an exception.
      p.edit().putLong("lastSync", System.currentTimeMillis()).apply();
    }catch(Exception ignored){}
  }

  /**
   * Stored headers are applied first, so the Content-Type and Accept set afterwards always win;
   * both timeouts are 20 seconds, and the connection is disconnected on every path.
   */
  private static JSONObject post(String url, JSONObject headers, JSONObject data){
    HttpURLConnection c = null;
    try{
      c = (HttpURLConnection)new URL(url).openConnection();
      c.setConnectTimeout(20000); c.setReadTimeout(20000); c.setRequestMethod("POST"); c.setDoOutput(true);
      Iterator<String> keys = headers.keys();
      while(keys.hasNext()){ String k = keys.next(); c.setRequestProperty(k, headers.optString(k)); }
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      c.setRequestProperty("Accept", "application/json");
      try(OutputStream os = c.getOutputStream()){ os.write(data.toString().getBytes(StandardCharsets.UTF_8)); }
      if(c.getResponseCode() != 200) return null;
      try(InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()){
        byte[] b = new byte[8192]; int n;
        while((n = in.read(b)) > 0) out.write(b, 0, n);
        return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
      }
    }catch(Exception e){ return null; }
    finally{ if(c != null) c.disconnect(); }
  }
}
