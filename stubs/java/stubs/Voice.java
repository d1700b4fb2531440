/*
 * Stand-in for the server's voice route: it matches the spoken alternatives against the library's
 * track titles and artist names and answers at most five choices, in the shape the README gives.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Voice {
  private static final int CHOICES = 5;
  private final Library library;

  Voice(GalladexServer server, Library library) throws Exception {
    this.library = library;
    server.route("POST", "/api/music-control/resolve", call -> resolve(GalladexServer.body(call)));
  }

  /** Whether the spoken words hold the name, or the name holds the spoken words. */
  private static boolean heard(JSONArray alternatives, String name) throws Exception {
    String wanted = Library.normalize(name);
    for (int index = 0; index < alternatives.length(); index++) {
      String spoken = Library.normalize(alternatives.getString(index));
      if (!spoken.isEmpty() && (spoken.contains(wanted) || wanted.contains(spoken))) return true;
    }
    return false;
  }

  /** Whether the name holds one of the spoken words. */
  private static boolean holdsWord(JSONArray alternatives, String name) throws Exception {
    List<String> words = List.of(Library.normalize(name).split("\\s+"));
    for (int index = 0; index < alternatives.length(); index++) {
      for (String spoken : Library.normalize(alternatives.getString(index)).split("\\s+")) {
        if (words.contains(spoken)) return true;
      }
    }
    return false;
  }

  private Object resolve(JSONObject body) throws Exception {
    JSONArray alternatives = body.getJSONArray("alternatives");
    JSONObject artist = body.optJSONObject("selectedArtist");
    JSONArray tracks = new JSONArray(), artists = new JSONArray();
    List<String> artistIds = new ArrayList<>();
    for (JSONObject track : library.tracks.values()) {
      String artistId = library.artistOf(track);
      JSONObject row = library.row(track.getString("id"));
      if (artist != null) {
        // All the chosen artist's tracks, the ones named first.
        if (!artistId.equals(artist.getString("id"))) continue;
        if (heard(alternatives, track.getString("title"))) tracks.put(0, choice(row));
        else tracks.put(choice(row));
      } else if (!body.optBoolean("searchArtistWords") && heard(alternatives, track.getString("title"))) {
        tracks.put(choice(row));
      } else if ((body.optBoolean("searchArtistWords") ? holdsWord(alternatives, row.getString("artist"))
          : heard(alternatives, row.getString("artist"))) && !artistIds.contains(artistId)) {
        artistIds.add(artistId);
        artists.put(new JSONObject().put("id", artistId).put("name", row.getString("artist")));
      }
    }
    JSONObject answer = new JSONObject();
    if (tracks.length() > 0) answer.put("tracks", first(tracks));
    else answer.put("artists", first(artists));
    return answer;
  }

  private static JSONObject choice(JSONObject row) throws Exception {
    return new JSONObject().put("id", row.getString("id")).put("title", row.getString("title")).put("artist", row.getString("artist"));
  }

  private static JSONArray first(JSONArray all) throws Exception {
    JSONArray first = new JSONArray();
    for (int index = 0; index < Math.min(CHOICES, all.length()); index++) first.put(all.get(index));
    return first;
  }
}
