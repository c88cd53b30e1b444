/*
 * Turns an incoming ACTION_SEND intent into one pending JSObject holding text, a Base64 image with
 * its mime type, and the referrer. The launch intent is checked in load and later intents in
 * handleOnNewIntent. The web side fetches the result with take, which clears it, so each share is
 * delivered once. A newer share overwrites one that has not been taken yet, and the pending field
 * is guarded by this object's lock.
 */
package ir.selvarex.kojaraft;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "ShareIntent")
public class ShareIntentPlugin extends Plugin {
  /**
   * 15 MiB (15,728,640 bytes) caps every stream read, whether image or text.
   */
  private static final int MAX_IMAGE = 15 * 1024 * 1024;
  private JSObject pending;

  @Override public void load(){ Activity a = getActivity(); if(a != null) keep(a.getIntent()); }
  /**
   * The retain flag keeps the "shared" event until a listener consumes it, so a listener added
   * later still hears it.
   */
  @Override protected void handleOnNewIntent(Intent intent){ super.handleOnNewIntent(intent); if(keep(intent)) notifyListeners("shared", new JSObject(), true); }

  /**
   * Resolves an empty object when nothing is pending.
   */
  @PluginMethod public synchronized void take(PluginCall c){ JSObject v = pending == null ? new JSObject() : pending; pending = null; c.resolve(v); }
  /**
   * Resolving before finishing lets the reply reach the web side before the task is removed.
   */
  @PluginMethod public void close(PluginCall c){ c.resolve(); Activity a = getActivity(); if(a != null) a.runOnUiThread(a::finishAndRemoveTask); }

  private boolean keep(Intent intent){
    if(intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return false;
    JSObject out = new JSObject();
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    if(text != null && !text.trim().isEmpty()) out.put("text", text);
    Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    String mime = intent.getType();
    if(stream != null){
      // The content resolver's type overrides the type declared on the intent.
      String actual = getContext().getContentResolver().getType(stream);
      if(actual != null) mime = actual;
      if(mime != null && mime.startsWith("image/")){
        byte[] bytes = read(stream);
        if(bytes != null){
          out.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
          out.put("mime", mime);
        }
      }else if(mime != null && mime.startsWith("text/") && !out.has("text")){
        byte[] bytes = read(stream);
        if(bytes != null) out.put("text", new String(bytes, StandardCharsets.UTF_8));
      }
    }
    Uri ref = getActivity() != null ? getActivity().getReferrer() : null;
    if(ref != null) out.put("referrer", ref.toString());
    // Clearing the action makes any later keep call on this same Intent object return false at the
    // first check.
    intent.setAction(null);
    // A referrer alone does not make a share.
    if(!out.has("text") && !out.has("image")) return false;
    synchronized(this){ pending = out; }
    return true;
  }

  private byte[] read(Uri uri){
    try(InputStream in = getContext().getContentResolver().openInputStream(uri)){
      if(in == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[65536]; int n;
      // Reading stops once the cap is passed and returns null, so an oversized file is dropped
      // entirely rather than cut short.
      while((n = in.read(b)) > 0){ out.write(b, 0, n); if(out.size() > MAX_IMAGE) return null; }
      return out.toByteArray();
    }catch(Exception e){ return null; }
  }
}
