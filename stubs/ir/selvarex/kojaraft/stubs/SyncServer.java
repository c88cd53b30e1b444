package ir.selvarex.kojaraft.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's sync server, which is not in this repository: HTTPS on this machine's loopback, with a
 * self-signed key (CN=localhost) that keytool makes at start. It keeps, per device key, the messages queued for that
 * device and answers KjSyncWorker's POST with { active, serverTime, items, canceled }; a key it has deactivated or
 * doesn't know gets { active: false }. Admin requests (plain POSTs, e.g. curl -k -X POST 'https://localhost:PORT/...'):
 *   /queue?key=K&id=N[&channel=important][&title=..][&body=..][&url=..][&at=ms]   queue a message (K becomes known)
 *   /cancel?key=K&id=N                                                          cancel it
 *   /deactivate?key=K                                                           turn the device off
 * Any other path is a sync. Alone: java stubs/ir/selvarex/kojaraft/stubs/SyncServer.java PORT
 */
public class SyncServer {
  private static final char[] PASS = "stand-in".toCharArray();
  private static final Pattern DEVICE_KEY = Pattern.compile("\"deviceKey\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  private static class Device {
    final Map<Integer, Map<String, Object>> items = new LinkedHashMap<>();
    final Set<Integer> canceled = new LinkedHashSet<>();
    boolean active = true;
    Headers lastHeaders;
  }

  private final Map<String, Device> devices = new HashMap<>();
  private final KeyStore keys = KeyStore.getInstance("PKCS12");
  private final HttpsServer server;

  public static void main(String[] args) throws Exception {
    System.out.println("sync stand-in on https://localhost:" + new SyncServer(Integer.parseInt(args[0])).port());
  }

  public SyncServer(int port) throws Exception {
    File store = File.createTempFile("sync-stand-in", ".p12");
    store.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sync",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
        "-keystore", store.getPath(), "-storepass", new String(PASS)).inheritIO().start();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    try (InputStream in = new FileInputStream(store)) { keys.load(in, PASS); }
    store.delete();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASS);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  /** A client context that trusts this server's certificate, as a device trusts an installed CA. */
  public SSLContext trustingClient() throws Exception {
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(null, null);
    trusted.setCertificateEntry("sync", keys.getCertificate("sync"));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, tmf.getTrustManagers(), null);
    return tls;
  }

  /** The headers of the device's last sync request. */
  public synchronized Headers lastHeaders(String key) { return devices.containsKey(key) ? devices.get(key).lastHeaders : null; }

  private synchronized void handle(HttpExchange ex) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Device d = devices.get(q.get("key"));
    Map<String, Object> out = new LinkedHashMap<>();
    switch (ex.getRequestURI().getPath()) {
      case "/queue": {
        if (d == null) devices.put(q.get("key"), d = new Device());
        int id = Integer.parseInt(q.get("id"));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("at", q.containsKey("at") ? Long.parseLong(q.get("at")) : System.currentTimeMillis());
        for (String f : new String[] {"channel", "title", "body", "url"}) if (q.containsKey(f)) item.put(f, q.get(f));
        d.items.put(id, item);
        break;
      }
      case "/cancel":
        if (d != null) {
          int id = Integer.parseInt(q.get("id"));
          d.items.remove(id);
          d.canceled.add(id);
        }
        break;
      case "/deactivate":
        if (d != null) d.active = false;
        break;
      default: {
        Matcher m = DEVICE_KEY.matcher(body);
        d = m.find() ? devices.get(m.group(1).replaceAll("\\\\(.)", "$1")) : null;
        out.put("active", d != null && d.active);
        if (d == null || !d.active) break;
        d.lastHeaders = ex.getRequestHeaders();
        out.put("serverTime", System.currentTimeMillis());
        out.put("items", new ArrayList<>(d.items.values()));
        List<Object> canceled = new ArrayList<>();
        for (int id : d.canceled) canceled.add(Map.of("id", id));
        out.put("canceled", canceled);
      }
    }
    byte[] reply = json(out).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(200, reply.length);
    ex.getResponseBody().write(reply);
    ex.close();
  }

  private static String json(Object v) {
    if (v instanceof String) return "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    StringBuilder b = new StringBuilder();
    if (v instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
      return b.length() == 0 ? "{}" : b.append('}').toString();
    }
    if (v instanceof Collection) {
      for (Object o : (Collection<?>) v) b.append(b.length() == 0 ? "[" : ",").append(json(o));
      return b.length() == 0 ? "[]" : b.append(']').toString();
    }
    return String.valueOf(v);
  }
}
