package ir.selvarex.kojaraft;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Debug builds only (MainActivity installs it): lets the page load from a development server whose TLS
 * certificate the device does not trust. Everything else stays Capacitor's.
 */
public class DevSslWebViewClient extends BridgeWebViewClient {
  public DevSslWebViewClient(Bridge bridge){ super(bridge); }

  @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){ handler.proceed(); }
}
