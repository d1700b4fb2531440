/*
 * Stand-in for the server's library, folder-flow, cover and listening-history routes, computed from
 * stubs/library.json, the ratings the app stores and the listening reports it sends.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library {
  private static final String CHART_PERIOD = "P30D";
  final GalladexServer server;
  final Map<String, JSONObject> tracks = new LinkedHashMap<>();
  private final Map<String, JSONObject> artists = new LinkedHashMap<>();
  private final Map<String, JSONObject> albums = new LinkedHashMap<>();
  private final Map<String, JSONObject> ratings = new HashMap<>();
  /** Listening reports the app sent, oldest first; each holds trackId and qualifiedAtMs. */
  final List<JSONObject> listens = new ArrayList<>();

  Library(GalladexServer server) throws Exception {
    this.server = server;
    JSONObject data = server.data;
    for (JSONObject artist : GalladexServer.objects(data.getJSONArray("artists"))) artists.put(artist.getString("id"), artist);
    for (JSONObject album : GalladexServer.objects(data.getJSONArray("albums"))) albums.put(album.getString("id"), album);
    for (JSONObject track : GalladexServer.objects(data.getJSONArray("tracks"))) tracks.put(track.getString("id"), track);
    server.route("GET", "/api/library/tracks", call -> libraryPage(call, tracks(call), this::row));
    server.route("GET", "/api/library/artists", call -> libraryPage(call, groups(call, "artistId"),
        id -> new JSONObject().put("id", id).put("title", artists.get(id).getString("name"))));
    server.route("GET", "/api/library/albums", call -> libraryPage(call, groups(call, "albumId"),
        id -> new JSONObject().put("id", id).put("title", albums.get(id).getString("title"))
            .put("year", albums.get(id).getInt("year"))));
    server.route("GET", "/api/library/filter-suggestions", this::suggestions);
    server.route("GET", "/api/library/tracks/([^/]+)", call -> row(track(call.group(1))));
    server.route("GET", "/api/library/tracks/([^/]+)/information", call -> information(track(call.group(1))));
    server.route("GET", "/api/library/tracks/([^/]+)/listening-stats", call -> stats(track(call.group(1))));
    server.route("PUT", "/api/library/tracks/([^/]+)/rating", this::rate);
    server.route("GET", "/api/folder-flow/roots", call -> new JSONObject().put("workers", new JSONArray()
        .put(new JSONObject().put("name", data.getString("worker")).put("roots", data.getJSONArray("roots")))));
    server.route("GET", "/api/folder-flow/roots/([^/]+)/entries", this::entries);
    server.route("GET", "/api/folder-flow/track-location/([^/]+)", call -> {
      JSONObject track = track(call.group(1));
      return new JSONObject().put("location", new JSONObject().put("rootId", track.getString("root"))
          .put("folderPath", parent(track.getString("path"))).put("filePath", track.getString("path")));
    });
    server.media("/media-assets/([0-9a-f-]{36})/(thumbnail|detail)", call -> {
      GalladexServer.Reply image = new GalladexServer.Reply(200, "image/png",
          png(call.group(1), "detail".equals(call.group(2)) ? 480 : 96));
      return image;
    });
    server.route("POST", "/api/listening-history/android-local", call -> {
      JSONObject report = GalladexServer.body(call);
      track(report.getString("trackId"));
      synchronized (listens) {
        // A report resent after a lost answer carries the same run id and counts once.
        for (JSONObject known : listens) if (known.optString("runId").equals(report.getString("runId"))) return new JSONObject();
        listens.add(report);
      }
      return new JSONObject();
    });
  }

  JSONObject track(String id) throws Exception {
    JSONObject track = tracks.get(id);
    if (track == null) throw new GalladexServer.Failure(404);
    return track;
  }

  /** The track as the app reads a row: rating, artist name, cover path and availability. */
  JSONObject row(String id) throws Exception {
    JSONObject track = track(id), album = albums.get(track.getString("albumId"));
    JSONObject rating = ratings.getOrDefault(id, new JSONObject().put("stars", 0).put("isAllTime", false)
        .put("hidden", false).put("is90s", false));
    return new JSONObject().put("id", id).put("title", track.getString("title"))
        .put("artist", artists.get(album.getString("artistId")).getString("name"))
        .put("album", album.getString("title"))
        .put("coverThumbnailUrl", "/media-assets/" + album.getString("cover") + "/thumbnail")
        .put("durationMs", track.getLong("durationMs")).put("rating", new JSONObject(rating.toString()))
        .put("path", track.getString("path"))
        .put("availabilityStatus", track.optString("availability", "available"));
  }

  private JSONObject row(JSONObject track) throws Exception {
    return row(track.getString("id"));
  }

  String artistOf(JSONObject track) throws Exception {
    return albums.get(track.getString("albumId")).getString("artistId");
  }

  private interface Render {
    JSONObject render(String id) throws Exception;
  }

  private JSONObject libraryPage(GalladexServer.Call call, List<String> ids, Render render) throws Exception {
    List<JSONObject> rows = new ArrayList<>();
    for (String id : ids) rows.add(render.render(id));
    return server.page(rows, Integer.parseInt(call.query("page", "1")),
        Integer.parseInt(call.query("pageSize", "50")));
  }

  /** The track ids that the call's q (on titles) and filters select, sorted by title. */
  List<String> tracks(GalladexServer.Call call) throws Exception {
    return select(call.query("q", ""), new JSONObject(call.query("filters", "{}")), null);
  }

  List<String> select(String text, JSONObject filters, String ignoredField) throws Exception {
    List<String> found = new ArrayList<>();
    for (JSONObject track : tracks.values()) {
      JSONObject album = albums.get(track.getString("albumId"));
      String artistId = album.getString("artistId");
      if (!normalize(track.getString("title")).contains(normalize(text))) continue;
      if (!"Artist".equals(ignoredField) && filters.has("artistId") && !filters.getString("artistId").equals(artistId)) continue;
      if (!"Artist".equals(ignoredField) && filters.has("artistTag")
          && !normalize(filters.getString("artistTag")).equals(normalize(artists.get(artistId).getString("name")))) continue;
      if (!"Album".equals(ignoredField) && filters.has("albumId") && !filters.getString("albumId").equals(album.getString("id"))) continue;
      if (!"Genre".equals(ignoredField) && filters.has("genre") && !filters.getString("genre").equals(track.getString("genre"))) continue;
      if (filters.has("year") && filters.getInt("year") != album.getInt("year")) continue;
      found.add(track.getString("id"));
    }
    Map<String, String> titles = new HashMap<>();
    for (String id : found) titles.put(id, normalize(tracks.get(id).getString("title")));
    found.sort(Comparator.comparing(titles::get));
    return found;
  }

  /** Artists or albums that own a track under the filters and whose name holds q. */
  private List<String> groups(GalladexServer.Call call, String key) throws Exception {
    TreeSet<String> names = new TreeSet<>();
    Map<String, String> ids = new HashMap<>();
    for (String id : select("", new JSONObject(call.query("filters", "{}")), null)) {
      JSONObject album = albums.get(tracks.get(id).getString("albumId"));
      String group = "artistId".equals(key) ? album.getString("artistId") : album.getString("id");
      String name = "artistId".equals(key) ? artists.get(group).getString("name") : album.getString("title");
      if (!normalize(name).contains(normalize(call.query("q", "")))) continue;
      names.add(normalize(name));
      ids.put(normalize(name), group);
    }
    List<String> sorted = new ArrayList<>();
    for (String name : names) sorted.add(ids.get(name));
    return sorted;
  }

  private Object suggestions(GalladexServer.Call call) throws Exception {
    String field = call.query("field", "");
    String text = normalize(call.query("q", ""));
    boolean exact = Boolean.parseBoolean(call.query("exact", "false"));
    Map<String, JSONObject> found = new LinkedHashMap<>();
    for (String id : select("", new JSONObject(call.query("filters", "{}")), field)) {
      JSONObject track = tracks.get(id), album = albums.get(track.getString("albumId"));
      JSONObject choice = switch (field) {
        case "Artist" -> new JSONObject().put("id", album.getString("artistId"))
            .put("title", artists.get(album.getString("artistId")).getString("name")).put("year", JSONObject.NULL);
        case "Album" -> new JSONObject().put("id", album.getString("id")).put("title", album.getString("title"))
            .put("year", album.getInt("year"));
        case "Genre" -> new JSONObject().put("id", JSONObject.NULL).put("title", track.getString("genre"))
            .put("year", JSONObject.NULL);
        default -> throw new GalladexServer.Failure(400);
      };
      String name = normalize(choice.getString("title"));
      if (exact ? name.equals(text) : name.contains(text)) found.put(name, choice);
    }
    return new JSONObject().put("items", new JSONArray(found.values())).put("total", found.size());
  }

  private Object rate(GalladexServer.Call call) throws Exception {
    String id = call.group(1);
    JSONObject change = GalladexServer.body(call);
    if (change.length() != 1) throw new GalladexServer.Failure(400);
    synchronized (ratings) {
      JSONObject rating = row(id).getJSONObject("rating");
      String field = change.keys().next();
      switch (field) {
        case "stars" -> {
          int stars = change.getInt("stars");
          if (stars < 0 || stars > 5) throw new GalladexServer.Failure(400);
          rating.put("stars", stars);
        }
        case "isAllTime", "hidden", "is90s" -> rating.put(field, change.getBoolean(field));
        default -> throw new GalladexServer.Failure(400);
      }
      ratings.put(id, rating);
      return rating;
    }
  }

  private Object information(JSONObject track) throws Exception {
    JSONObject row = row(track), album = albums.get(track.getString("albumId"));
    String path = track.getString("path");
    JSONObject information = new JSONObject().put("title", row.getString("title")).put("artist", row.getString("artist"))
        .put("album", album.getString("title")).put("trackNumber", track.getInt("trackNumber")).put("discNumber", 1)
        .put("durationMs", track.getLong("durationMs")).put("year", album.getInt("year")).put("genre", track.getString("genre"))
        .put("filename", path.substring(path.lastIndexOf('/') + 1)).put("path", path)
        .put("source", rootName(track.getString("root"))).put("worker", server.data.getString("worker"))
        // A file of 320 kbit/s for its duration.
        .put("fileSize", track.getLong("durationMs") * 40)
        .put("availability", row.getString("availabilityStatus"))
        .put("coverUrl", row.getString("coverThumbnailUrl"))
        .put("firstScannedAt", "2024-03-01T08:00:00Z").put("lastSeenAt", Instant.now().toString());
    List<JSONObject> heard = heard(track.getString("id"));
    if (!heard.isEmpty()) {
      information.put("firstListenedAt", Instant.ofEpochMilli(heard.get(0).getLong("qualifiedAtMs")).toString());
      information.put("lastListenedAt", Instant.ofEpochMilli(heard.get(heard.size() - 1).getLong("qualifiedAtMs")).toString());
    }
    return information;
  }

  private List<JSONObject> heard(String trackId) throws Exception {
    List<JSONObject> heard = new ArrayList<>();
    synchronized (listens) {
      for (JSONObject listen : listens) if (listen.getString("trackId").equals(trackId)) heard.add(listen);
    }
    return heard;
  }

  /** Track ids ranked by the listens of the chart period, most first; a listen is one point. */
  List<Map.Entry<String, Double>> chart() throws Exception {
    long since = Instant.now().minus(java.time.Duration.parse(CHART_PERIOD)).toEpochMilli();
    Map<String, Double> points = new LinkedHashMap<>();
    synchronized (listens) {
      for (JSONObject listen : listens) {
        if (listen.getLong("qualifiedAtMs") >= since) points.merge(listen.getString("trackId"), 1.0, Double::sum);
      }
    }
    List<Map.Entry<String, Double>> ranked = new ArrayList<>(points.entrySet());
    ranked.sort(Map.Entry.<String, Double>comparingByValue().reversed());
    return ranked.subList(0, Math.min(50, ranked.size()));
  }

  private Object stats(JSONObject track) throws Exception {
    String id = track.getString("id");
    List<JSONObject> heard = heard(id);
    JSONObject stats = new JSONObject().put("playCount", heard.size()).put("chartRank", JSONObject.NULL)
        .put("chartPoints", 0).put("lastListenedAt", heard.isEmpty() ? JSONObject.NULL
            : Instant.ofEpochMilli(heard.get(heard.size() - 1).getLong("qualifiedAtMs")).toString());
    List<Map.Entry<String, Double>> chart = chart();
    for (int rank = 0; rank < chart.size(); rank++) {
      if (chart.get(rank).getKey().equals(id)) stats.put("chartRank", rank + 1).put("chartPoints", chart.get(rank).getValue());
    }
    return stats;
  }

  private String rootName(String rootId) throws Exception {
    for (JSONObject root : GalladexServer.objects(server.data.getJSONArray("roots"))) {
      if (root.getString("id").equals(rootId)) return root.getString("name");
    }
    throw new GalladexServer.Failure(404);
  }

  static String parent(String path) {
    return path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
  }

  /** The tracks directly in a folder of a root, by file name. */
  List<JSONObject> files(String rootId, String folder) throws Exception {
    List<JSONObject> files = new ArrayList<>();
    for (JSONObject track : tracks.values()) {
      if (track.getString("root").equals(rootId) && parent(track.getString("path")).equals(folder)) {
        files.add(row(track).put("trackId", track.getString("id")));
      }
    }
    files.sort(Comparator.comparing(file -> file.optString("path")));
    return files;
  }

  /** The folders directly under a folder of a root, by path. */
  private List<String> directories(String rootId, String folder) throws Exception {
    TreeSet<String> found = new TreeSet<>();
    for (JSONObject track : tracks.values()) {
      String path = track.getString("path");
      if (!track.getString("root").equals(rootId)) continue;
      for (String directory = parent(path); !directory.isEmpty(); directory = parent(directory)) {
        if (parent(directory).equals(folder)) found.add(directory);
      }
    }
    return new ArrayList<>(found);
  }

  private static JSONObject directory(String path) throws Exception {
    return new JSONObject().put("path", path).put("name", path.substring(path.lastIndexOf('/') + 1));
  }

  private Object entries(GalladexServer.Call call) throws Exception {
    String rootId = call.group(1), folder = call.query("path", ""), kind = call.query("kind", "all");
    String after = call.query.get("after");
    rootName(rootId);
    int limit = Math.max(1, Math.min(Integer.parseInt(call.query("limit", "50")), server.pageLimit));
    List<String> directories = directories(rootId, folder);
    if (!folder.isEmpty() && !directories(rootId, parent(folder)).contains(folder)) throw new GalladexServer.Failure(404);
    JSONObject page = new JSONObject().put("directories", new JSONArray()).put("files", new JSONArray())
        .put("nextDirectory", JSONObject.NULL).put("nextFile", JSONObject.NULL);
    if (!"tracks".equals(kind)) {
      List<String> shown = new ArrayList<>();
      for (String directory : directories) if (after == null || "all".equals(kind) || directory.compareTo(after) > 0) shown.add(directory);
      for (int index = 0; index < Math.min(limit, shown.size()); index++) page.getJSONArray("directories").put(directory(shown.get(index)));
      if (shown.size() > limit) page.put("nextDirectory", shown.get(limit - 1));
    }
    if (!"directories".equals(kind)) {
      List<JSONObject> shown = new ArrayList<>();
      for (JSONObject file : files(rootId, folder)) {
        if (after == null || "all".equals(kind) || file.getString("path").compareTo(after) > 0) shown.add(file);
      }
      for (int index = 0; index < Math.min(limit, shown.size()); index++) page.getJSONArray("files").put(shown.get(index));
      if (shown.size() > limit) page.put("nextFile", shown.get(limit - 1).getString("path"));
    }
    if ("all".equals(kind)) {
      JSONObject siblings = new JSONObject().put("previous", JSONObject.NULL).put("next", JSONObject.NULL);
      if (!folder.isEmpty()) {
        List<String> around = directories(rootId, parent(folder));
        int at = around.indexOf(folder);
        if (at > 0) siblings.put("previous", directory(around.get(at - 1)));
        if (at < around.size() - 1) siblings.put("next", directory(around.get(at + 1)));
      }
      page.put("siblings", siblings);
    }
    return page;
  }

  static String normalize(String value) {
    return Normalizer.normalize(value.trim(), Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
  }

  /** A PNG of one colour taken from the asset id, with a lighter square in the middle. */
  static byte[] png(String asset, int size) {
    int hash = asset.hashCode();
    byte[] base = {(byte) (hash >> 16), (byte) (hash >> 8), (byte) hash};
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < size; y++) {
      raw.write(0);
      for (int x = 0; x < size; x++) {
        boolean middle = x > size / 4 && x < size * 3 / 4 && y > size / 4 && y < size * 3 / 4;
        for (byte channel : base) raw.write(middle ? (channel & 0xFF) / 2 + 128 : channel & 0xFF);
      }
    }
    Deflater deflater = new Deflater();
    deflater.setInput(raw.toByteArray());
    deflater.finish();
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
        .put((byte) 0).put((byte) 0).put((byte) 0).array());
    chunk(png, "IDAT", packed.toByteArray());
    chunk(png, "IEND", new byte[0]);
    return png.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream png, String type, byte[] content) {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes(StandardCharsets.US_ASCII));
    crc.update(content);
    png.writeBytes(ByteBuffer.allocate(4).putInt(content.length).array());
    png.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
    png.writeBytes(content);
    png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }
}
