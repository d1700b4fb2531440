/*
 * Stand-in for the Audible account and the download worker behind the server, and for the
 * server's Audible routes: a few books of its own from stubs/library.json (some only in the account
 * until a sync), their download jobs, listening status and saved positions, and playback runs on
 * the phone ("browser") or on the Sonos rooms, with a stream of each book's length.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Audible {
  /**
   * A queued book counts as downloaded once this fixed time has passed since it was queued, and
   * that is checked only when the downloads route is called; no file is fetched, as a real
   * download worker would fetch one.
   */
  private static final long DOWNLOAD_MS = 3000;
  private final GalladexServer server;
  /** The books by key; a book with "inAccountOnly" appears in the library after a sync. */
  private final Map<String, JSONObject> books = new LinkedHashMap<>();
  /** Playback runs by id: key, output, state, variant, rooms, volume, position and since when it plays. */
  private final Map<String, JSONObject> runs = new LinkedHashMap<>();
  private String sonosRun;
  /** Whether the Audible account wants its owner to sign in again on the web (setting galladex.stub.audibleNeedsLogin). */
  public volatile boolean needsLogin = Boolean.getBoolean("galladex.stub.audibleNeedsLogin");

  Audible(GalladexServer server) throws Exception {
    this.server = server;
    // The account's books come from the data file's audible array, not from an Audible account,
    // and each counts as queued from this moment.
    for (JSONObject book : GalladexServer.objects(server.data.getJSONArray("audible"))) {
      books.put(book.getString("key"), book.put("queuedAt", System.currentTimeMillis()));
    }
    server.route("GET", "/api/library/audible-storage", call ->
        new JSONObject().put("agentName", server.data.getString("worker")).put("status", "online"));
    server.route("GET", "/api/audible/library", this::library);
    server.route("POST", "/api/audible/library", call -> {
      if (!"refresh".equals(GalladexServer.body(call).optString("action"))) throw new GalladexServer.Failure(400);
      synchronized (this) {
        // A sync takes in what the account has and queues its download.
        if (!needsLogin) {
          for (JSONObject book : books.values()) {
            if (book.optBoolean("inAccountOnly")) book.put("queuedAt", System.currentTimeMillis()).remove("inAccountOnly");
          }
        }
      }
      return library(call);
    });
    server.route("GET", "/api/audible/library/([^/]+)", call -> new JSONObject().put("book", book(call.group(1))));
    server.route("GET", "/api/audible/downloads", call -> {
      JSONArray jobs = new JSONArray();
      synchronized (this) {
        for (JSONObject book : listed()) {
          // The worker takes a few seconds for each queued download.
          if (System.currentTimeMillis() - book.getLong("queuedAt") >= DOWNLOAD_MS) book.put("downloaded", true);
          jobs.put(new JSONObject().put("asin", book.getString("asin"))
              .put("state", book.optBoolean("downloaded") ? "ready" : "queued"));
        }
      }
      return new JSONObject().put("state", "queue").put("jobs", jobs);
    });
    server.route("PUT", "/api/audible/listening-status", call -> {
      JSONObject body = GalladexServer.body(call);
      synchronized (this) {
        JSONObject book = books.get(book(body.getString("key")).getString("key"));
        switch (body.getString("status")) {
          case "finished" -> book.put("listeningStatus", "finished").put("finishedAt", java.time.LocalDate.now().toString());
          case "not_started" -> {
            book.put("listeningStatus", "not_started").put("positionMs", 0);
            book.remove("finishedAt");
          }
          default -> throw new GalladexServer.Failure(400);
        }
        return new JSONObject().put("key", book.getString("key")).put("status", book.getString("listeningStatus"));
      }
    });
    server.route("POST", "/api/audible/playback", this::start);
    server.route("GET", "/api/audible/playback", call -> {
      synchronized (this) {
        return new JSONObject().put("playback", sonosRun == null ? JSONObject.NULL : playback(runs.get(sonosRun)));
      }
    });
    server.route("POST", "/api/audible/playback/report", this::report);
    server.route("POST", "/api/audible/playback/control", this::control);
    server.media("/api/audible/playback/([a-f0-9-]{36})/stream", call -> {
      JSONObject run;
      synchronized (this) {
        run = runs.get(call.group(1));
      }
      if (run == null) throw new GalladexServer.Failure(404);
      JSONObject book = book(run.getString("key"));
      return Playback.wav(call, book.getLong("minutes") * 60_000, 180);
    });
  }

  private List<JSONObject> listed() {
    List<JSONObject> listed = new ArrayList<>();
    for (JSONObject book : books.values()) if (!book.optBoolean("inAccountOnly")) listed.add(book);
    return listed;
  }

  private synchronized JSONObject book(String key) throws Exception {
    JSONObject book = books.get(key);
    if (book == null || book.optBoolean("inAccountOnly")) throw new GalladexServer.Failure(404);
    return bookView(book);
  }

  /** A book as the app reads it: the worker's status comes from its download. */
  private static JSONObject bookView(JSONObject book) throws Exception {
    return new JSONObject(book.toString()).put("workerStatus", book.optBoolean("downloaded") ? "ready" : "missing");
  }

  private synchronized Object library(GalladexServer.Call call) throws Exception {
    if (needsLogin) {
      return new JSONObject().put("state", "needs_login").put("audibleState", "needs_login").put("books", new JSONArray())
          .put("pageSize", 1).put("total", 0).put("offset", 0);
    }
    String listening = switch (call.query("listening", "started")) {
      case "unheard" -> "not_started";
      case "finished" -> "finished";
      default -> "started";
    };
    String text = Library.normalize(call.query("q", ""));
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject book : listed()) {
      String words = Library.normalize(book.getString("title") + " " + names(book, "authors") + " "
          + names(book, "narrators") + " " + names(book, "series"));
      if (book.getString("listeningStatus").equals(listening) && words.contains(text)) found.add(bookView(book));
    }
    int size = Math.max(1, Math.min(100, server.pageLimit));
    // An offset past the end gets the last page.
    int offset = Math.max(0, Math.min(Integer.parseInt(call.query("offset", "0")), found.size() - 1));
    offset -= offset % size;
    JSONArray page = new JSONArray();
    for (int index = offset; index < Math.min(found.size(), offset + size); index++) page.put(found.get(index));
    return new JSONObject().put("state", "ready").put("books", page).put("pageSize", size)
        .put("total", found.size()).put("offset", offset);
  }

  private static String names(JSONObject book, String field) throws Exception {
    List<String> names = new ArrayList<>();
    JSONArray values = book.optJSONArray(field);
    for (int index = 0; values != null && index < values.length(); index++) names.add(values.getJSONObject(index).getString("name"));
    return String.join(" ", names);
  }

  private long position(JSONObject run) throws Exception {
    long duration = book(run.getString("key")).getLong("minutes") * 60_000;
    long position = run.getLong("positionMs") + ("playing".equals(run.getString("state")) && "sonos".equals(run.getString("output"))
        ? System.currentTimeMillis() - run.getLong("since") : 0);
    if (position >= duration && "sonos".equals(run.getString("output")) && "playing".equals(run.getString("state"))) {
      if ("repeat".equals(run.getString("variant"))) return position % duration;
      run.put("state", "ended").put("positionMs", duration);
      return duration;
    }
    return Math.min(position, duration);
  }

  private JSONObject playback(JSONObject run) throws Exception {
    JSONObject book = book(run.getString("key"));
    return new JSONObject().put("output", run.getString("output")).put("runId", run.getString("runId"))
        .put("variant", run.getString("variant")).put("state", run.getString("state"))
        .put("roomIds", run.getJSONArray("roomIds")).put("volume", run.getInt("volume"))
        .put("positionMs", position(run)).put("durationMs", book.getLong("minutes") * 60_000).put("book", book);
  }

  private synchronized Object start(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    JSONObject book = book(body.getString("key"));
    if (!"ready".equals(book.getString("workerStatus"))) throw new GalladexServer.Failure(409);
    String output = body.getString("output");
    if (!"browser".equals(output) && !"sonos".equals(output)) throw new GalladexServer.Failure(400);
    JSONObject run = new JSONObject().put("runId", UUID.randomUUID().toString()).put("key", book.getString("key"))
        .put("output", output).put("variant", body.optString("variant", "once"))
        .put("state", body.optBoolean("paused") ? "paused" : "playing")
        // A book heard to its end starts over.
        .put("positionMs", book.getLong("positionMs") >= book.getLong("minutes") * 60_000 ? 0 : book.getLong("positionMs"))
        .put("since", System.currentTimeMillis()).put("roomIds", body.optJSONArray("roomIds") == null ? new JSONArray() : body.getJSONArray("roomIds"))
        .put("volume", body.optInt("volume", 20));
    runs.put(run.getString("runId"), run);
    if ("sonos".equals(output)) sonosRun = run.getString("runId");
    if ("not_started".equals(book.getString("listeningStatus"))) books.get(book.getString("key")).put("listeningStatus", "started");
    return new JSONObject().put("playback", playback(run));
  }

  private JSONObject run(JSONObject body) throws Exception {
    JSONObject run = runs.get(body.getString("runId"));
    if (run == null) throw new GalladexServer.Failure(404);
    return run;
  }

  /** Keeps the position a player reports for its run and acknowledges it as saved. */
  private synchronized Object report(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    JSONObject run = run(body);
    if (body.getLong("sequence") <= run.optLong("sequence")) return new JSONObject().put("playback", playback(run));
    long duration = book(run.getString("key")).getLong("minutes") * 60_000;
    long position = Math.max(0, Math.min(body.getLong("positionMs"), duration));
    String state = body.getString("state");
    run.put("sequence", body.getLong("sequence")).put("positionMs", position).put("state", state)
        .put("since", System.currentTimeMillis());
    JSONObject book = books.get(run.getString("key"));
    book.put("positionMs", position);
    if ("ended".equals(state)) book.put("listeningStatus", "finished").put("finishedAt", java.time.LocalDate.now().toString());
    return new JSONObject().put("playback", playback(run));
  }

  private synchronized Object control(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    JSONObject run = run(body);
    long position = position(run);
    switch (body.getString("action")) {
      case "stop" -> {
        books.get(run.getString("key")).put("positionMs", position);
        runs.remove(run.getString("runId"));
        if (run.getString("runId").equals(sonosRun)) sonosRun = null;
        return new JSONObject().put("playback", JSONObject.NULL);
      }
      case "pause" -> run.put("state", "paused").put("positionMs", position);
      case "resume" -> run.put("state", "playing").put("positionMs", position);
      case "seek" -> run.put("positionMs", Math.max(0, body.getLong("positionMs")));
      case "volume" -> run.put("volume", Math.max(0, Math.min(100, body.getInt("volume")))).put("positionMs", position);
      case "variant" -> run.put("variant", body.getString("variant")).put("positionMs", position);
      default -> throw new GalladexServer.Failure(400);
    }
    run.put("since", System.currentTimeMillis());
    books.get(run.getString("key")).put("positionMs", run.getLong("positionMs"));
    return new JSONObject().put("playback", playback(run));
  }
}
