/*
 * Stand-in for the library's LAN worker, another machine on the phone's LAN: HTTPS on a loopback
 * port with its self-signed certificate from stubs/worker.p12 (subject alternative name
 * galladex-worker.invalid, made once with keytool), serving a track's audio at /stream/ followed by
 * a token that the server issued for that track. The phone stand-in's LAN leads ADDRESS to it.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Worker {
  /** The worker's private address on the phone's LAN. */
  public static final String ADDRESS = "192.168.178.20";
  private final HttpsServer https;
  /** Where its streams stand on the LAN, a token after each. */
  private final String base;
  /** The track of each token issued. */
  private final Map<String, String> tracks = new ConcurrentHashMap<>();
  /** Its certificate's DER in Base64, as the server hands it to the app. */
  final String certificate;
  volatile boolean serving = true;

  Worker(Library library) throws Exception {
    char[] password = "galladex".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(Path.of("stubs/worker.p12"))) {
      store.load(input, password);
    }
    certificate = Base64.getEncoder().encodeToString(store.getCertificate("worker").getEncoded());
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    base = "https://" + ADDRESS + ":" + https.getAddress().getPort() + "/stream/";
    https.createContext("/stream/", exchange -> {
      try (exchange) {
        String id = tracks.get(exchange.getRequestURI().getRawPath().substring("/stream/".length()));
        GalladexServer.send(exchange, id == null ? new GalladexServer.Reply(404, "text/plain", new byte[0])
            : Playback.wav(new GalladexServer.Call(exchange, null), library.track(id).getLong("durationMs"), Playback.toneOf(id)));
      } catch (Exception error) {
        error.printStackTrace();
      }
    });
    https.setExecutor(Executors.newCachedThreadPool());
    https.start();
  }

  /** A new URL on the LAN for the track's stream. */
  String issue(String trackId) {
    String token = GalladexServer.randomValue();
    tracks.put(token, trackId);
    return base + token;
  }

  /** Whether the worker runs and serves the URL. */
  boolean serves(String url) {
    return serving && url.startsWith(base) && tracks.containsKey(url.substring(base.length()));
  }

  /** Stops serving, as a worker that is switched off or leaves the LAN. */
  public void stop() {
    serving = false;
    https.stop(0);
  }
}
