/*
 * Stores one resume bookmark and one auto-start flag per account in private shared preferences.
 * The keys are "track:" and "auto-start:" followed by the account id. Bookmark is an immutable
 * value object: save writes it as JSON, and read rebuilds it. read returns null for an empty
 * account id or invalid data, and clear and setAutoStart ignore an empty id.
 */
package app.galladex.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalPlaybackResume {
  static final class Bookmark {
    final String trackId, entryKey;
    final int positionMs, durationMs;
    final boolean folder, completed, audible;
    final JSONObject sourceContext;

    Bookmark(String trackId, int positionMs, int durationMs,
             boolean folder, boolean completed, JSONObject sourceContext,
             String entryKey) {
      // Bookmarks built without the flag are not audible.
      this(trackId, positionMs, durationMs, folder, completed, sourceContext, entryKey, false);
    }

    Bookmark(String trackId, int positionMs, int durationMs,
             boolean folder, boolean completed, JSONObject sourceContext,
             String entryKey, boolean audible) {
      this.trackId = trackId;
      this.positionMs = positionMs;
      this.durationMs = durationMs;
      this.folder = folder;
      this.completed = completed;
      this.sourceContext = sourceContext;
      this.entryKey = entryKey;
      this.audible = audible;
    }

    /** Returns null without a source context or for audible bookmarks. */
    JSONObject sequenceTarget() {
      if (sourceContext == null || audible) return null;
      try {
        // org.json drops a key whose value is null, so a missing entryKey is simply absent from
        // the target.
        return new JSONObject()
          .put("trackId", trackId)
          .put("entryKey", entryKey)
          .put("sourceKind", folder ? "folder" : "library")
          .put("sourceContext", sourceContext);
      } catch (JSONException failure) {
        // Wraps the checked exception so callers need not handle it.
        throw new IllegalStateException(failure);
      }
    }
  }

  // A single bookmark slot per account; it does not grow with the listening history.
  private final SharedPreferences preferences;

  LocalPlaybackResume(Context context) {
    preferences = context.getSharedPreferences("app-playback-resume", Context.MODE_PRIVATE);
  }

  Bookmark read(String accountId) {
    if (accountId.isEmpty()) return null;
    // A missing or corrupted stored bookmark is treated as no bookmark.
    var raw = preferences.getString("track:" + accountId, null);
    if (raw == null) return null;
    try {
      var value = new JSONObject(raw);
      var trackId = value.getString("trackId");
      var position = value.getInt("positionMs");
      var duration = value.getInt("durationMs");
      // Empty track ids and negative positions or durations count as invalid. Missing folder or
      // completed fields throw and also end in null.
      if (trackId.isEmpty() || position < 0 || duration < 0) return null;
      return new Bookmark(trackId, position, duration, value.getBoolean("folder"),
        value.getBoolean("completed"), value.optJSONObject("sourceContext"),
        value.optString("entryKey", null), value.optBoolean("audible"));
    } catch (JSONException ignored) {
      return null;
    }
  }

  void save(String accountId, Bookmark bookmark) {
    try {
      var value = new JSONObject()
        .put("trackId", bookmark.trackId)
        .put("positionMs", bookmark.positionMs)
        .put("durationMs", bookmark.durationMs)
        .put("folder", bookmark.folder)
        .put("completed", bookmark.completed)
        .put("sourceContext", bookmark.sourceContext)
        .put("entryKey", bookmark.entryKey);
      if (bookmark.audible) value.put("audible", true);
      // apply updates the in-memory preferences at once and writes to disk in the background,
      // replacing any earlier bookmark for the account.
      preferences.edit()
        .putString("track:" + accountId, value.toString())
        .apply();
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  void clear(String accountId) {
    if (!accountId.isEmpty())
      preferences.edit().remove("track:" + accountId).apply();
  }

  boolean autoStart(String accountId) {
    // Defaults to off for accounts that never stored a choice.
    return !accountId.isEmpty() && preferences.getBoolean("auto-start:" + accountId, false);
  }

  void setAutoStart(String accountId, boolean enabled) {
    if (!accountId.isEmpty())
      preferences.edit().putBoolean("auto-start:" + accountId, enabled).apply();
  }
}
