/*
 * Hosts the Capacitor web app. It registers four native plugins before super.onCreate builds the
 * bridge, and in debuggable builds it swaps the bridge's WebView client for DevSslWebViewClient.
 */
package ir.selvarex.kojaraft;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SmsInboxPlugin.class);
        registerPlugin(ShareIntentPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(KjNotifyPlugin.class);
        super.onCreate(savedInstanceState);
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && getBridge() != null){
            getBridge().setWebViewClient(new DevSslWebViewClient(getBridge()));
        }
    }
}
