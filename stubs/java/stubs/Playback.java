/*
 * Stand-in for the server's playback routes: playback options (the LAN worker's stream, while it
 * runs) and their renewal, the relay stream (a tone of each track's length, as 16-bit PCM WAV),
 * continuations, sequence windows over a source (a library search, a folder, an album, a playlist)
 * and the start reports of local runs.
 */
package stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Playback {
  static final int SAMPLE_RATE = 8000;
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  private final GalladexServer server;
  private final Library library;
  /** The start reports of local runs, oldest first. */
  final List<JSONObject> starts = new ArrayList<>();

  /**
   * A source's tracks in play order; a cycling source starts over after its last track. Entries
   * are keyed by their position, or by the given keys (a playlist's entry ids).
   */
  record Sequence(String kind, JSONObject context, List<JSONObject> rows, boolean cycles, List<String> keys) {
    Sequence(String kind, JSONObject context, List<JSONObject> rows, boolean cycles) {
      this(kind, context, rows, cycles, null);
    }
  }

  Playback(GalladexServer server, Library library) throws Exception {
    this.server = server;
    this.library = library;
    server.route("GET", "/api/library/tracks/([^/]+)/playback-options", call -> {
      library.track(call.group(1));
      if (call.query.get("androidRunId") == null) throw new GalladexServer.Failure(400);
      // The LAN worker, while it runs, offers the track for a few minutes.
      JSONArray candidates = new JSONArray();
      Worker worker = server.worker;
      if (worker != null && worker.serving) {
        candidates.put(new JSONObject().put("url", worker.issue(call.group(1)))
            .put("expiresAt", Instant.now().plusSeconds(300).toString()).put("tlsCertificate", worker.certificate));
      }
      return new JSONObject().put("directCandidates", candidates);
    });
    server.route("POST", "/api/library/tracks/([^/]+)/playback-options/renew", call -> {
      library.track(call.group(1));
      Worker worker = server.worker;
      if (worker == null || !worker.serves(GalladexServer.body(call).getString("mediaUri"))) throw new GalladexServer.Failure(409);
      return new JSONObject();
    });
    server.media("/api/library/tracks/([^/]+)/stream",
        call -> wav(call, library.track(call.group(1)).getLong("durationMs"), toneOf(call.group(1))));
    server.route("GET", "/api/playback/continuation/([^/]+)", call -> {
      JSONObject track = library.track(call.group(1));
      return new JSONObject().put("album", true).put("albumEndless", true)
          .put("folder", !track.getString("root").isEmpty());
    });
    server.route("POST", "/api/playback/continuation/([^/]+)", this::continueWith);
    server.route("POST", "/api/playback/session/window/sequence", call -> window(GalladexServer.body(call)));
    server.route("POST", "/api/playback/session/window/android-start", call -> {
      JSONObject start = GalladexServer.body(call);
      library.track(start.getString("trackId"));
      synchronized (starts) {
        for (JSONObject known : starts) if (known.getString("runId").equals(start.getString("runId"))) return new JSONObject();
        starts.add(start);
      }
      return new JSONObject();
    });
  }

  static int toneOf(String id) {
    return 220 + Math.floorMod(id.hashCode(), 24) * 20;
  }

  /** A WAV of a tone for the duration, whole or the asked range of it (206). */
  static GalladexServer.Reply wav(GalladexServer.Call call, long durationMs, int tone) {
    long samples = durationMs * SAMPLE_RATE / 1000;
    long total = 44 + samples * 2;
    long first = 0, last = total - 1;
    String range = call.header("Range");
    Matcher asked = range == null ? null : RANGE.matcher(range);
    if (asked != null && asked.matches()) {
      first = Long.parseLong(asked.group(1));
      if (!asked.group(2).isEmpty()) last = Math.min(last, Long.parseLong(asked.group(2)));
      if (first >= total) {
        GalladexServer.Reply none = new GalladexServer.Reply(416, "audio/wav", new byte[0]);
        none.headers.put("Content-Range", "bytes */" + total);
        return none;
      }
    }
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes()).putInt((int) (total - 8)).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) (samples * 2));
    long from = first, to = last;
    // Written as it goes, a second at a time, since a book's audio is too long to hold.
    GalladexServer.Reply reply = new GalladexServer.Reply(asked != null && asked.matches() ? 206 : 200, "audio/wav",
        to - from + 1, output -> {
          byte[] chunk = new byte[SAMPLE_RATE * 2];
          for (long at = from; at <= to; ) {
            int size = (int) Math.min(chunk.length, to - at + 1);
            for (int index = 0; index < size; index++, at++) {
              if (at < 44) chunk[index] = header.get((int) at);
              else {
                short level = (short) (6000 * Math.sin(2 * Math.PI * tone * ((at - 44) / 2) / SAMPLE_RATE));
                chunk[index] = (byte) ((at - 44) % 2 == 0 ? level : level >> 8);
              }
            }
            output.write(chunk, 0, size);
          }
        });
    reply.headers.put("Accept-Ranges", "bytes");
    if (reply.status == 206) reply.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + total);
    return reply;
  }

  /** The rows of a source that a target names, with the kind the app reads back. */
  Sequence sequence(String kind, JSONObject context) throws Exception {
    if ("folder-flow".equals(context.optString("flow"))) {
      String root = context.getString("rootId"), folder = context.getString("folderPath");
      String rule = context.optString("continuation");
      List<JSONObject> rows = new ArrayList<>();
      for (JSONObject track : library.tracks.values()) {
        String path = track.getString("path");
        boolean inFolder = Library.parent(path).equals(folder);
        if (track.getString("root").equals(root) && ("endless".equals(rule) || inFolder)) rows.add(library.row(track.getString("id")));
      }
      rows.sort(Comparator.comparing(row -> row.optString("path")));
      return new Sequence("folder", context, rows, "repeat".equals(rule) || "endless".equals(rule));
    }
    if ("playlist".equals(context.optString("kind"))) return server.playlists.sequence(context);
    if ("album".equals(context.optString("kind"))) {
      String rule = context.optString("continuation");
      List<JSONObject> rows = new ArrayList<>();
      for (JSONObject track : library.tracks.values()) {
        if ("endless".equals(rule) || track.getString("albumId").equals(context.getString("albumId"))) {
          rows.add(library.row(track.getString("id")));
        }
      }
      // Tracks are listed album by album in the library's order, each album by track number.
      return new Sequence("library", context, rows, !"stop".equals(rule));
    }
    List<JSONObject> rows = new ArrayList<>();
    for (String id : library.select(context.optString("q"), context.optJSONObject("filters") == null
        ? new JSONObject() : context.getJSONObject("filters"), null)) rows.add(library.row(id));
    return new Sequence(kind == null ? "library" : kind, context, rows, false);
  }

  /** The sequence entry at an absolute position: the row, its key and the context to play it in. */
  JSONObject entry(Sequence sequence, long position) throws Exception {
    JSONObject row = sequence.rows.get((int) (position % sequence.rows.size()));
    JSONObject context = new JSONObject(sequence.context.toString());
    if ("folder".equals(sequence.kind)) {
      context.put("folderPath", Library.parent(row.getString("path"))).put("filePath", row.getString("path"));
    }
    String key = sequence.keys == null ? Long.toString(position) : sequence.keys.get((int) (position % sequence.rows.size()));
    return new JSONObject().put("trackId", row.getString("id")).put("sourceKind", sequence.kind)
        .put("sourceContext", context).put("entryKey", key).put("track", row);
  }

  /** The position a target names: its entry key, else the first entry of its track (and file). */
  long anchor(Sequence sequence, JSONObject target) throws Exception {
    if (target.has("entryKey") && !target.isNull("entryKey")) {
      String key = target.getString("entryKey");
      if (sequence.keys == null) return Long.parseLong(key);
      if (sequence.keys.contains(key)) return sequence.keys.indexOf(key);
    }
    // A target that names no track starts at the beginning, as a whole playlist does.
    if (!target.has("track") && !target.has("trackId")) return 0;
    String trackId = target.has("track") ? target.getJSONObject("track").getString("id") : target.getString("trackId");
    String filePath = target.getJSONObject("sourceContext").optString("filePath", null);
    for (int index = 0; index < sequence.rows.size(); index++) {
      JSONObject row = sequence.rows.get(index);
      if (row.getString("id").equals(trackId)
          && (!"folder".equals(sequence.kind) || filePath == null || row.getString("path").equals(filePath))) return index;
    }
    throw new GalladexServer.Failure(404);
  }

  /** A page of entries from a position, and whether the sequence goes on after it. */
  JSONObject page(Sequence sequence, long from) throws Exception {
    JSONArray entries = new JSONArray();
    int size = Math.min(50, server.pageLimit);
    long end = sequence.cycles ? from + Math.min(size, sequence.rows.size()) : Math.min(sequence.rows.size(), from + size);
    for (long position = from; position < end; position++) entries.put(entry(sequence, position));
    return new JSONObject().put("entries", entries).put("mayContinue", sequence.cycles || end < sequence.rows.size());
  }

  private Object window(JSONObject target) throws Exception {
    JSONObject context = target.getJSONObject("sourceContext");
    Sequence sequence = sequence(target.optString("sourceKind", null), context);
    if (sequence.rows.isEmpty()) return new JSONObject().put("entries", new JSONArray()).put("mayContinue", false);
    long anchor = anchor(sequence, target);
    if (target.optBoolean("after")) return page(sequence, anchor + 1);
    // A window for a saved search holds the anchor with the entries around it.
    if (target.optBoolean("anchorWindow")) return page(sequence, Math.max(0, anchor - Math.min(50, server.pageLimit) / 2));
    return page(sequence, anchor);
  }

  private Object continueWith(GalladexServer.Call call) throws Exception {
    JSONObject track = library.track(call.group(1));
    JSONObject body = GalladexServer.body(call);
    JSONObject context = continuation(track, body.getString("choice"), body.optJSONObject("sourceContext"));
    Sequence sequence = sequence(null, context);
    long anchor = anchor(sequence, new JSONObject().put("trackId", track.getString("id")).put("sourceContext", context));
    JSONObject page = page(sequence, anchor);
    return page.put("target", new JSONObject().put("trackId", track.getString("id")).put("sourceKind", sequence.kind)
        .put("sourceContext", context));
  }

  /** The source that a continuation choice gives a track: its album or its folder, once, repeated or endless. */
  JSONObject continuation(JSONObject track, String choice, JSONObject from) throws Exception {
    if (choice.startsWith("album")) {
      return new JSONObject().put("version", 1).put("kind", "album").put("albumId", track.getString("albumId"))
          .put("continuation", switch (choice) {
            case "album" -> "stop";
            case "album_repeat" -> "repeat";
            case "album_endless" -> "endless";
            default -> throw new GalladexServer.Failure(400);
          });
    }
    if (choice.startsWith("folder")) {
      String path = from != null && "folder-flow".equals(from.optString("flow")) ? from.getString("filePath") : track.getString("path");
      return new JSONObject().put("flow", "folder-flow").put("rootId", track.getString("root"))
          .put("folderPath", Library.parent(path)).put("filePath", path)
          .put("continuation", switch (choice) {
            case "folder" -> "endless";
            case "folder_once" -> "stop";
            case "folder_repeat" -> "repeat";
            default -> throw new GalladexServer.Failure(400);
          });
    }
    throw new GalladexServer.Failure(400);
  }
}
