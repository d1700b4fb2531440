/*
 * Mirrors and drives playback on networked speaker rooms, keeping a local copy of the remote music
 * session or audiobook run for UI listeners. Public methods check enabled and busy, then send
 * every mutating call through execute, which marks the object busy, runs the request via
 * MainActivity.IO and posts the reply back to the main looper. There apply (music sessions) or
 * applyAudible (audiobook runs) copies the remote fields into local state, and changed() notifies
 * listeners. While visible and remote playback may be active, schedule re-posts poll every 5
 * seconds and tick every second; poll discards replies if the account, session, run id or
 * visibility changed meanwhile. Rooms must be selected (selectRooms or selectAudibleRooms) before
 * play, toggle, seek or volume calls take effect, and leave stops remote playback and disables the
 * output.
 */
package app.galladex.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class SonosPlayback {
  /**
   * PENDING until a poll after becoming visible decides; CLEAR when the server answered with a
   * session field that is not a playing speaker session; UNAVAILABLE when the poll failed, or when
   * a playing session could not be restored because its track did not parse.
   */
  enum OpenStatus { PENDING, CLEAR, UNAVAILABLE }

  /**
   * The id is only the display name prefixed with "room:", so "Kitchen" becomes "room:Kitchen" and
   * two rooms differ only by name.
   */
  static final class Room {
    final String name, id;

    Room(String name) {
      this.name = name;
      this.id = "room:" + name;
    }
  }

  interface RoomsResult {
    void finish(List<Room> rooms);
  }

/**
 * Volume ceiling used when output is taken over without a confirmed volume; also the starting
 * volume after an account reset.
 */
private static final int TRANSITION_MAX_VOLUME = 25;
  private final Context appContext;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<LocalPlayback.Listener> listeners = new CopyOnWriteArrayList<>();
  private final Request request;
  private final BooleanSupplier localAudioActive;
  /**
   * Kept as fields so removeCallbacks can cancel the same Runnable instances that were posted; a
   * fresh method reference would not match them.
   */
  private final Runnable poll = this::poll;
  private final Runnable clock = this::tick;
  /**
   * Volatile because the default request lambda reads it on the MainActivity.IO side while the
   * main thread may replace it.
   */
  private volatile JSONObject account;
  private List<String> rooms = Collections.emptyList();
  /**
   * Random per instance and sent as clientId with each audiobook start.
   */
  private final String audibleClientId = UUID.randomUUID().toString();
  private JSONObject session;
  private String trackVersion;
  private AudibleBook audible;
  private LibraryScreen.LibraryItem track;
  private LocalPlayback.Mode mode = LocalPlayback.Mode.SEQUENCE;
  private boolean folder;
  private LocalPlayback.State state = LocalPlayback.State.SELECTED;
  private JSONObject sourceContext;
  private long observedAt;
  /**
   * pendingVolume is -1 when no volume change is in flight; volume() reports it while one runs,
   * and execute resets it to -1 when any request finishes.
   */
  private int volume = TRANSITION_MAX_VOLUME, pendingVolume = -1, position, duration;
  /**
   * remoteMayBePlaying is set before requests that can start playback, and gates polling, volume
   * routing, mode changes and how leave() stops the output.
   */
  private boolean startVolumeConfirmed, polling, remoteMayBePlaying;
  private boolean error, enabled, busy;
  private OpenStatus openStatus = OpenStatus.PENDING;
  private boolean visible;
  /**
   * Incremented on each visibility flip so a poll can tell that visibility changed while its
   * request ran.
   */
  private int visibilityRevision;
  /**
   * Run id of the current music session or audiobook run; continuationOptions and poll compare it
   * before and after a request to drop stale replies.
   */
  private String expectedRunId;

static SonosPlayback get(Context context) {
    return ((GalladexApplication) context.getApplicationContext()).sonosPlayback();
  }

SonosPlayback(Context context, Request request, BooleanSupplier localAudioActive) {
    this.appContext = context;
    this.localAudioActive = localAudioActive;
    SessionVault vault = new SessionVault(context);
    // Without an injected request, the default resolves tokens for the given user and refuses to
    // run once account no longer refers to that same object, so a request queued for one account
    // does not proceed under another.
    this.request = request != null ? request : (user, route, method, body) -> {
      JSONObject tokens = LocalPlayback.tokensFor(vault, user, account);
      if (tokens == null || account != user) throw new IllegalStateException("Playback account changed");
      return GalladexApi.playback(tokens, user, route, method, body);
    };
  }

  void setAccount(JSONObject value) {
    // Same reference means nothing changed.
    if (account == value) return;
    // Keep the current state when the same account arrives with unchanged authorization.
    same:
    if (account != null && value != null) {
      if (!account.optString("id").equals(value.optString("id"))) break same;
      if (!account.optString("authorizationRevision").equals(value.optString("authorizationRevision"))) break same;
      if (account.optBoolean("audibleInternalTest") != value.optBoolean("audibleInternalTest")) break same;
      // A refreshed object with the same id, authorizationRevision and audibleInternalTest is not
      // stored, so the old reference stays and in-flight callbacks comparing account == user still
      // match.
      return;
    }
    // Any other change, including to or from null, clears all playback state; pending callbacks
    // then see account != user and discard their results.
    account = value;
    rooms = Collections.emptyList();
    session = null;
    expectedRunId = null;
    trackVersion = null;
    track = null;
    audible = null;
    sourceContext = null;
    state = LocalPlayback.State.SELECTED;
    volume = TRANSITION_MAX_VOLUME;
    pendingVolume = -1;
    startVolumeConfirmed = polling = remoteMayBePlaying = error = busy = enabled = false;
    openStatus = OpenStatus.PENDING;
    refreshOnOpen();
    changed();
  }

void setVisible(boolean value) {
    // Becoming visible resets openStatus to PENDING so the next poll decides it again.
    if (visible != value) { visibilityRevision++; if (value) openStatus = OpenStatus.PENDING; }
    visible = value;
    refreshOnOpen();
  }

private void refreshOnOpen() {
    // schedule runs first so stale timers are cancelled even when no immediate poll follows.
    schedule();
    if (!visible || account == null || busy || !shouldReadStatus()) return;
    // Polls right away instead of waiting the 5 second interval.
    main.removeCallbacks(poll); main.post(poll);
  }

  private boolean shouldReadStatus() {
    // When enabled, reading status matters only while remote playback may be active; when
    // disabled, only while no local audio plays, so a remote session is not adopted over local
    // playback.
    return enabled ? remoteMayBePlaying : !localAudioActive.getAsBoolean();
  }

void addListener(LocalPlayback.Listener value) {
    listeners.add(value);
  }

void removeListener(LocalPlayback.Listener value) {
    listeners.remove(value);
  }

boolean enabled() {
    return enabled;
  }

boolean busy() {
    return busy;
  }

OpenStatus openStatus() {
    return openStatus;
  }

boolean error() {
    return error;
  }

boolean isFolder() {
    return folder;
  }

LocalPlayback.Mode mode() {
    return mode;
  }

LibraryScreen.LibraryItem track() {
    return track;
  }

AudibleBook audible() {
    return audible;
  }

int duration() {
    return duration;
  }

JSONObject sourceContext() {
    return sourceContext;
  }

List<String> rooms() {
    return rooms;
  }

int volume() {
    return pendingVolume >= 0 ? pendingVolume : volume;
  }

boolean canAdjustVolume() {
    // While remote playback may be active, a volume change needs a run id to address; otherwise it
    // is only stored locally.
    return enabled && !busy && (!remoteMayBePlaying || expectedRunId != null);
  }

LocalPlayback.State state() {
    return busy ? LocalPlayback.State.LOADING : state;
  }

int position() {
    // Extrapolates while playing: position 10000 observed at elapsed 50000, read at 53000, gives
    // 13000, capped at duration or at Integer.MAX_VALUE when duration is unknown.
    long live = state == LocalPlayback.State.PLAYING ? position + SystemClock.elapsedRealtime() - observedAt : position;
    return (int) Math.min(duration > 0 ? duration : Integer.MAX_VALUE, live);
  }

boolean canControl() {
    return !busy && session != null && (state == LocalPlayback.State.PLAYING || state == LocalPlayback.State.PAUSED);
  }

boolean canNext() {
    if (audible != null || busy || session == null) return false;
    if (folder) return true;
    JSONObject list = session.optJSONObject("list");
    // For lists, cursor 2 of count 5 gives 3 < 5, so next is allowed; a missing cursor reads as
    // -1, so next is allowed whenever count is above 0.
    return list != null && list.optInt("cursor", -1) + 1 < list.optInt("count");
  }

boolean canPrevious() {
    return audible == null && !busy && session != null;
  }

/**
 * Calls result.finish(null) when no account is set or the topology request fails; a reply that
 * arrives after the account changed is dropped.
 */
void discover(RoomsResult result) {
    JSONObject user = account;
    if (user == null) { result.finish(null); return; }
    MainActivity.IO.execute(() -> {
      List<Room> found = null;
      try { found = reachableRooms(request.run(user, "/topology", "GET", null)); }
      catch (Exception ignored) {}
      List<Room> available = found;
      main.post(() -> { if (account == user) result.finish(available); });
    });
  }

  void selectRooms(List<String> selected, LibraryScreen.LibraryItem current, boolean fromFolder,
      JSONObject context, LocalPlayback.Mode playMode, int startPosition, boolean start,
      int startVolume, boolean startVolumeConfirmed) {
    // A selection with the same size that contains all current rooms counts as unchanged and is
    // ignored.
    if (busy || selected.isEmpty()
        || (enabled && rooms.size() == selected.size() && rooms.containsAll(selected))) return;
    // With remote playback already running, only the room grouping changes on the server; rooms
    // are updated only after the request succeeds.
    if (enabled && remoteMayBePlaying && state != LocalPlayback.State.ENDED) {
      execute(user -> request.run(user, "/playback/session/sonos/rooms", "POST",
          new JSONObject().put("roomIds", new JSONArray(selected))), response -> {
        rooms = new ArrayList<>(selected);
        apply(response);
      });
      return;
    }
    if (!enabled) {
      // Seeds local state from the caller so the UI shows the track paused before any play
      // request; e.g. volume 60 unconfirmed becomes 25, confirmed stays 60.
      volume = startVolumeConfirmed ? volumePercent(startVolume)
          : transitionVolume(startVolume);
      this.startVolumeConfirmed = startVolumeConfirmed;
      track = current;
      folder = fromFolder;
      sourceContext = context;
      mode = playMode;
      position = startPosition;
      duration = current == null ? 0 : bounded(current.durationMs);
      state = LocalPlayback.State.PAUSED;
    }
    enabled = true;
    error = false;
    rooms = new ArrayList<>(selected);
    changed();
    // play runs only after enabled is set, since play returns early otherwise.
    if (start && current != null) play(current, fromFolder, context, playMode, startPosition);
  }

  void play(LibraryScreen.LibraryItem selected, boolean fromFolder, JSONObject context,
      LocalPlayback.Mode playMode, int startPosition) {
    if (!enabled || busy || selected == null) return;
    // If an audiobook run may be playing, it is stopped in the background first, and music state
    // is switched only after that succeeds; otherwise selectMusic updates state immediately.
    String previousAudible = audible != null && remoteMayBePlaying ? expectedRunId : null;
    if (previousAudible == null) selectMusic(selected, fromFolder, context, playMode, startPosition);
      // Copies taken on the main thread before the background step reads them.
      List<String> selectedRooms = new ArrayList<>(rooms);
      int startVolume = volume;
    boolean volumeConfirmed = startVolumeConfirmed;
      execute(user -> {
        stopAudible(user, previousAudible);
        return start(user, selected.trackId, fromFolder, context, playMode, startPosition,
            selectedRooms, startVolume, volumeConfirmed);
      }, response -> {
        if (previousAudible != null) selectMusic(selected, fromFolder, context, playMode, startPosition);
        // session stays null here, so execute's follow-up check sees a run id without a session
        // and polls at once to fetch it; observedAt now starts position extrapolation from
        // startPosition.
        expectedRunId = response.optString("playbackRunId", null);
        volume = volumePercent(response.optInt("volume", volume));
        startVolumeConfirmed = false;
        observedAt = SystemClock.elapsedRealtime();
        state = LocalPlayback.State.PLAYING;
      });
  }

  /**
   * Clears the session and run id and marks remote playback as possible, so polling, volume, mode
   * and leave() treat the output as live until a reply says otherwise.
   */
  private void selectMusic(LibraryScreen.LibraryItem selected, boolean fromFolder,
      JSONObject context, LocalPlayback.Mode playMode, int startPosition) {
    audible = null;
    track = selected;
    folder = fromFolder;
    sourceContext = context;
    mode = playMode;
    position = startPosition;
    duration = bounded(selected.durationMs);
    state = LocalPlayback.State.PAUSED;
    session = null;
    trackVersion = null;
    expectedRunId = null;
    remoteMayBePlaying = true;
  }

  void selectAudibleRooms(List<String> selected, AudibleBook book, LocalPlayback.Mode variant,
      boolean play, int startVolume, boolean volumeConfirmed) {
    if (busy || selected.isEmpty()
        || (enabled && rooms.size() == selected.size() && rooms.containsAll(selected))) return;
    // If an audiobook is already on the output, its playing or paused state carries across the
    // regroup; otherwise playback starts paused unless play was requested.
    boolean paused = enabled && audible != null
        ? state != LocalPlayback.State.PLAYING : !play;
    if (!enabled) {
      volume = volumeConfirmed ? volumePercent(startVolume) : transitionVolume(startVolume);
    }
    enabled = true;
    rooms = new ArrayList<>(selected);
    // Unlike selectRooms there is no regroup-only path: a new room set resends the whole audiobook
    // start request.
    playAudible(book, variant, paused);
  }

void playAudible(AudibleBook book) {
    // Keeps the current variant when an audiobook is already loaded, otherwise SINGLE, and always
    // starts unpaused.
    playAudible(book, audible != null ? mode : LocalPlayback.Mode.SINGLE, false);
  }

  private void playAudible(AudibleBook book, LocalPlayback.Mode variant, boolean paused) {
    if (!enabled || busy || rooms.isEmpty()) return;
    List<String> selected = new ArrayList<>(rooms);
    int startVolume = volume;
    audible = book;
    track = book.item;
    // Only REPEAT_TRACK survives; every other mode, SEQUENCE included, becomes SINGLE.
    mode = variant == LocalPlayback.Mode.REPEAT_TRACK
        ? LocalPlayback.Mode.REPEAT_TRACK : LocalPlayback.Mode.SINGLE;
    state = LocalPlayback.State.SELECTED;
    folder = false;
    sourceContext = null;
    session = null;
    expectedRunId = null;
    remoteMayBePlaying = true;
    // The reply's playback object is applied; applyAudible ignores it when missing or addressed to
    // another output.
    execute(user -> request.run(user, "/audible/playback", "POST",
        new JSONObject()
            .put("key", book.key).put("output", "sonos")
            .put("roomIds", new JSONArray(selected))
            .put("variant", LocalPlayback.audibleVariant(variant))
            .put("paused", paused)
            .put("volume", startVolume)
            .put("clientId", audibleClientId)), response ->
        applyAudible(response.optJSONObject("playback")));
  }

  void audibleReset(String key) {
    // Only reacts when the reset concerns the loaded book.
    if (audible == null || !key.equals(audible.key)) return;
    audible = null; track = null; session = null; expectedRunId = null;
    remoteMayBePlaying = false; state = LocalPlayback.State.SELECTED;
    schedule(); changed();
  }

  private JSONObject audibleControl(JSONObject user, String run, String action, JSONObject fields) throws Exception {
    return request.run(user, "/audible/playback/control", "POST",
        (fields == null ? new JSONObject() : fields).put("runId", run).put("action", action));
  }

  private void stopAudible(JSONObject user, String run) throws Exception {
    if (run == null) return;
    // The exception below leaves the Operation, so execute records an error and skips the success
    // callback, leaving current state untouched.
    JSONObject response = audibleControl(user, run, "stop", null);
    // A confirmed stop reports the playback as an explicit null.
    if (!response.has("playback") || !response.isNull("playback")) {
      throw new IllegalStateException("Audible stop was not confirmed");
    }
  }

private JSONObject start(JSONObject user, String trackId, boolean fromFolder,
      JSONObject context, LocalPlayback.Mode playMode, int startPosition, List<String> selectedRooms,
      int startVolume, boolean startVolumeConfirmed) throws Exception {
    // The track id is URI-encoded into the route; the remaining arguments go into the JSON body,
    // with the play variant built by variant().
    return request.run(user, "/library/tracks/" + Uri.encode(trackId) + "/play", "POST",
        new JSONObject()
            .put("mode", "sonos")
            .put("roomIds", new JSONArray(selectedRooms))
            .put("startPositionMs", startPosition)
            .put("volume", startVolume)
            .put("sonosVolumeConfirmed", startVolumeConfirmed)
            .put("sourceKind", fromFolder ? "folder" : "library")
            .put("sourceContext", context)
            .put("playVariant", variant(fromFolder, playMode)));
  }

String windowIdentity() {
    // Changes whenever the run id, the session's controlRevision or the state changes; with
    // nothing loaded it reads "null::SELECTED", since concatenating a null String gives "null".
    return expectedRunId + ":" + (session == null ? "" : session.optString("controlRevision"))
        + ":" + state;
  }

  void playPlaylistTarget(LibraryScreen.LibraryItem selected, JSONObject target, JSONObject selection) {
    // Folder targets always start in SEQUENCE from position 0 through play.
    if ("folder".equals(target.optString("sourceKind"))) {
      play(selected, true, target.optJSONObject("sourceContext"), LocalPlayback.Mode.SEQUENCE, 0);
      return;
    }
    String previousAudible = audible != null && remoteMayBePlaying ? expectedRunId : null;
    // Set before the request, as selectMusic does, so polling, volume, mode and leave() treat the
    // remote as possibly active even when the output was idle.
    remoteMayBePlaying = true;
    execute(user -> {
      stopAudible(user, previousAudible);
      String intentId = UUID.randomUUID().toString();
      // Jumps inside an existing snapshot when the target has snapshotId and a selection is given,
      // carrying the expected run id and control revision; otherwise starts a new list. A missing
      // required key makes getString or getJSONObject throw, which execute treats as failure.
      return target.has("snapshotId")
          && selection != null
          ? request.run(user, "/playback/session/list/jump", "POST", new JSONObject()
              .put("intentId", intentId).put("entryKey", target.getString("entryKey"))
              .put("snapshotId", target.getString("snapshotId"))
              .put("expectedPlaybackRunId", selection.getString("expectedPlaybackRunId"))
              .put("expectedControlRevision", selection.getLong("expectedControlRevision")))
          : request.run(user, "/playback/session/list/start", "POST", new JSONObject()
              .put("intentId", intentId).put("mode", "sonos")
              .put("roomIds", new JSONArray(rooms)).put("volume", volume)
          .put("entryKey", target.opt("entryKey"))
          .put("trackId", selected == null ? null : selected.trackId)
          .put("context", target.getJSONObject("sourceContext"))
          .put("playVariant", "library.list"));
    }, this::apply);
  }

void toggle() {
    // Order matters: pause when playing, resume a paused live session, restart an audiobook with
    // no live session, otherwise start the music track fresh at the current position, or at 0
    // after ENDED.
    if (!enabled || busy || track == null) return;
    if (state == LocalPlayback.State.PLAYING) control("pause", 0);
    else if (session != null && state == LocalPlayback.State.PAUSED) control("play", 0);
    else if (audible != null) playAudible(audible);
    else play(track, folder, sourceContext, mode, state == LocalPlayback.State.ENDED ? 0 : position());
  }

void seek(int value) {
    if (canControl()) control("seek", value);
  }

void setVolume(int value) {
    if (!canAdjustVolume()) return;
    int requested = volumePercent(value);
    if (requested == volume) return;
    // With nothing remote to change, the value is kept and marked confirmed so the next start
    // sends it as a confirmed volume.
    if (!remoteMayBePlaying) { volume = requested; startVolumeConfirmed = true; changed(); return; }
    // Shown by volume() until execute finishes the request.
    pendingVolume = requested;
    if (audible != null) {
      String run = expectedRunId;
      execute(user -> audibleControl(user, run, "volume",
          new JSONObject().put("volume", requested)),
          response -> applyAudible(response.optJSONObject("playback")));
      return;
    }
    execute(user -> request.run(user, "/playback/session/sonos/control", "POST",
        new JSONObject().put("action", "volume").put("volume", requested)),
        response -> volume = volumePercent(response.optInt("volume", requested)));
  }

/**
 * Clamps to 0..100 and then caps at 25: 80 gives 25, 10 gives 10, -5 gives 0.
 */
static int transitionVolume(int localVolumePercent) {
    return Math.min(TRANSITION_MAX_VOLUME, volumePercent(localVolumePercent));
  }

  private static int volumePercent(int value) {
    return Math.max(0, Math.min(100, value));
  }

private void control(String action, int value) {
    if (audible != null) {
      String run = expectedRunId;
      // Audiobook runs expect "resume" instead of "play"; only seek sends positionMs.
      execute(user -> audibleControl(user, run, "play".equals(action) ? "resume" : action,
          "seek".equals(action) ? new JSONObject().put("positionMs", value) : null),
          response -> applyAudible(response.optJSONObject("playback")));
      return;
    }
    // Music control always sends positionMs, which is 0 for pause and play.
    execute(user -> request.run(user, "/playback/session/sonos/control", "POST",
        new JSONObject().put("action", action).put("positionMs", value)), this::apply);
  }

void setMode(LocalPlayback.Mode value) {
    if (busy || value == mode) return;
    if (audible != null) {
      // Audiobook runs have no SEQUENCE variant, so that request is ignored; with no run yet the
      // mode is only stored locally.
      if (value == LocalPlayback.Mode.SEQUENCE) return;
      if (expectedRunId == null) { mode = value; changed(); return; }
      String run = expectedRunId;
      execute(user -> audibleControl(user, run, "variant",
          new JSONObject().put("variant", LocalPlayback.audibleVariant(value))),
          response -> applyAudible(response.optJSONObject("playback")));
      return;
    }
    // With nothing remote, the mode is only stored and goes out with the next start via variant().
    if (!remoteMayBePlaying) { mode = value; changed(); return; }
    execute(user -> request.run(user, "/playback/session/variant", "PATCH",
        new JSONObject().put("playVariant", variant(folder, value))), this::apply);
  }

  boolean hasSearch() {
    // True with a session and either a saved search on the server or a non-folder source whose
    // kind is "tracks".
    return session != null
        && (session.optBoolean("hasSavedSearch")
            || !folder && sourceContext != null && "tracks".equals(sourceContext.optString("kind")));
  }

  String continuationChoice() {
    return mode == LocalPlayback.Mode.SEQUENCE ? continuationContext() : null;
  }

  String continuationContext() {
    // A scoped continuation takes precedence; otherwise folders continue as "folder" only when
    // hasSearch holds, and non-folder "tracks" sources as "search".
    String scoped = LocalPlayback.scopedContinuation(folder, sourceContext);
    if (scoped != null) return scoped;
    if (folder) return hasSearch() ? "folder" : null;
    return sourceContext != null && "tracks".equals(sourceContext.optString("kind"))
        ? "search" : null;
  }

  /**
   * Silently does nothing without account, session or track; a failed request delivers an empty
   * object, and any reply is dropped if the account or run id changed meanwhile.
   */
  void continuationOptions(Consumer<JSONObject> received) {
    JSONObject user = account;
    String run = expectedRunId;
    if (user == null || session == null || track == null) return;
    String id = track.trackId;
    MainActivity.IO.execute(() -> {
      JSONObject options;
      try {
        options = request.run(user, "/playback/continuation/" + Uri.encode(id), "GET", null);
      } catch (Exception ignored) {
        options = new JSONObject();
      }
      JSONObject result = options;
      main.post(() -> {
        if (user == account && Objects.equals(run, expectedRunId)) received.accept(result);
      });
    });
  }

  void setContinuation(String choice) {
    JSONObject active = session;
    // Skips a choice equal to the current one; the expected run id and revision let the server
    // reject a change against an outdated session.
    if (active == null || busy || choice.equals(continuationChoice())) return;
    execute(user -> request.run(user, "/playback/session/variant", "PATCH", new JSONObject()
        .put("continuationChoice", choice)
        .put("expectedPlaybackRunId", active.getString("playbackRunId"))
        .put("expectedControlRevision", active.getLong("controlRevision"))), this::apply);
  }

void navigate(boolean forward) {
    if (session == null || busy) return;
    String direction = forward ? "next" : "previous";
    // Captured before the request, so the server receives the position at the moment of the tap.
    int positionMs = position();
    JSONObject active = session;
    if (!folder) {
      execute(user -> request.run(user, "/playback/session/list/navigate", "POST",
          new JSONObject()
              .put("direction", direction)
              .put("positionMs", positionMs)
              .put("intentId", UUID.randomUUID().toString())
              .put("expectedPlaybackRunId", active.getString("playbackRunId"))
              .put("expectedControlRevision", active.getLong("controlRevision"))), this::apply);
      return;
    }
    execute(user -> request.run(user, "/playback/session/folder-flow/navigate", "POST", new JSONObject()
        .put("direction", direction).put("positionMs", positionMs)), response -> {
      if ("restart-current".equals(response.optString("action"))) {
        play(track, true, sourceContext, mode, 0);
      } else if ("play".equals(response.optString("action"))) {
        LibraryScreen.LibraryItem next = parseTrack(response.optJSONObject("track"));
        if (next != null) play(next, true, response.optJSONObject("sourceContext"), mode, 0);
      }
    });
  }

void leave(Runnable complete) {
    if (!enabled || busy) return;
    // With nothing remote, output is disabled without any request.
    if (!remoteMayBePlaying) { finishLeave(complete); return; }
    if (audible != null) {
      String run = expectedRunId;
      execute(user -> {
      // Reads the active run first; if another output or run is now active it throws, so leave
      // aborts and the output stays enabled, and if none is active there is nothing to stop.
      JSONObject observed = request.run(user, "/audible/playback", "GET", null);
      JSONObject active = observed.optJSONObject("playback");
      if (active != null) {
        if (!"sonos".equals(active.optString("output"))
            || !Objects.equals(run, active.optString("runId"))) {
          throw new IllegalStateException("Die aktive Audible-Wiedergabe wurde geändert.");
        }
        stopAudible(user, run);
      }
      return observed;
      }, observed -> {
        // Applying the pre-stop snapshot keeps its last position and duration; otherwise the state
        // falls back to PAUSED.
        JSONObject previous = observed.optJSONObject("playback");
        if (previous != null && Objects.equals(run, previous.optString("runId"))) {
          applyAudible(previous);
        } else state = LocalPlayback.State.PAUSED;
        finishLeave(complete);
      });
      return;
    }
    execute(user -> {
      JSONObject observed = request.run(user, "/playback/session", "GET", null);
      JSONObject active = observed.optJSONObject("session");
      // Only an active speaker session that is not already stopped or ended is stopped; the reply
      // must then report "stopped" or leave aborts.
      if (active == null
          || !"sonos".equals(active.optString("outputKind"))
          || "stopped".equals(active.optString("state"))
          || "ended".equals(active.optString("state"))) return observed;
      JSONObject stopped = request.run(user, "/playback/session/sonos/control", "POST",
          new JSONObject().put("action", "stop"));
      JSONObject stoppedSession = stopped.optJSONObject("session");
      if (stoppedSession == null || !"stopped".equals(stoppedSession.optString("state"))) {
        throw new IllegalStateException("Sonos stop was not confirmed");
      }
      return observed;
    }, observed -> {
      // Applies the session read before the stop, which keeps its last position.
      apply(observed);
      finishLeave(complete);
    });
  }

private void finishLeave(Runnable complete) {
    startVolumeConfirmed = false;
    error = remoteMayBePlaying = enabled = false;
    session = null;
    trackVersion = expectedRunId = null;
    observedAt = SystemClock.elapsedRealtime();
    // complete runs after enabled and session are cleared but before audible, track and
    // sourceContext are, so it can still read them.
    complete.run();
    audible = null;
    track = null;
    sourceContext = null;
    state = LocalPlayback.State.SELECTED;
    schedule();
    changed();
  }

private void poll() {
    if (!visible || busy || polling || account == null || !shouldReadStatus()) return;
    // The polling flag keeps polls from overlapping; the values captured below let the reply be
    // checked against state that changed during the request.
    polling = true;
    boolean alreadyEnabled = enabled;
    int visibilityAtRequest = visibilityRevision;
    JSONObject user = account;
    JSONObject startingSession = session;
String version = trackVersion;
String run = expectedRunId;
    MainActivity.IO.execute(() -> {
      JSONObject response = null;
      try {
        // For accounts with audibleInternalTest, a remote audiobook on the speaker output is taken
        // when already enabled or when it is playing; otherwise the music session is read.
        if (user.optBoolean("audibleInternalTest")) {
          JSONObject observed = request.run(user, "/audible/playback", "GET", null)
              .optJSONObject("playback");
          if (observed != null && "sonos".equals(observed.optString("output"))
              && (alreadyEnabled || "playing".equals(observed.optString("state")))) {
            response = new JSONObject().put("audible", observed);
          }
        }
        if (response == null) {
          // Sends the last known trackVersion when there is one.
          response = request.run(user, "/playback/session" + (version == null ? "" : "?trackVersion=" + Uri.encode(version)), "GET", null);
        }
      } catch (Exception ignored) {}
      JSONObject observed = response;
      main.post(() -> {
        if (account != user) return;
        polling = false;
        // A visibility flip during the request discards the reply and re-evaluates with the
        // current visibility.
        if (visibilityAtRequest != visibilityRevision) { refreshOnOpen(); return; }
        // Drop the result if local state changed while the request was running.
        if (busy || enabled != alreadyEnabled || session != startingSession
            || !Objects.equals(expectedRunId, run)) return;
        JSONObject remoteBook = observed == null ? null : observed.optJSONObject("audible");
        // A remote audiobook is adopted while enabled, or when visible and no local audio plays.
        if (remoteBook != null && (alreadyEnabled
            || visible && !localAudioActive.getAsBoolean())) {
          applyAudible(remoteBook);
          schedule();
          changed();
          return;
        }
        if (!enabled) {
          // While disabled, a playing speaker session is restored; failing that, openStatus
          // records whether the output is clear or unknown.
          if (!visible || localAudioActive.getAsBoolean()) return;
          if (!restorePlayingSession(observed)) {
            JSONObject remote = observed == null ? null : observed.optJSONObject("session");
            boolean activeSonos = remote != null && "sonos".equals(remote.optString("outputKind"))
                && "playing".equals(remote.optString("state"));
            openStatus = observed != null && observed.has("session") && !activeSonos
                ? OpenStatus.CLEAR : OpenStatus.UNAVAILABLE;
          }
        }
        else if (observed != null) apply(observed);
        schedule();
        changed();
      });
    });
}

  private boolean restorePlayingSession(JSONObject response) {
    // Only a playing speaker session with a parsable track turns on the output; enabled is set
    // before apply so later reads treat the output as active.
    if (response == null) return false;
    JSONObject remote = response.optJSONObject("session");
    if (remote == null || !"sonos".equals(remote.optString("outputKind"))
        || !"playing".equals(remote.optString("state"))) return false;
    LibraryScreen.LibraryItem current = parseTrack(response.optJSONObject("track"));
    if (current == null) return false;
    remoteMayBePlaying = enabled = true;
    track = current;
    apply(response);
    return true;
  }

  private void schedule() {
    // Always cancels both timers, then re-posts only while enabled, visible, possibly playing
    // remotely and not busy; the clock runs only in PLAYING.
    main.removeCallbacks(poll);
    main.removeCallbacks(clock);
    if (!enabled || !visible || !remoteMayBePlaying || busy) return;
    main.postDelayed(poll, 5000);
    if (state == LocalPlayback.State.PLAYING) main.postDelayed(clock, 1000);
  }

private void tick() {
    // Notifies listeners once a second so position() is redrawn, and stops re-posting itself once
    // playback is no longer PLAYING.
    if (!enabled || !visible || state != LocalPlayback.State.PLAYING) return;
    changed();
    main.postDelayed(clock, 1000);
  }

private void execute(Operation operation, Result result) {
  JSONObject user = account;
  // Only one request runs at a time: a call while busy or without an account is dropped without
  // any callback.
  if (user == null || busy) return;
  error = false;
  busy = true;
  // schedule cancels both timers here, because it returns early while busy.
  schedule();
  changed();
  MainActivity.IO.execute(() -> {
  JSONObject response = null;
  // Exceptions are swallowed and leave response null, which becomes error = true below; the
  // operation is skipped if the account changed before it ran.
  try { if (account == user) response = operation.run(user); }
  catch (Exception ignored) {}
  JSONObject value = response;
  main.post(() -> {
    // For a changed account, busy is not cleared here; setAccount has already reset it.
    if (account != user) return;
    busy = false;
    pendingVolume = -1;
    error = value == null;
    if (value != null) result.finish(value);
    schedule();
    // A successful music start leaves a run id without a session, so the session is fetched at
    // once instead of after 5 seconds.
    if (visible && enabled && !busy && session == null && expectedRunId != null
        && state == LocalPlayback.State.PLAYING) { main.removeCallbacks(poll); main.post(poll); }
    changed();
  });
  });
}

  private void apply(JSONObject response) {
    JSONObject remote = response.optJSONObject("session");
    // Only a speaker session is copied in; anything else marks remote playback as over.
    if (remote != null && "sonos".equals(remote.optString("outputKind"))) {
      audible = null;
      LibraryScreen.LibraryItem current = parseTrack(response.optJSONObject("track"));
      if (current != null) track = current;
      session = remote;
      JSONObject output = remote.optJSONObject("outputContext");
      JSONArray roomIds = output == null ? null : output.optJSONArray("roomIds");
      // Rooms are replaced only when the reply lists roomIds, and empty ids are skipped.
      if (roomIds != null) {
        List<String> activeRooms = new ArrayList<>();
        for (int i = 0; i < roomIds.length(); i++) {
          String id = roomIds.optString(i);
          if (!id.isEmpty()) activeRooms.add(id);
        }
        rooms = activeRooms;
      }
      int committed = volume;
      // Prefers the top-level volume, then outputContext volume, then the current one; e.g. no
      // top-level volume and output volume 40 gives 40.
      int commandedVolume = response.optInt("volume", output == null ? committed
          : output.optInt("volume", committed));
      volume = volumePercent(commandedVolume);
      expectedRunId = remote.optString("playbackRunId", null);
      trackVersion = response.optString("trackVersion", null);
      folder = "folder".equals(remote.optString("sourceKind"));
      sourceContext = remote.optJSONObject("sourceContext");
      String playVariant = remote.optString("playVariant");
      // The variant suffix picks the mode: "folder.repeat_current_track" gives REPEAT_TRACK, and
      // anything unmatched such as "library.list" gives SEQUENCE.
      mode = playVariant.endsWith(".single_track") ? LocalPlayback.Mode.SINGLE
          : playVariant.endsWith(".repeat_current_track") ? LocalPlayback.Mode.REPEAT_TRACK
          : LocalPlayback.Mode.SEQUENCE;
      switch (remote.optString("state")) {
        case "playing" -> state = LocalPlayback.State.PLAYING;
        case "ended", "stopped" -> state = LocalPlayback.State.ENDED;
        case "error" -> state = LocalPlayback.State.ERROR;
        // Unknown states, including a missing one, read as PAUSED.
        default -> state = LocalPlayback.State.PAUSED;
      }
      position = bounded(remote.optLong("positionMs"));
      duration = bounded(remote.optLong("durationMs", track == null ? 0 : track.durationMs));
      observedAt = SystemClock.elapsedRealtime();
      return;
    }
    // No speaker session: local state drops to paused and the volume is capped again, e.g. 60
    // becomes 25, as if the output were freshly taken over.
    session = null;
    trackVersion = expectedRunId = null;
    remoteMayBePlaying = startVolumeConfirmed = false;
    volume = transitionVolume(volume);
    state = LocalPlayback.State.PAUSED;
  }

  private void applyAudible(JSONObject remote) {
    // Replies that are missing, meant for another output, or carry an unreadable book are ignored
    // without changing state.
    if (remote == null || !"sonos".equals(remote.optString("output"))) return;
    AudibleBook book;
    try {
      book = AudibleBook.read(appContext, remote.getJSONObject("book"));
    } catch (Exception ignored) {
      return;
    }
    audible = book;
    track = book.item;
    enabled = true;
    folder = false;
    sourceContext = null;
    // The audiobook playback object stands in as session so canControl and canPrevious work for
    // audiobooks.
    session = remote;
    expectedRunId = remote.optString("runId", null);
    trackVersion = null;
    mode = "repeat".equals(remote.optString("variant"))
        ? LocalPlayback.Mode.REPEAT_TRACK : LocalPlayback.Mode.SINGLE;
    switch (remote.optString("state")) {
      case "playing" -> state = LocalPlayback.State.PLAYING;
      case "ended" -> state = LocalPlayback.State.ENDED;
      default -> state = LocalPlayback.State.PAUSED;
    }
    // An ended run no longer counts as remote playback, so schedule stops polling for it.
    remoteMayBePlaying = state != LocalPlayback.State.ENDED;
    JSONArray activeRooms = remote.optJSONArray("roomIds");
    if (activeRooms != null) {
      List<String> selected = new ArrayList<>();
      // Unlike apply, empty room ids are kept here.
      for (int i = 0; i < activeRooms.length(); i++) selected.add(activeRooms.optString(i));
      rooms = selected;
    }
    int committed = volume;
    volume = volumePercent(remote.optInt("volume", committed));
    position = bounded(remote.optLong("positionMs"));
    duration = bounded(remote.optLong("durationMs", track.durationMs));
    observedAt = SystemClock.elapsedRealtime();
  }

  private LibraryScreen.LibraryItem parseTrack(JSONObject data) {
    // Returns null for missing data, a missing id or a track that fails to parse; a matching id
    // reuses the current track object.
    if (data == null || !data.has("id")) return null;
    if (track != null && track.trackId.equals(data.optString("id"))) return track;
    try { return LibraryScreen.readTrack(appContext, data, "id"); }
    catch (Exception ignored) { return null; }
  }

  private static int bounded(long value) {
    // Clamps a long into 0..Integer.MAX_VALUE: -5 gives 0, 3000000000 gives 2147483647.
    return (int) Math.max(0, Math.min(value, Integer.MAX_VALUE));
  }

  private void changed() {
    for (LocalPlayback.Listener listener : listeners) listener.changed();
  }

static String variant(boolean folder, LocalPlayback.Mode mode) {
    // E.g. folder SEQUENCE gives "folder.continuous", library SEQUENCE gives "library.list",
    // library SINGLE gives "library.single_track".
    String prefix = folder ? "folder." : "library.";
    if (mode == LocalPlayback.Mode.SINGLE) return prefix + "single_track";
    if (mode == LocalPlayback.Mode.REPEAT_TRACK) return prefix + "repeat_current_track";
    return prefix + (folder ? "continuous" : "list");
  }

static List<Room> reachableRooms(JSONObject topology) {
    // Reachable devices, with reachability defaulting to true when the field is absent, keyed by
    // uuid to their room name.
    Map<String, String> deviceNames = new LinkedHashMap<>();
    for (JSONObject device : objects(topology.optJSONArray("devices"))) {
      if (device.optBoolean("controlReachable", true)) {
        deviceNames.put(device.optString("uuid"), device.optString("roomName"));
      }
    }
    Map<String, Room> found = new LinkedHashMap<>();
    for (JSONObject group : objects(topology.optJSONArray("groups"))) {
      List<JSONObject> members = objects(group.optJSONArray("members"));
      // A stereo pair's room is added when any of its member uuids is still in the map, so it is
      // checked before this group's members are removed.
      for (JSONObject pair : objects(group.optJSONArray("stereoPairs"))) {
        JSONArray ids = pair.optJSONArray("memberUuids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
          if (deviceNames.containsKey(ids.optString(i))) {
            addRoom(found, pair.optString("roomName"));
          }
        }
      }
      for (JSONObject member : members) {
        String uuid = member.optString("uuid");
        if (!member.optBoolean("invisible") && deviceNames.containsKey(uuid)) {
          addRoom(found, member.optString("roomName"));
        }
        // Each grouped uuid is removed even when invisible or unreachable, so the leftovers are
        // reachable devices in no group, which are added by their own room name below.
        deviceNames.remove(uuid);
      }
    }
    for (String name : deviceNames.values()) addRoom(found, name);
    List<Room> result = new ArrayList<>(found.values());
    // Room names are deduplicated by lowercase trimmed name with the first spelling kept, then
    // sorted case-insensitively.
    result.sort(Comparator.comparing(room -> room.name, String.CASE_INSENSITIVE_ORDER));
    return result;
  }

  private static void addRoom(Map<String, Room> rooms, String raw) {
    String name = raw.trim();
    // Blank names are dropped.
    if (!name.isEmpty()) rooms.putIfAbsent(name.toLowerCase(Locale.ROOT), new Room(name));
  }

  private static List<JSONObject> objects(JSONArray array) {
    // A null array gives an empty list, and entries that are not objects are skipped.
    List<JSONObject> items = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item != null) items.add(item);
    }
    return items;
  }

  interface Request {
    /**
     * A thrown exception means failure; execute and the other callers then treat the result as
     * missing.
     */
    JSONObject run(JSONObject user, String route, String method, JSONObject body) throws Exception;
  }

  private interface Operation { JSONObject run(JSONObject user) throws Exception; }
  private interface Result { void finish(JSONObject response); }
}
