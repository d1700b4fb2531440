/*
 * Turns one Audible library entry from JSON into an immutable record: it checks the key, clamps
 * the numbers, joins the author names and builds the LibraryItem that the library screen shows.
 * readyAsins first pulls the ASINs of ready jobs out of a queue snapshot. Passing that set to read
 * lets an entry count as ready for the worker even when its own workerStatus says otherwise.
 */
package app.galladex.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudibleBook {
    /**
     * Matches only lowercase hex in 8-4-4-4-12 groups. GalladexApi.audibleStream and the cover
     * check below reuse it.
     */
    static final String UUID_PATTERN = "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    /**
     * Accepts either 10 uppercase letters or digits, or a lowercase UUID. matches() must cover the
     * whole key, so any other key makes the constructor throw JSONException.
     */
    private static final Pattern KEY =
        Pattern.compile("(?:[A-Z0-9]{10}|" + UUID_PATTERN + ")");

    final String key;
    final String title;
    final String coverAssetId;
    final String listeningStatus;
    final String workerStatus;
    final int positionMs;
    final int minutes;
    final LibraryScreen.LibraryItem item;

    private AudibleBook(Context context, JSONObject entry,
                        Set<String> readyAsins) throws JSONException {
        key = entry.getString("key");
        if (!KEY.matcher(key).matches()) {
            throw new JSONException("Ung\u00fcltige Audible-Titel-ID");
        }
        title = entry.getString("title");
        coverAssetId = entry.optString("coverAssetId", "");
        listeningStatus = entry.optString("listeningStatus", "unknown");
        // A ready set from readyAsins overrides the entry's own workerStatus. A null set leaves
        // only the entry's field to decide.
        workerStatus = AudibleBook.canPlayOnWorker(entry, readyAsins)
                ? "ready"
                : entry.optString("workerStatus", "unknown");
        // optLong yields 0 for a missing field, and bounded turns negative values into 0.
        positionMs = bounded(entry.optLong("positionMs"));
        minutes = bounded(entry.optLong("minutes"));
        List<String> authors = new ArrayList<>();
        JSONArray values = entry.optJSONArray("authors");
        // Entries that are not objects or have an empty name are skipped. If none remain, the
        // artist falls back to the unknown_artist string.
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject author = values.optJSONObject(index);
            if (author != null && !author.optString("name").isEmpty()) {
                authors.add(author.optString("name"));
            }
        }
        String artist = authors.isEmpty()
                ? context.getString(R.string.unknown_artist)
                : String.join(", ", authors);
        String artwork = coverAssetId.matches(UUID_PATTERN)
                ? "/media-assets/" + coverAssetId + "/thumbnail"
                : "";
        item = new LibraryScreen.LibraryItem(key, title, artist, artwork,
            bounded((long) minutes * 60_000), new LibraryScreen.TrackRating(null));
    }

    static AudibleBook read(Context context, JSONObject entry) throws JSONException {
        return read(context, entry, null);
    }

    static AudibleBook read(Context context, JSONObject entry,
                            Set<String> readyAsins) throws JSONException {
        return new AudibleBook(context, entry, readyAsins);
    }

    static boolean canPlayOnWorker(JSONObject entry, Set<String> readyAsins) {
        return "ready".equals(entry.optString("workerStatus"))
            || readyAsins != null && readyAsins.contains(entry.optString("asin"));
    }

    /**
     * Returns null unless the snapshot's state is "queue" and it has a jobs array. Null and an
     * empty set both leave canPlayOnWorker relying on workerStatus. Empty ASINs are never added,
     * so an entry without an asin cannot match.
     */
    static Set<String> readyAsins(JSONObject snapshot) {
        JSONArray jobs = null;
        if (snapshot != null && "queue".equals(snapshot.optString("state"))) {
            jobs = snapshot.optJSONArray("jobs");
        }
        if (jobs == null) {
            return null;
        }
        Set<String> ready = new HashSet<>();
        for (int index = 0; index < jobs.length(); index++) {
            JSONObject job = jobs.optJSONObject(index);
            if (job == null || !"ready".equals(job.optString("state"))) {
                continue;
            }
            String asin = job.optString("asin");
            if (!asin.isEmpty()) {
                ready.add(asin);
            }
        }
        return ready;
    }

    /**
     * Clamps into the range 0 to Integer.MAX_VALUE. For example, -5 becomes 0 and 3,000,000,000
     * becomes 2147483647.
     */
    static int bounded(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, value));
    }
}
