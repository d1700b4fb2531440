/*
 * Stand-in for the app's server (BuildConfig.GALLADEX_ORIGIN), which can't be had here. It serves
 * the routes the app calls on a loopback port, computed from its own small library in
 * stubs/library.json and from what the app sends; the sign-in service behind it is a plain stand-in
 * with one user who is already signed in. Start it alone with the README's command, or in-process
 * with start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GalladexServer {
  /** A request that ends with an HTTP status and no body. */
  static final class Failure extends RuntimeException {
    final int status;

    Failure(int status) {
      super("HTTP " + status);
      this.status = status;
    }
  }

  interface Writer {
    void write(OutputStream output) throws IOException;
  }

  /** A reply that is not plain JSON: a status, a content type, a body of bytes or written as it goes, and headers. */
  static final class Reply {
    final int status;
    final String type;
    final long length;
    final Writer body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String type, byte[] bytes) {
      this(status, type, bytes.length, output -> output.write(bytes));
    }

    Reply(int status, String type, long length, Writer body) {
      this.status = status;
      this.type = type;
      this.length = length;
      this.body = body;
    }
  }

  /** One request: its method, path groups, query, JSON body and the signed-in user, if any. */
  static final class Call {
    final HttpExchange exchange;
    final Matcher path;
    final Map<String, String> query = new HashMap<>();
    JSONObject body;

    Call(HttpExchange exchange, Matcher path) {
      this.exchange = exchange;
      this.path = path;
    }

    String group(int index) {
      return URLDecoder.decode(path.group(index), StandardCharsets.UTF_8);
    }

    String query(String name, String fallback) {
      return query.getOrDefault(name, fallback);
    }

    String header(String name) {
      return exchange.getRequestHeaders().getFirst(name);
    }
  }

  interface Handler {
    Object handle(Call call) throws Exception;
  }

  /** OPEN takes no token (sign-in), MEDIA the token alone (images, streams), API also the revision. */
  private enum Access { OPEN, MEDIA, API }

  private record Route(String method, Pattern path, Access access, Handler handler) {}

  private static final class Session {
    final String access;
    final String refresh;
    final long expiresAt;

    Session(String access, String refresh, long expiresAt) {
      this.access = access;
      this.refresh = refresh;
      this.expiresAt = expiresAt;
    }
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private final List<Route> routes = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final Path dataFile;
  private final Map<String, JSONObject> codes = new HashMap<>();
  private final Map<String, Session> byAccess = new HashMap<>();
  private final Map<String, Session> byRefresh = new HashMap<>();
  private HttpServer http;
  volatile JSONObject data;
  /** The signed-in user as /api/auth/me answers it. */
  public volatile JSONObject user;
  /** A path prefix that answers 503, as a part of the server that is down would; null for none. */
  public volatile String unavailable;
  /** Every request's method and path, oldest first, as a server's access log keeps them. */
  public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
  /** Seconds a new access token lives; the app accepts 1 to 900. */
  public volatile int tokenSeconds;
  /** The most items a page holds, whatever pageSize or limit the app asks for. */
  public volatile int pageLimit;
  volatile Library library;
  volatile Playback playback;
  volatile Playlists playlists;
  volatile Sonos sonos;
  /** The Audible account and worker behind the server. */
  public volatile Audible audible;
  /** The LAN worker (setting galladex.stub.lanWorker), or null. */
  public volatile Worker worker;

  public GalladexServer(Path dataFile) throws Exception {
    this.dataFile = dataFile;
    reset();
  }

  /** Starts over from the data file, as a restarted server would: no sessions, ratings, reports or runs. */
  public synchronized void reset() throws Exception {
    routes.clear();
    codes.clear();
    byAccess.clear();
    byRefresh.clear();
    requests.clear();
    tokenSeconds = 900;
    pageLimit = Integer.getInteger("galladex.stub.pageLimit", 50);
    unavailable = null;
    data = new JSONObject(Files.readString(dataFile));
    user = new JSONObject(data.getJSONObject("user").toString()).put("authorizationRevision", "rev-1")
        .put("audibleInternalTest", true);
    route("GET", "/api/auth/mobile/authorize", Access.OPEN, this::authorize);
    route("POST", "/api/auth/mobile/token", Access.OPEN, this::token);
    route("POST", "/api/auth/mobile/revoke", Access.OPEN, this::revoke);
    route("GET", "/api/auth/me", Access.OPEN, call -> {
      signedIn(call);
      return new JSONObject().put("authenticated", true).put("user", user);
    });
    library = new Library(this);
    playback = new Playback(this, library);
    playlists = new Playlists(this, library);
    sonos = new Sonos(this, library, playback);
    audible = new Audible(this);
    new Voice(this, library);
    if (worker != null) worker.stop();
    worker = Boolean.getBoolean("galladex.stub.lanWorker") ? new Worker(library) : null;
  }

  /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns its origin. */
  public String start(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::serve);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** Stops answering, as an unreachable server would, until restart(). */
  public void stop() {
    http.stop(0);
  }

  public void restart() throws IOException {
    start(http.getAddress().getPort());
  }

  public static void main(String[] arguments) throws Exception {
    int port = arguments.length > 0 ? Integer.parseInt(arguments[0]) : 8080;
    System.out.println(new GalladexServer(Path.of("stubs/library.json")).start(port));
  }

  /** Registers an API route; a path is a regex whose groups are read by the handler. */
  void route(String method, String path, Handler handler) {
    route(method, path, Access.API, handler);
  }

  /** Registers a route that a player or an image view fetches with the token alone. */
  void media(String path, Handler handler) {
    route("GET", path, Access.MEDIA, handler);
  }

  private void route(String method, String path, Access access, Handler handler) {
    routes.add(new Route(method, Pattern.compile(path), access, handler));
  }

  /** Ends the user's sessions' authorization revision, as a changed role or password would. */
  public synchronized void changeAuthorization() throws Exception {
    int next = Integer.parseInt(user.getString("authorizationRevision").substring(4)) + 1;
    user.put("authorizationRevision", "rev-" + next);
  }

  /** Lets every access token lapse, so the next call with one gets 401. */
  public synchronized void expireAccessTokens() {
    byAccess.replaceAll((access, session) -> new Session(access, session.refresh, 0));
  }

  /** The speakers' session as GET /api/playback/session answers it. */
  public JSONObject sonosSession() throws Exception {
    return sonos.reply();
  }

  /** Ends every session, as a sign-out elsewhere would: neither token is accepted any more. */
  public synchronized void endSessions() {
    byAccess.clear();
    byRefresh.clear();
  }

  private void serve(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getRawPath();
      Reply reply;
      try {
        reply = dispatch(exchange, path);
      } catch (Failure failure) {
        reply = new Reply(failure.status, "application/json", new byte[0]);
      } catch (Exception error) {
        error.printStackTrace();
        reply = new Reply(500, "application/json", new byte[0]);
      }
      send(exchange, reply);
    }
  }

  /** Writes a reply: its status, headers and body. */
  static void send(HttpExchange exchange, Reply reply) throws IOException {
    reply.headers.forEach(exchange.getResponseHeaders()::set);
    exchange.getResponseHeaders().set("Content-Type", reply.type);
    boolean empty = reply.length == 0 || "HEAD".equals(exchange.getRequestMethod());
    exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.length);
    if (!empty) {
      try (OutputStream output = exchange.getResponseBody()) {
        reply.body.write(output);
      } catch (IOException closedByClient) {
        // A player that seeks or stops drops the connection in the middle of a stream.
      }
    }
  }

  private Reply dispatch(HttpExchange exchange, String path) throws Exception {
    requests.add(exchange.getRequestMethod() + " " + path);
    if (unavailable != null && path.startsWith(unavailable)) throw new Failure(503);
    boolean known = false;
    for (Route route : routes) {
      Matcher match = route.path.matcher(path);
      if (!match.matches()) continue;
      known = true;
      if (!route.method.equals(exchange.getRequestMethod())) continue;
      Call call = new Call(exchange, match);
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) {
        for (String pair : raw.split("&")) {
          int equals = pair.indexOf('=');
          if (equals > 0) {
            call.query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
          }
        }
      }
      byte[] body = read(exchange.getRequestBody());
      if (body.length > 0) call.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
      if (route.access != Access.OPEN) signedIn(call);
      if (route.access == Access.API && !user.getString("authorizationRevision")
            .equals(call.header("X-Galladex-Authorization"))) {
        throw new Failure(409);
      }
      Object answer = route.handler.handle(call);
      if (answer instanceof Reply reply) return reply;
      return new Reply(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
    throw new Failure(known ? 405 : 404);
  }

  private synchronized void signedIn(Call call) {
    String header = call.header("Authorization");
    Session session = header == null || !header.startsWith("Bearer ") ? null
        : byAccess.get(header.substring(7));
    if (session == null || session.expiresAt <= System.currentTimeMillis()) throw new Failure(401);
  }

  /** Answers as a browser that is already signed in: straight back to the app with a code. */
  private synchronized Object authorize(Call call) throws Exception {
    String state = call.query.get("state");
    String challenge = call.query.get("code_challenge");
    String nonce = call.query.get("nonce");
    if (state == null || challenge == null || nonce == null) throw new Failure(400);
    String code = randomValue();
    codes.put(code, new JSONObject().put("challenge", challenge).put("nonce", nonce));
    Reply reply = new Reply(302, "text/plain", new byte[0]);
    reply.headers.put("Location", "app.galladex.android:/oauth2redirect?code=" + code + "&state="
        + java.net.URLEncoder.encode(state, StandardCharsets.UTF_8));
    return reply;
  }

  private synchronized Object token(Call call) throws Exception {
    JSONObject body = call.body == null ? new JSONObject() : call.body;
    switch (body.optString("grant_type")) {
      case "authorization_code" -> {
        JSONObject login = codes.remove(body.optString("code"));
        if (login == null || !login.getString("nonce").equals(body.optString("nonce"))) throw new Failure(401);
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(body.optString("code_verifier").getBytes(StandardCharsets.US_ASCII));
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        if (!challenge.equals(login.getString("challenge"))) throw new Failure(401);
      }
      case "refresh_token" -> {
        Session old = byRefresh.remove(body.optString("refresh_token"));
        if (old == null) throw new Failure(401);
        byAccess.remove(old.access);
      }
      default -> throw new Failure(400);
    }
    Session session = new Session("m1_" + randomValue(), "r1_" + randomValue(),
        System.currentTimeMillis() + tokenSeconds * 1000L);
    byAccess.put(session.access, session);
    byRefresh.put(session.refresh, session);
    return new JSONObject().put("token_type", "Bearer").put("access_token", session.access)
        .put("refresh_token", session.refresh).put("expires_in", tokenSeconds);
  }

  private synchronized Object revoke(Call call) throws Exception {
    Session session = call.body == null ? null : byRefresh.remove(call.body.optString("refresh_token"));
    if (session != null) byAccess.remove(session.access);
    return new JSONObject();
  }

  static String randomValue() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static byte[] read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    input.transferTo(output);
    return output.toByteArray();
  }

  /** The page of a list that a 1-based page number and a size name, with the total page count. */
  JSONObject page(List<JSONObject> all, int page, int size) throws Exception {
    size = Math.max(1, Math.min(size, pageLimit));
    int pages = Math.max(1, (all.size() + size - 1) / size);
    JSONArray items = new JSONArray();
    for (int index = (page - 1) * size; index >= 0 && index < Math.min(all.size(), page * size); index++) {
      items.put(all.get(index));
    }
    return new JSONObject().put("items", items).put("page", page).put("totalPages", pages)
        .put("total", all.size());
  }

  /** The objects of a JSON array, in order (Android's JSONArray is not Iterable). */
  static List<JSONObject> objects(JSONArray array) throws Exception {
    List<JSONObject> objects = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) objects.add(array.getJSONObject(index));
    return objects;
  }

  static JSONObject body(Call call) {
    if (call.body == null) throw new Failure(400);
    return call.body;
  }
}
