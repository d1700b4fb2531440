/*
 * Keeps a per-account queue of playback-start and qualified-listening events in the session vault
 * and sends them to the server one at a time, oldest first. Events are added on the shared IO
 * executor, and the network call runs on a private single-thread executor. Its status returns to
 * IO, where complete removes the event on a final outcome and starts the next send. The sending
 * flag allows one request in flight, and retryAfter makes sends wait a minute after a failure.
 */
package app.galladex.android;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalListeningOutbox {
  private static final int MAX_EVENTS = 128;
  /**
   * Seven days in milliseconds, 604,800,000. Events whose startedAtMs is older are dropped unsent.
   */
  private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000, RETRY_DELAY_MS = 60_000;

  private final ExecutorService delivery = Executors.newSingleThreadExecutor();
  private final SessionVault vault;
  private final Supplier<JSONObject> account;
  private long retryAfter;
  private boolean sending;

  LocalListeningOutbox(SessionVault vault, Supplier<JSONObject> account) {
    this.vault = vault;
    this.account = account;
  }

  void record(JSONObject user, String runId, String trackId, String sourceKind,
              long startedAtMs, long listenedMs, long durationMs) {
    long qualifiedAtMs = System.currentTimeMillis();
    try {
      JSONObject event = new JSONObject()
        .put("runId", runId).put("trackId", trackId).put("sourceKind", sourceKind)
        .put("startedAtMs", startedAtMs).put("qualifiedAtMs", qualifiedAtMs)
        .put("listenedMs", listenedMs).put("durationMs", durationMs);
      enqueue(user, event);
    } catch (Exception failure) {
      Log.w("Galladex", "Could not queue a listening event", failure);
    }
  }

  void recordStart(JSONObject user, String runId, JSONObject play, long startedAtMs) {
    try {
      JSONObject event = new JSONObject(play.toString())
        .put("runId", runId).put("startedAt", startedAtMs)
        .put("startedAtMs", startedAtMs).put("cavaLiveStart", true);
      enqueue(user, event);
    } catch (Exception failure) {
      Log.w("Galladex", "Could not queue a playback start", failure);
    }
  }

  private void enqueue(JSONObject user, JSONObject event) {
    MainActivity.IO.execute(() -> {
      try {
        var key = key(user);
        var events = pending(key);
        while (events.length() >= MAX_EVENTS) events.remove(0);
        events.put(event);
        save(key, events);
        send(user);
      } catch (Exception failure) {
        Log.w("Galladex", "Could not queue a listening event", failure);
      }
    });
  }

  void flush() {
    MainActivity.IO.execute(() -> send(account.get()));
  }

  private void send(JSONObject user) {
    // The account is compared by reference with the supplier's current one. Sends for a replaced
    // account therefore do nothing and leave the events stored under that account's key.
    if (user == null || user != account.get() || sending
      || SystemClock.elapsedRealtime() < retryAfter) return;
    JSONObject event;
    String key;
    try {
      key = key(user);
      var events = pending(key);
      long expiredBefore = System.currentTimeMillis() - MAX_AGE_MS;
      var beforeCleanup = events.length();
      // Removes expired events from the front only and stops at the first one still within seven
      // days.
      while (events.length() > 0
        && events.getJSONObject(0).getLong("startedAtMs") < expiredBefore) events.remove(0);
      if (beforeCleanup != events.length()) save(key, events);
      if (events.length() == 0) return;
      event = events.getJSONObject(0);
      var tokens = LocalPlayback.tokensFor(vault, user, account.get());
      // Without tokens no request starts and no retry delay is set, so the next record or flush
      // tries again.
      if (tokens == null) return;
      sending = true;
      delivery.execute(() -> {
        int status = sendEvent(tokens, user, event);
        MainActivity.IO.execute(() -> complete(user, key, event, status));
      });
    } catch (Exception failure) {
      retryAfter = SystemClock.elapsedRealtime() + RETRY_DELAY_MS;
    }
  }

  /**
   * Success is mapped to 204. An account switch since dispatch, or a failure without an HTTP
   * status, gives 0, which complete treats as retryable.
   */
  private int sendEvent(JSONObject tokens, JSONObject user, JSONObject event) {
    if (user != account.get()) return 0;
    try {
      if (event.optBoolean("cavaLiveStart"))
        GalladexApi.reportCavaLiveStart(tokens, user, event);
      else GalladexApi.reportLocalListening(tokens, user, event);
      return 204;
    } catch (GalladexApi.ApiFailure failure) {
      return failure.status;
    } catch (Exception failure) {
      return 0;
    }
  }

  private void complete(JSONObject user, String key, JSONObject event, int status) {
    sending = false;
    // 204 and these client errors are final, so the event is removed. Any other status, including
    // 0, keeps the event and waits a minute.
    if (status != 204 && status != 400 && status != 403 && status != 404 && status != 410) {
      retryAfter = SystemClock.elapsedRealtime() + RETRY_DELAY_MS;
      return;
    }
    try {
      var events = pending(key);
      for (int index = 0; index < events.length(); index += 1) {
        var pending = events.getJSONObject(index);
        // Matching on runId together with the start flag keeps a run's start event and its
        // listening event apart, so only the delivered one is removed.
        if (event.getString("runId").equals(pending.getString("runId"))
          && event.optBoolean("cavaLiveStart") == pending.optBoolean("cavaLiveStart")) {
          events.remove(index);
          save(key, events);
          break;
        }
      }
      if (user == account.get()) send(user);
    } catch (Exception failure) {
      Log.w("Galladex", "Could not complete a listening event", failure);
    }
  }

  private static String key(JSONObject user) throws Exception {
    return "local-listening:" + user.getString("id");
  }

  private JSONArray pending(String key) throws Exception {
    var value = vault.read(key);
    return value == null ? new JSONArray() : value.getJSONArray("events");
  }

  private void save(String key, JSONArray events) throws Exception {
    // An emptied queue is written as null rather than as an empty list.
    vault.write(key, events.length() == 0 ? null : new JSONObject().put("events", events));
  }
}
