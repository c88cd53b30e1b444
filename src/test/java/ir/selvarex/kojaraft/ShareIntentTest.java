/*
 * Robolectric test of the ShareIntent plugin, first for a share at launch and then for later
 * shares delivered to the running activity as new intents. Shared text is returned by take once
 * and then cleared. An image stream is read and returned base64-encoded with its mime type, a
 * text/plain stream is read as UTF-8 text, and close finishes the activity.
 */
package ir.selvarex.kojaraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {
  @Test
  public void sharesAreTakenOnceAndANewShareFiresShared() throws Exception {
    Start.device(0);
    Start app = Start.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "خرید ۱۲۰ تومان"));
    assertEquals("خرید ۱۲۰ تومان", app.call("ShareIntent", "take", null).getJSONObject("data").getString("text"));
    // The share was taken by the first call, so a second take returns an empty object.
    assertEquals(0, app.call("ShareIntent", "take", null).getJSONObject("data").length());

    Uri image = Uri.parse("content://ir.bank.files/receipt.png");
    // The resolver is given bytes for the uri so the plugin can read the stream; the bytes 1, 2, 3
    // encode as AQID in base64.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    String shared = app.post("ShareIntent", "addListener", new JSONObject().put("eventName", "shared"));
    app.activity.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
    // The shared event fires for the new intent before take is called.
    assertTrue(app.await(shared).getBoolean("success"));
    JSONObject taken = app.call("ShareIntent", "take", null).getJSONObject("data");
    assertEquals("AQID", taken.getString("image"));
    assertEquals("image/png", taken.getString("mime"));

    Uri text = Uri.parse("content://files/receipt.txt");
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(text, new ByteArrayInputStream("رسید".getBytes("UTF-8")));
    app.activity.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, text));
    // A text/plain share sent as a stream, not as EXTRA_TEXT, still comes back under text.
    assertEquals("رسید", app.call("ShareIntent", "take", null).getJSONObject("data").getString("text"));

    app.call("ShareIntent", "close", null);
    app.waitFor(() -> app.activity.get().isFinishing());
  }
}
