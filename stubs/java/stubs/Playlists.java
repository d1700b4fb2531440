/*
 * Stand-in for the server's playlist routes: the user's fixed playlists from stubs/library.json,
 * kept in memory with revisions (a stale revision is refused with 409, a repeated operationId is
 * answered as the first time), and the pinned Cava Charts playlist ranked by the listening reports.
 */
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Playlists {
  static final String CHARTS = "d59e0e68-45b6-48ab-990f-4be238f1fc94";
  private final Library library;
  /** Playlists by id: id, name, iconKey, revision, lastPlayedAt, and entries of entryId and trackId. */
  private final Map<String, JSONObject> playlists = new LinkedHashMap<>();
  private final Map<String, Object> operations = new HashMap<>();
  /** Removed entries by the operation that removed them: the entry and where it stood. */
  private final Map<String, JSONObject> removals = new HashMap<>();

  Playlists(GalladexServer server, Library library) throws Exception {
    this.library = library;
    for (JSONObject seeded : GalladexServer.objects(server.data.getJSONArray("playlists"))) {
      JSONArray entries = new JSONArray();
      JSONArray trackIds = seeded.getJSONArray("trackIds");
      for (int index = 0; index < trackIds.length(); index++) entries.put(entry(trackIds.getString(index)));
      playlists.put(seeded.getString("id"), new JSONObject().put("id", seeded.getString("id")).put("name", seeded.getString("name"))
          .put("iconKey", seeded.optString("iconKey", "list")).put("revision", 1).put("lastPlayedAt", 0).put("entries", entries));
    }
    server.route("GET", "/api/playlists", call -> catalog());
    server.route("GET", "/api/playlists/targets/([^/]+)", call -> targets(call.group(1)));
    server.route("GET", "/api/playlists/([^/]+)", call -> CHARTS.equals(call.group(1))
        ? new JSONObject().put("id", CHARTS).put("name", "Cava Charts").put("owned", false).put("kind", "charts").put("revision", 1)
        : summary(playlist(call.group(1))).put("owned", true).put("kind", "fixed").put("revision", playlist(call.group(1)).getLong("revision")));
    server.route("GET", "/api/playlists/([^/]+)/entries", this::entries);
    server.route("POST", "/api/playlists", call -> once(call, body -> {
      String name = body.getString("name").trim();
      if (name.isEmpty() || name.length() > 180) throw new GalladexServer.Failure(400);
      JSONArray entries = new JSONArray();
      JSONArray trackIds = body.optJSONArray("trackIds");
      for (int index = 0; trackIds != null && index < trackIds.length(); index++) entries.put(entry(library.track(trackIds.getString(index)).getString("id")));
      String id = UUID.randomUUID().toString();
      playlists.put(id, new JSONObject().put("id", id).put("name", name).put("iconKey", "list").put("revision", 1)
          .put("lastPlayedAt", 0).put("entries", entries));
      return new JSONObject().put("playlistId", id);
    }));
    server.route("PATCH", "/api/playlists/([^/]+)", call -> once(call, body -> {
      JSONObject playlist = current(call.group(1), body);
      String name = body.getString("name").trim();
      if (name.isEmpty() || name.length() > 180) throw new GalladexServer.Failure(400);
      playlist.put("name", name).put("iconKey", body.optString("iconKey", playlist.getString("iconKey")));
      return changed(playlist).put("playlistId", playlist.getString("id"));
    }));
    server.route("DELETE", "/api/playlists/([^/]+)", call -> once(call, body -> {
      current(call.group(1), body);
      playlists.remove(call.group(1));
      return new JSONObject();
    }));
    server.route("POST", "/api/playlists/([^/]+)/entries", call -> once(call, body -> {
      JSONObject playlist = current(call.group(1), body);
      String trackId = library.track(body.getString("trackId")).getString("id");
      if (body.optBoolean("ensureContained") && !entryIds(playlist, trackId).isEmpty()) return changed(playlist);
      playlist.getJSONArray("entries").put(entry(trackId));
      return changed(playlist);
    }));
    server.route("DELETE", "/api/playlists/([^/]+)/entries/([^/]+)", call -> once(call, body -> {
      JSONObject playlist = current(call.group(1), body);
      int at = index(playlist, call.group(2));
      JSONObject removed = (JSONObject) playlist.getJSONArray("entries").remove(at);
      removals.put(body.getString("operationId"), new JSONObject().put("entry", removed).put("position", at)
          .put("playlistId", playlist.getString("id")));
      return changed(playlist).put("restore", new JSONObject().put("removalId", body.getString("operationId")));
    }));
    server.route("POST", "/api/playlists/([^/]+)/restore-entry", call -> once(call, body -> {
      JSONObject playlist = current(call.group(1), body);
      JSONObject removal = removals.remove(body.getString("removalId"));
      if (removal == null || !removal.getString("playlistId").equals(playlist.getString("id"))) throw new GalladexServer.Failure(410);
      JSONArray entries = playlist.getJSONArray("entries");
      insert(entries, Math.min(removal.getInt("position"), entries.length()), removal.getJSONObject("entry"));
      return changed(playlist);
    }));
    server.route("PATCH", "/api/playlists/([^/]+)/entries/([^/]+)/position", call -> once(call, body -> {
      JSONObject playlist = current(call.group(1), body);
      JSONArray entries = playlist.getJSONArray("entries");
      int position = body.getInt("position");
      if (position < 1 || position > entries.length()) throw new GalladexServer.Failure(400);
      JSONObject moved = (JSONObject) entries.remove(index(playlist, call.group(2)));
      insert(entries, position - 1, moved);
      return changed(playlist);
    }));
  }

  private interface Change {
    JSONObject apply(JSONObject body) throws Exception;
  }

  /** Carries out a change once per operationId; a repeat gets the first answer. */
  private synchronized Object once(GalladexServer.Call call, Change change) throws Exception {
    JSONObject body = GalladexServer.body(call);
    String operation = body.getString("operationId");
    if (operations.containsKey(operation)) return operations.get(operation);
    JSONObject answer = change.apply(body);
    operations.put(operation, answer);
    return answer;
  }

  private static JSONObject entry(String trackId) throws Exception {
    return new JSONObject().put("entryId", UUID.randomUUID().toString()).put("trackId", trackId);
  }

  private JSONObject playlist(String id) {
    JSONObject playlist = playlists.get(id);
    if (playlist == null) throw new GalladexServer.Failure(404);
    return playlist;
  }

  /** The playlist a change names, when the change was made against its current revision. */
  private JSONObject current(String id, JSONObject body) throws Exception {
    JSONObject playlist = playlist(id);
    if (body.getLong("revision") != playlist.getLong("revision")) throw new GalladexServer.Failure(409);
    return playlist;
  }

  private static JSONObject changed(JSONObject playlist) throws Exception {
    playlist.put("revision", playlist.getLong("revision") + 1);
    return new JSONObject().put("revision", playlist.getLong("revision"));
  }

  private static int index(JSONObject playlist, String entryId) throws Exception {
    JSONArray entries = playlist.getJSONArray("entries");
    for (int index = 0; index < entries.length(); index++) {
      if (entries.getJSONObject(index).getString("entryId").equals(entryId)) return index;
    }
    throw new GalladexServer.Failure(404);
  }

  private static void insert(JSONArray entries, int at, JSONObject entry) throws Exception {
    for (int index = entries.length(); index > at; index--) entries.put(index, entries.get(index - 1));
    entries.put(at, entry);
  }

  private static List<String> entryIds(JSONObject playlist, String trackId) throws Exception {
    List<String> ids = new ArrayList<>();
    for (JSONObject entry : GalladexServer.objects(playlist.getJSONArray("entries"))) {
      if (entry.getString("trackId").equals(trackId)) ids.add(entry.getString("entryId"));
    }
    return ids;
  }

  private static JSONObject summary(JSONObject playlist) throws Exception {
    return new JSONObject().put("id", playlist.getString("id")).put("name", playlist.getString("name"))
        .put("lastPlayedAt", playlist.getLong("lastPlayedAt")).put("iconKey", playlist.getString("iconKey"));
  }

  private synchronized JSONArray catalog() throws Exception {
    JSONArray catalog = new JSONArray().put(new JSONObject().put("id", CHARTS).put("name", "Cava Charts").put("lastPlayedAt", 0));
    for (JSONObject playlist : playlists.values()) catalog.put(summary(playlist));
    return catalog;
  }

  private synchronized JSONArray targets(String trackId) throws Exception {
    library.track(trackId);
    JSONArray targets = new JSONArray();
    for (JSONObject playlist : playlists.values()) {
      targets.put(new JSONObject().put("id", playlist.getString("id")).put("name", playlist.getString("name"))
          .put("entryIds", new JSONArray(entryIds(playlist, trackId))).put("revision", playlist.getLong("revision")));
    }
    return targets;
  }

  /** A playlist's entries with their tracks; the charts rank the most listened tracks. */
  private synchronized List<JSONObject> rows(String id) throws Exception {
    List<JSONObject> rows = new ArrayList<>();
    if (CHARTS.equals(id)) {
      List<Map.Entry<String, Double>> chart = library.chart();
      for (int rank = 0; rank < chart.size(); rank++) {
        rows.add(row(new JSONObject().put("entryId", "chart-" + (rank + 1)).put("trackId", chart.get(rank).getKey()))
            .put("rank", rank + 1).put("chartPoints", chart.get(rank).getValue()));
      }
      return rows;
    }
    for (JSONObject entry : GalladexServer.objects(playlist(id).getJSONArray("entries"))) rows.add(row(entry));
    return rows;
  }

  private JSONObject row(JSONObject entry) throws Exception {
    JSONObject track = library.row(entry.getString("trackId"));
    JSONObject row = new JSONObject(track.toString()).put("entryId", entry.getString("entryId"))
        .put("trackId", entry.getString("trackId")).put("availability", track.getString("availabilityStatus"))
        .put("globalHidden", track.getJSONObject("rating").getBoolean("hidden")).put("playlistHidden", false);
    row.remove("id");
    return row;
  }

  private Object entries(GalladexServer.Call call) throws Exception {
    String id = call.group(1);
    List<JSONObject> rows = new ArrayList<>();
    for (JSONObject row : rows(id)) {
      if ("true".equals(call.query.get("missing")) && !"missing".equals(row.getString("availability"))) continue;
      if (call.query.containsKey("trackId") && !row.getString("trackId").equals(call.query.get("trackId"))) continue;
      rows.add(row);
    }
    int limit = Math.min(50, library.server.pageLimit);
    int page = Integer.parseInt(call.query("page", "1"));
    JSONArray entries = new JSONArray();
    for (int index = (page - 1) * limit; index >= 0 && index < Math.min(rows.size(), page * limit); index++) entries.put(rows.get(index));
    return new JSONObject().put("entries", entries).put("total", rows.size()).put("limit", limit)
        .put("editable", !CHARTS.equals(id)).put("revision", CHARTS.equals(id) ? 1 : playlist(id).getLong("revision"));
  }

  /** A playlist as a sequence to play, its entries keyed by entry id. */
  Playback.Sequence sequence(JSONObject context) throws Exception {
    String id = context.getString("playlistId");
    List<JSONObject> tracks = new ArrayList<>();
    List<String> keys = new ArrayList<>();
    for (JSONObject row : rows(id)) {
      if (!"available".equals(row.getString("availability")) || row.getBoolean("globalHidden")) continue;
      tracks.add(library.row(row.getString("trackId")));
      keys.add(row.getString("entryId"));
    }
    played(context);
    return new Playback.Sequence("library", context, tracks, false, keys);
  }

  /** Marks the playlist of a played source as just played. */
  synchronized void played(JSONObject context) throws Exception {
    JSONObject playlist = "playlist".equals(context.optString("kind")) ? playlists.get(context.optString("playlistId")) : null;
    if (playlist != null) playlist.put("lastPlayedAt", System.currentTimeMillis());
  }
}
