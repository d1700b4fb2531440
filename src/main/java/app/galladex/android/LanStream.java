/*
 * Picks the first streaming worker from a JSON candidate list that passes strict checks and
 * answers a one-byte Range probe, all within a shared 1.5 second budget. Each candidate names a
 * private IPv4 address and carries its own base64 certificate. client() builds an OkHttp client
 * that trusts only that certificate and maps a fixed placeholder host to that address. The chosen
 * client then becomes the playback data source.
 */
package app.galladex.android;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;

final class LanStream {
  private static final String WORKER_HOST = "galladex-worker.invalid";
  private static final long PROBE_BUDGET_MS = 1_500;

  private LanStream() {}

  @Nullable
  static LocalPlayback.Input find(JSONArray candidates, OkHttpClient base) {
    var deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PROBE_BUDGET_MS);
    for (var index = 0; index < candidates.length(); index++) {
      // The remaining time is recomputed before each candidate; once it runs out, the search
      // returns null even if candidates remain.
      var remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
      if (remainingMs <= 0) {
        return null;
      }
      var candidate = candidates.optJSONObject(index);
      if (candidate == null) {
        continue;
      }
      try {
        var workerUrl = HttpUrl.parse(candidate.getString("url"));
        if (workerUrl == null
            || !workerUrl.isHttps()
            || !workerUrl.username().isEmpty()
            || !workerUrl.password().isEmpty()
            || workerUrl.query() != null
            || workerUrl.fragment() != null
            || !workerUrl.encodedPath().matches("/stream/[A-Za-z0-9_-]{43}")) {
          continue;
        }
        // Throws UnknownHostException, which is an IOException caught below, when the host is not
        // a literal private IPv4 address.
        var address = privateAddress(workerUrl.host());
        var expiresAt = Instant.parse(candidate.getString("expiresAt")).toEpochMilli();
        if (expiresAt <= System.currentTimeMillis()) {
          continue;
        }
        // Skip oversized certificates.
        var certificate = candidate.getString("tlsCertificate");
        if (certificate.length() > 4_096) {
          continue;
        }
        var client = client(base, address, certificate);
        // Putting the placeholder host in the request makes OkHttp resolve it through the DNS rule
        // in client(), which answers with the checked address.
        var workerTarget = workerUrl.newBuilder().host(WORKER_HOST).build();
        var request = new Request.Builder()
            .url(workerTarget)
            .header("Range", "bytes=0-0")
            .build();
        var call = client.newCall(request);
        // Earlier candidates get at most 600 ms, so one slow worker cannot use up the whole
        // budget; the last candidate gets whatever remains, e.g. 900 ms after one 600 ms timeout.
        var timeoutMs = index == candidates.length() - 1
            ? remainingMs
            : Math.min(remainingMs, 600);
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS);
        try (var response = call.execute()) {
          var range = response.header("Content-Range", "");
          // A usable worker must honour the range: HTTP 206, a Content-Range of 'bytes 0-0/N' with
          // N of at least 1, and one readable body byte.
          if (response.code() != 206
              || !range.matches("bytes 0-0/[1-9][0-9]*")
              || response.body() == null
              || response.body().byteStream().read() < 0) {
            Log.d("GalladexLAN", "Worker Range probe returned HTTP " + response.code());
            continue;
          }
          return new LocalPlayback.Input(
              Uri.parse(workerTarget.toString()),
              Collections.emptyMap(),
              expiresAt,
              new OkHttpDataSource.Factory(client),
              workerUrl.toString());
        }
      } catch (IOException | IllegalArgumentException | GeneralSecurityException
          | DateTimeException | JSONException failure) {
        var cause = failure.getCause();
        Log.d("GalladexLAN", "Worker Range probe failed with "
            + failure.getClass().getSimpleName()
            + (cause == null ? "" : " from " + cause.getClass().getSimpleName()));
        // Try the next candidate.
      }
    }
    return null;
  }

  static InetAddress privateAddress(String host) throws UnknownHostException {
    // Only dotted quads of decimal digits pass; hostnames and IPv6 literals throw before any
    // lookup.
    if (!host.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) throw new UnknownHostException();
    var parts = host.split("\\.");
    var bytes = new byte[4];
    for (var index = 0; index < bytes.length; index++) {
      var value = Integer.parseInt(parts[index]);
      if (value > 255) throw new UnknownHostException();
      bytes[index] = (byte) value;
    }
    // Masking with 0xff turns the signed bytes back into 0 to 255; for example, 192 is stored as
    // -64.
    var first = bytes[0] & 0xff;
    var second = bytes[1] & 0xff;
    if (first == 10
        || (first == 172 && second >= 16 && second <= 31)
        || (first == 192 && second == 168)) {
      return InetAddress.getByAddress(bytes);
    }
    throw new UnknownHostException();
  }

  private static OkHttpClient client(
      OkHttpClient base, InetAddress address, String base64Certificate)
      throws IOException, GeneralSecurityException {
    var certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(
            Base64.getDecoder().decode(base64Certificate)));
    certificate.checkValidity();
    // Verifying against its own public key requires the certificate to be self-signed.
    certificate.verify(certificate.getPublicKey());
    var store = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with null creates an empty store, so the trust manager built from it trusts this one
    // certificate only.
    store.load(null);
    store.setCertificateEntry("worker", certificate);
    var managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    managers.init(store);
    var trust = (X509TrustManager) managers.getTrustManagers()[0];
    var tls = SSLContext.getInstance("TLS");
    tls.init(null, new X509TrustManager[] {trust}, null);
    return base.newBuilder()
        .sslSocketFactory(tls.getSocketFactory(), trust)
        .connectionPool(new ConnectionPool())
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .dns(host -> {
          if (!WORKER_HOST.equals(host)) throw new UnknownHostException();
          return List.of(address);
        })
        .build();
  }
}
