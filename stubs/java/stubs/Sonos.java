/*
 * Stand-in for the speakers behind the server and the server's Sonos routes: a few rooms in
 * memory, and one playback session that the stand-in runs itself (position advancing with time,
 * moving along its sequence by the play variant). It also answers Cava Live's window from the
 * listening and start reports and from this session.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Sonos {
  private static final String[] ROOMS = {"Wohnzimmer", "Küche", "Bad"};
  private final GalladexServer server;
  private final Library library;
  private final Playback playback;
  /** The session's sequence and its position in it; null when no session ran. */
  private Playback.Sequence sequence;
  private Playback.Sequence savedSearch;
  private long cursor;
  private String state, runId, variant;
  /** The run id of the play the session is on (plays' runId). */
  private String currentPlay;
  private long revision, positionBase, playingSince;
  private int volume = 20;
  private List<String> rooms = new ArrayList<>();
  /** The tracks the session started, oldest first: run id, track id, context and start time. */
  final List<JSONObject> plays = new ArrayList<>();

  Sonos(GalladexServer server, Library library, Playback playback) throws Exception {
    this.server = server;
    this.library = library;
    this.playback = playback;
    server.route("GET", "/api/topology", call -> {
      JSONArray devices = new JSONArray(), members = new JSONArray();
      for (String room : ROOMS) {
        String uuid = "RINCON_" + Integer.toHexString(room.hashCode());
        devices.put(new JSONObject().put("uuid", uuid).put("roomName", room).put("controlReachable", true));
        members.put(new JSONObject().put("uuid", uuid).put("roomName", room).put("invisible", false));
      }
      return new JSONObject().put("devices", devices)
          .put("groups", new JSONArray().put(new JSONObject().put("members", members).put("stereoPairs", new JSONArray())));
    });
    server.route("POST", "/api/library/tracks/([^/]+)/play", this::play);
    server.route("GET", "/api/playback/session", call -> reply());
    server.route("POST", "/api/playback/session/sonos/rooms", call -> {
      synchronized (this) {
        rooms = roomIds(GalladexServer.body(call).getJSONArray("roomIds"));
        return reply();
      }
    });
    server.route("POST", "/api/playback/session/sonos/control", this::control);
    server.route("PATCH", "/api/playback/session/variant", this::variant);
    server.route("POST", "/api/playback/session/list/start", this::listStart);
    server.route("POST", "/api/playback/session/list/jump", call -> {
      synchronized (this) {
        JSONObject body = GalladexServer.body(call);
        if (!body.getString("snapshotId").equals(runId)) throw new GalladexServer.Failure(409);
        expect(body);
        start(playback.anchor(sequence, new JSONObject().put("entryKey", body.getString("entryKey"))), 0);
        return reply();
      }
    });
    server.route("POST", "/api/playback/session/list/navigate", call -> {
      synchronized (this) {
        JSONObject body = GalladexServer.body(call);
        expect(body);
        navigate("next".equals(body.getString("direction")), body.getLong("positionMs"));
        return reply();
      }
    });
    server.route("POST", "/api/playback/session/folder-flow/navigate", this::folderNavigate);
    server.route("GET", "/api/playback/session/window", this::window);
    server.route("POST", "/api/playback/session/window/target", this::target);
  }

  private static List<String> roomIds(JSONArray ids) throws Exception {
    List<String> known = new ArrayList<>();
    for (String room : ROOMS) known.add("room:" + room);
    List<String> chosen = new ArrayList<>();
    for (int index = 0; index < ids.length(); index++) {
      if (!known.contains(ids.getString(index))) throw new GalladexServer.Failure(400);
      chosen.add(ids.getString(index));
    }
    if (chosen.isEmpty()) throw new GalladexServer.Failure(400);
    return chosen;
  }

  private long position() {
    return positionBase + ("playing".equals(state) ? System.currentTimeMillis() - playingSince : 0);
  }

  private JSONObject current() throws Exception {
    return playback.entry(sequence, cursor);
  }

  private boolean hasNext() {
    return sequence.cycles() || cursor + 1 < sequence.rows().size();
  }

  /** Moves the session along for the time that passed: next track, same track again, or the end. */
  private void advance() throws Exception {
    while ("playing".equals(state)) {
      long duration = current().getJSONObject("track").getLong("durationMs");
      long over = position() - duration;
      if (over < 0) return;
      if (variant.endsWith(".repeat_current_track")) start(cursor, over);
      else if (!variant.endsWith(".single_track") && hasNext()) start(cursor + 1, over);
      else {
        positionBase = duration;
        state = "ended";
      }
    }
  }

  /** Plays the sequence's entry at a position from the given offset, as a new run of the session. */
  private void start(long at, long offset) throws Exception {
    cursor = at;
    positionBase = offset;
    playingSince = System.currentTimeMillis();
    state = "playing";
    revision++;
    JSONObject entry = current();
    currentPlay = runId + ":" + revision;
    plays.add(new JSONObject().put("runId", currentPlay).put("trackId", entry.getString("trackId"))
        .put("sourceKind", entry.getString("sourceKind")).put("sourceContext", entry.getJSONObject("sourceContext"))
        .put("entryKey", entry.getString("entryKey")).put("startedAtMs", System.currentTimeMillis()));
    server.playlists.played(sequence.context());
  }

  private void begin(Playback.Sequence chosen, long at, long offset, JSONObject body) throws Exception {
    sequence = chosen;
    runId = UUID.randomUUID().toString();
    rooms = roomIds(body.getJSONArray("roomIds"));
    volume = Math.max(0, Math.min(100, body.optInt("volume", volume)));
    variant = body.optString("playVariant", "library.list");
    start(at, offset);
  }

  private synchronized Object play(GalladexServer.Call call) throws Exception {
    JSONObject track = library.track(call.group(1));
    JSONObject body = GalladexServer.body(call);
    JSONObject context = body.optJSONObject("sourceContext");
    Playback.Sequence chosen = null;
    long at = 0;
    if (context != null) {
      chosen = playback.sequence(body.optString("sourceKind"), context);
      try {
        at = playback.anchor(chosen, new JSONObject().put("trackId", track.getString("id")).put("sourceContext", context));
      } catch (GalladexServer.Failure notInIt) {
        chosen = null;
      }
    }
    if (chosen == null) {
      chosen = new Playback.Sequence("library", context == null ? new JSONObject() : context,
          List.of(library.row(track.getString("id"))), false);
    }
    savedSearch = "tracks".equals(chosen.context().optString("kind")) ? chosen : null;
    begin(chosen, at, Math.max(0, body.optLong("startPositionMs")), body);
    return new JSONObject().put("playbackRunId", runId).put("volume", volume);
  }

  private synchronized Object listStart(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    JSONObject context = body.getJSONObject("context");
    Playback.Sequence chosen = playback.sequence("library", context);
    if (chosen.rows().isEmpty()) throw new GalladexServer.Failure(404);
    long at = body.has("entryKey") || body.has("trackId")
        ? playback.anchor(chosen, new JSONObject().put("trackId", body.optString("trackId"))
            .put("entryKey", body.opt("entryKey")).put("sourceContext", context)) : 0;
    savedSearch = null;
    begin(chosen, at, 0, body);
    return reply();
  }

  /** Refuses a request made for another run or an older state of the session (409). */
  private void expect(JSONObject body) throws Exception {
    if (sequence == null || !body.getString("expectedPlaybackRunId").equals(runId)
        || body.getLong("expectedControlRevision") != revision) throw new GalladexServer.Failure(409);
  }

  private void navigate(boolean forward, long positionMs) throws Exception {
    advance();
    if (forward) {
      if (hasNext()) start(cursor + 1, 0);
      else {
        positionBase = current().getJSONObject("track").getLong("durationMs");
        state = "ended";
        revision++;
      }
    } else {
      // Early in a track, back goes to the one before; later it starts the track again.
      start(positionMs > 3000 || cursor == 0 ? cursor : cursor - 1, 0);
    }
  }

  private synchronized Object folderNavigate(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    if (sequence == null || !"folder".equals(sequence.kind())) throw new GalladexServer.Failure(409);
    advance();
    boolean forward = "next".equals(body.getString("direction"));
    if (!forward && (body.getLong("positionMs") > 3000 || cursor == 0)) return new JSONObject().put("action", "restart-current");
    if (forward && !hasNext()) return new JSONObject().put("action", "none");
    JSONObject entry = playback.entry(sequence, forward ? cursor + 1 : cursor - 1);
    return new JSONObject().put("action", "play").put("track", entry.getJSONObject("track"))
        .put("sourceContext", entry.getJSONObject("sourceContext"));
  }

  private synchronized Object control(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    if (sequence == null) throw new GalladexServer.Failure(409);
    advance();
    switch (body.getString("action")) {
      case "pause" -> {
        positionBase = position();
        if ("playing".equals(state)) state = "paused";
      }
      case "play" -> {
        if ("ended".equals(state) || "stopped".equals(state)) positionBase = 0;
        playingSince = System.currentTimeMillis();
        state = "playing";
      }
      case "seek" -> {
        positionBase = Math.max(0, body.getLong("positionMs"));
        playingSince = System.currentTimeMillis();
      }
      case "volume" -> {
        volume = Math.max(0, Math.min(100, body.getInt("volume")));
        return new JSONObject().put("volume", volume);
      }
      case "stop" -> {
        positionBase = position();
        state = "stopped";
      }
      default -> throw new GalladexServer.Failure(400);
    }
    revision++;
    return reply();
  }

  private synchronized Object variant(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    if (sequence == null) throw new GalladexServer.Failure(409);
    advance();
    if (body.has("playVariant")) {
      variant = body.getString("playVariant");
    } else {
      expect(body);
      String choice = body.getString("continuationChoice");
      JSONObject entry = current();
      Playback.Sequence chosen;
      if ("search".equals(choice)) {
        if (savedSearch == null) throw new GalladexServer.Failure(409);
        chosen = savedSearch;
      } else {
        JSONObject track = library.track(entry.getString("trackId"));
        chosen = playback.sequence(null, playback.continuation(track, choice, entry.getJSONObject("sourceContext")));
      }
      long at = playback.anchor(chosen, new JSONObject().put("trackId", entry.getString("trackId"))
          .put("sourceContext", entry.getJSONObject("sourceContext")));
      long position = position();
      sequence = chosen;
      // A continuation ends a repeat: the session plays on through the chosen list.
      variant = "folder".equals(chosen.kind()) ? "folder.continuous" : "library.list";
      cursor = at;
      positionBase = position;
      playingSince = System.currentTimeMillis();
    }
    revision++;
    return reply();
  }

  /** The session as the app reads it, with its track and volume; session null when none. */
  synchronized JSONObject reply() throws Exception {
    if (sequence == null) return new JSONObject().put("session", JSONObject.NULL);
    advance();
    JSONObject entry = current();
    JSONObject track = entry.getJSONObject("track");
    long count = sequence.cycles() ? cursor + 2 : sequence.rows().size();
    JSONObject session = new JSONObject().put("outputKind", "sonos").put("state", state).put("playbackRunId", runId)
        .put("controlRevision", revision).put("sourceKind", entry.getString("sourceKind"))
        .put("sourceContext", entry.getJSONObject("sourceContext")).put("playVariant", variant)
        .put("positionMs", Math.min(position(), track.getLong("durationMs"))).put("durationMs", track.getLong("durationMs"))
        .put("outputContext", new JSONObject().put("roomIds", new JSONArray(rooms)).put("volume", volume))
        .put("hasSavedSearch", savedSearch != null && sequence != savedSearch)
        .put("list", new JSONObject().put("cursor", cursor).put("count", count));
    return new JSONObject().put("session", session).put("track", track).put("volume", volume)
        .put("trackVersion", track.getString("id") + ":" + revision);
  }

  /** The listened and started tracks, newest last: local start reports and the session's starts. */
  private List<JSONObject> recent(String exceptRun) throws Exception {
    List<JSONObject> recent = new ArrayList<>();
    synchronized (playback.starts) {
      recent.addAll(playback.starts);
    }
    recent.addAll(plays);
    recent.removeIf(start -> start.optString("runId").equals(exceptRun));
    recent.sort(java.util.Comparator.comparingLong(start -> start.optLong("startedAtMs")));
    return recent.subList(Math.max(0, recent.size() - 20), recent.size());
  }

  private synchronized Object window(GalladexServer.Call call) throws Exception {
    boolean local = "true".equals(call.query.get("local"));
    advance();
    JSONArray recent = new JSONArray();
    // The run that plays now shows as current, not among the recent ones.
    for (JSONObject start : recent(local ? call.query.get("localRunId") : "stopped".equals(state) ? null : currentPlay)) {
      recent.put(new JSONObject().put("id", start.getString("runId")).put("track", library.row(start.getString("trackId")))
          .put("sourceContext", start.optJSONObject("sourceContext")).put("startedAt", start.getLong("startedAtMs")));
    }
    JSONObject window = new JSONObject().put("recent", recent).put("upcoming", new JSONArray());
    if (local || sequence == null || "stopped".equals(state)) return window;
    advance();
    JSONObject entry = current();
    window.put("current", new JSONObject().put("track", entry.getJSONObject("track"))
        .put("sourceContext", entry.getJSONObject("sourceContext")).put("playbackRunId", runId).put("controlRevision", revision));
    for (long next = cursor + 1; next <= cursor + 5 && (sequence.cycles() || next < sequence.rows().size()); next++) {
      JSONObject upcoming = playback.entry(sequence, next);
      window.getJSONArray("upcoming").put(new JSONObject().put("id", upcoming.getString("entryKey"))
          .put("track", upcoming.getJSONObject("track")).put("sourceContext", upcoming.getJSONObject("sourceContext")));
    }
    return window;
  }

  /** A recent or upcoming row as a target to play: its source, track and entry. */
  private synchronized Object target(GalladexServer.Call call) throws Exception {
    JSONObject body = GalladexServer.body(call);
    String id = body.getString("id");
    if ("upcoming".equals(body.getString("section"))) {
      expect(body);
      JSONObject entry = playback.entry(sequence, playback.anchor(sequence, new JSONObject().put("entryKey", id)));
      return entry.put("snapshotId", runId);
    }
    for (JSONObject start : recent(null)) {
      if (!start.getString("runId").equals(id)) continue;
      JSONObject target = new JSONObject().put("trackId", start.getString("trackId"))
          .put("sourceKind", start.optString("sourceKind", "library"))
          .put("sourceContext", start.optJSONObject("sourceContext") == null ? new JSONObject() : start.getJSONObject("sourceContext"))
          .put("track", library.row(start.getString("trackId")));
      if (start.has("entryKey")) target.put("entryKey", start.get("entryKey"));
      return target;
    }
    throw new GalladexServer.Failure(404);
  }
}
