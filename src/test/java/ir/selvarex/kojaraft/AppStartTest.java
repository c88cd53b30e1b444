package ir.selvarex.kojaraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherStartsTheBridgeAndEachPluginAnswers() throws Exception {
    Start.device(0);
    Start app = Start.launch(Start.launcher());
    assertEquals(22, app.call("KjNotify", "getDaily", null).getJSONObject("data").getInt("hour"));
    assertEquals("{}", app.call("ShareIntent", "take", null).getJSONObject("data").toString());
    JSONObject read = app.call("SmsInbox", "read", null);
    assertFalse(read.getBoolean("success"));
    assertEquals("PERMISSION_DENIED", read.getJSONObject("error").getString("code"));
    assertEquals("1.0", app.call("AppUpdate", "info", null).getJSONObject("data").getString("versionName"));
  }
}
