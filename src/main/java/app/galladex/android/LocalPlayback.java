/*
 * Keeps the device's local playback state, a queue of library or folder tracks or a single audible
 * book, and drives an ExoPlayer and its preload manager to follow it. Selection paths end in
 * selectIndex, which either adopts a preloaded next track or calls prepare to resolve a stream
 * through a Transport on a worker thread and open it on the main handler. Counters captured by
 * each async request (generation, queueRevision, continuationRequest, artworkRevision) let late
 * results discard themselves. Player events move State through loading, playing, paused, ended and
 * error and advance by Mode, while Output owns the foreground session and audio focus.
 */
package app.galladex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager;
import androidx.media3.exoplayer.source.preload.PreloadException;
import androidx.media3.exoplayer.source.preload.PreloadManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns local playback state; the ExoPlayer instance follows it. */
final class LocalPlayback {
    /**
     * Network path of the open stream as reported by route(): NONE while nothing is open or it is
     * still loading, LAN when the Input carries a lanUri, VPS otherwise.
     */
    enum Route {NONE, LAN, VPS}

    /**
     * Media and music attributes used by the focus request in DeviceOutput; the ExoPlayer is given
     * equivalent media3 attributes with player-side focus handling switched off.
     */
    static final AudioAttributes AUDIO = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    /**
     * MAX_BUFFER_MS is the load control's maximum buffer; FORWARD_BUFFER_MS is how far ahead the
     * current track must be buffered before maybePreload starts resolving the next one.
     */
    private static final int MAX_BUFFER_MS = 15_000, FORWARD_BUFFER_MS = 10_000;
    /**
     * Runtime permission checked by hasLanPermission before any direct LAN stream is used or
     * adopted from a preload.
     */
    static final String LAN_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK";
    /**
     * PLAYBACK_BUFFER_MS is the buffer the load control needs before playback starts;
     * NEXT_BUFFER_MS is how much of the next track the preload manager loads ahead.
     */
    private static final int PLAYBACK_BUFFER_MS = 750, NEXT_BUFFER_MS = 4_000;
    /**
     * Once a preload exists, a buffered reserve of the current track below this makes maybePreload
     * discard that preload, unless the whole track is already buffered.
     */
    private static final int KEEP_PRELOAD_RESERVE_MS = 3_000;
    /**
     * Byte interval at which progressive sources ask the load control whether to keep loading.
     */
    private static final int LOAD_CHECK_INTERVAL_BYTES = 16 * 1024;

    /**
     * SELECTED means a track is chosen but nothing is loading; LOADING spans stream resolution and
     * player start until onIsPlayingChanged reports playback.
     */
    enum State { SELECTED, LOADING, PLAYING, PAUSED, ENDED, ERROR }
    /**
     * Each key is the string stored in the "playback-modes" preferences; storedMode maps a stored
     * string back to a Mode and falls back to SEQUENCE.
     */
    enum Mode {
        SINGLE("single"),
        REPEAT_TRACK("repeat"),
        SEQUENCE("sequence");

        final String key;

        Mode(String key) {
            this.key = key;
        }
    }
    /**
     * Called by notifyChanged after each state change; listeners sit in a copy-on-write list, so
     * adding or removing one during notification does not disturb the loop.
     */
    interface Listener { void changed(); }

    /**
     * Incremented by every loadArtwork and cancelArtwork; an artwork result is delivered only
     * while the revision captured by its request is still the current one.
     */
    private volatile long artworkRevision;
    /**
     * Bumped whenever the current load is superseded (selection, pause during loading, suspension,
     * failure, account change); worker callbacks compare their captured value and drop themselves
     * when it differs.
     */
    private volatile int generation;
    /**
     * Compared by identity in callbacks and token lookups, so a response obtained for a previous
     * account object is ignored even if it has the same id.
     */
    private volatile JSONObject account;

    /**
     * Requires the application object to be a GalladexApplication; any other Application fails the
     * cast.
     */
    static LocalPlayback get(Context context) {
        return ((GalladexApplication) context.getApplicationContext()).playback();
    }

    /**
     * Network operations playback depends on; the three-argument constructor accepts an
     * implementation, and null selects NetworkTransport.
     */
    interface Transport {
        /** Resolves a direct LAN stream when possible, otherwise the relay stream. */
        Input stream(JSONObject user, String trackId, String runId, boolean forPreload) throws Exception;

        /** Resolves the relay stream after a direct stream fails. */
        default Input relay(JSONObject user, String trackId, String runId) throws Exception {
            // By default the relay path re-resolves the stream the ordinary way, always as a
            // non-preload request.
            return stream(user, trackId, runId, false);
        }

        /** Renews an active direct stream. */
        default void renew(JSONObject user, String trackId, String runId, String directBase) throws Exception {}
        /**
         * Returns the payload for a Continuation; loadNextPage reads "entries", "items" or "files"
         * from it depending on which kind of cursor was used.
         */
        JSONObject page(JSONObject user, Continuation continuation) throws Exception;
        /**
         * Without an override this throws, which continuationOptions turns into an empty option
         * object and setContinuation into its failure callback.
         */
        default JSONObject continuation(JSONObject user, String trackId, JSONObject choice) throws Exception {
            throw new UnsupportedOperationException();
        }

        /** Fetches a search window centered on the given track. */
        default JSONObject searchWindow(JSONObject user, String trackId, JSONObject context) throws Exception {
            // A null window makes restoreSearch fall back to inserting the current track into the
            // saved search queue.
            return null;
        }
        /**
         * The default implementation never calls ready, so no artwork is delivered.
         */
        default void artwork(JSONObject user, String artworkPath, BooleanSupplier current, Consumer<Bitmap> ready) {}
        /**
         * Called from sample when LocalListening reports that the listen qualifies, carrying the
         * listened milliseconds and the track duration.
         */
        void qualified(JSONObject user, String run, String trackId, String source, long startedAt, long listenedMs, long durationMs);

        /** Records a start once playback has actually begun. */
        default void confirmedStart(JSONObject user, String run, JSONObject target, long startedAt) {}
        /**
         * Sends pending listening reports; reachable from outside through flushReports.
         */
        void flush();
    }
    /**
     * start and stop bracket the foreground session, tracked by hasForeground; requestFocus and
     * abandonFocus bracket audio focus, tracked by focused.
     */
    interface Output {
        void start();
        void stop();
        boolean requestFocus();
        void abandonFocus();
    }
    /**
     * A resolved stream: uri and request headers, expiry in epoch milliseconds compared with
     * System.currentTimeMillis, an optional data source factory that replaces the OkHttp one, and
     * lanUri, set only for a direct LAN stream.
     */
    static final class Input {
        final Uri uri;
        final Map<String, String> headers;
        final long expiresAt;
        final DataSource.Factory dataSource;
        final String lanUri;
        Input(Uri uri, Map<String, String> headers, long expiresAt) { this(uri, headers, expiresAt, null); }
        Input(Uri uri, Map<String, String> headers, long expiresAt, DataSource.Factory dataSource) {
            this(uri, headers, expiresAt, dataSource, null);
        }
        Input(Uri uri, Map<String, String> headers, long expiresAt, DataSource.Factory dataSource, String lanUri) {
            this.uri = uri; this.headers = headers; this.expiresAt = expiresAt; this.dataSource = dataSource;
            this.lanUri = lanUri;
        }
    }

    /** Cursor for the next page of a library, folder or sequence queue. */
    static final class Continuation {
        /**
         * Only one cursor kind is filled per instance: sequenceTarget for sequence windows, root,
         * path and after for folder listings, or query and page for library pages; load and next
         * branch in that order.
         */
        final String root; final String path; final String after;
        final LibrarySearch.Criteria query; final int page;
        final JSONObject sequenceTarget;
        private Continuation(String root, String path, String after,
                             LibrarySearch.Criteria query, int page) {
            this(root, path, after, query, page, null);
        }
        private Continuation(String root, String path, String after,
                             LibrarySearch.Criteria query, int page, JSONObject sequenceTarget) {
            this.root = root; this.path = path; this.after = after;
            this.query = query; this.page = page; this.sequenceTarget = sequenceTarget;
        }
        /**
         * Returns null once the loaded page is the last: page 3 of 3 ends the library, while page
         * 2 of 3 yields a cursor for page 3.
         */
        static Continuation library(LibrarySearch.Criteria query, int loadedPage, int totalPages) {
            return loadedPage < totalPages
                    ? new Continuation(null, null, null, query, loadedPage + 1) : null;
        }
        /**
         * A null nextFile means the folder listing has no further files.
         */
        static Continuation folder(String root, String path, String nextFile) {
            return nextFile == null ? null : new Continuation(root, path, nextFile, null, 0);
        }
        static Continuation sequence(JSONObject target) {
            return target == null ? null : new Continuation(null, null, null, null, 0, target);
        }
        /**
         * The last entry of a window becomes the anchor for the following window; an empty window,
         * or mayContinue explicitly false (absent counts as true), ends the sequence.
         */
        static Continuation sequencePage(JSONObject payload) throws JSONException {
            JSONArray entries = payload.getJSONArray("entries");
            if (entries.length() == 0 || !payload.optBoolean("mayContinue", true)) return null;
            JSONObject target = entries.getJSONObject(entries.length() - 1);
            JSONArray order = payload.optJSONArray("sequenceOrder");
            if (order != null) {
                // The entry is copied through a string round trip before sequenceOrder is added,
                // so the payload's own entry object is left unchanged.
                target = new JSONObject(target.toString()).put("sequenceOrder", order);
            }
            return sequence(target);
        }
        JSONObject load(JSONObject tokens, JSONObject user) throws Exception {
            // Posts a copy of the target with "after" set, asking for the window that follows it.
            if (sequenceTarget != null) return GalladexApi.playback(tokens, user,
                    "/playback/session/window/sequence", "POST",
                    new JSONObject(sequenceTarget.toString()).put("after", true));
            // A null root marks a library cursor; otherwise the folder listing resumes after the
            // stored file.
            return root == null ? GalladexApi.library(
                    tokens, user, LibraryScreen.Section.TRACKS, query, page)
                    : GalladexApi.folder(tokens, user, root, path, "tracks", after);
        }
        /**
         * Validates the response against this cursor before building the next one; mismatches
         * throw IllegalStateException, which loadNextPage handles as a failed page.
         */
        Continuation next(JSONObject payload) throws Exception {
            if (sequenceTarget != null) return sequencePage(payload);
            if (root == null) {
                // The response must echo the requested page number, otherwise its rows could be
                // appended out of order.
                if (payload.getInt("page") != page) throw new IllegalStateException("Unexpected Library page");
                return library(query, page, payload.getInt("totalPages"));
            }
            // Folder responses must include nextFile explicitly; a JSON null value ends the
            // listing, a missing key is an error.
            if (!payload.has("nextFile")) throw new IllegalStateException("Missing Folder cursor");
            String next = payload.isNull("nextFile") ? null : payload.getString("nextFile");
            // An empty cursor, or one equal to the cursor just used, would request the same files
            // again, so it is rejected.
            if (next != null && (next.isEmpty() || next.equals(after))) {
                throw new IllegalStateException("Invalid Folder cursor");
            }
            return folder(root, path, next);
        }
    }

    /**
     * Next track being prepared in the background: queue index and track id fixed at creation,
     * Input and MediaItem filled in on the main thread, and a run id of its own that becomes runId
     * if selectIndex adopts it.
     */
    private static final class Preload {
        final int index;
        final String trackId;
        Input input;
        MediaItem item;
        final String runId = UUID.randomUUID().toString();
        Preload(int index, String trackId) { this.index = index; this.trackId = trackId; }
    }

    /**
     * Every worker result is posted through this handler, so playback fields are only changed on
     * the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Loaded tracks; index points into it and is -1 when nothing is selected, and fetched pages
     * are appended at the end.
     */
    private final List<LibraryScreen.LibraryItem> queue = new ArrayList<>();
    /** Recently started tracks, at most six. */
    private final List<ConfirmedTrack> recent = new ArrayList<>();
    /**
     * Kept as fields so the same Runnable instances can be cancelled with removeCallbacks.
     */
    private final Runnable tick = this::tick;
    private final Runnable renewLan = this::renewLan;
    /**
     * Runs stream resolution, preload resolution and LAN renewals off the main thread, three at a
     * time.
     */
    private final ExecutorService streamRequests = Executors.newFixedThreadPool(3);
    /**
     * Redirects are never followed; this client backs the default stream data source and the LAN
     * probe in NetworkTransport.stream.
     */
    private final OkHttpClient streamClient = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).build();
    private final Context appContext;
    private final LocalPlaybackResume playbackResume;
    private final Transport transport;
    private final Output output;
    /**
     * Mode of an audible book; only SINGLE or REPEAT_TRACK are ever assigned, never SEQUENCE.
     */
    private Mode audibleMode = Mode.SINGLE;
    private AudibleBook audible;
    /**
     * Server run id of the open audible session; null until prepareAudible obtains one and again
     * after the run ends, is stopped or is rejected.
     */
    private String audibleRun;
    /**
     * audibleSequence increases with each report so a late failure acts only if no newer report
     * was sent; lastAudibleReportAt throttles reports that are not immediate.
     */
    private long audibleSequence, lastAudibleReportAt;
    /**
     * Identifies this app instance in audible run creation and progress reports.
     */
    private final String audibleClientId = UUID.randomUUID().toString();

    private ExoPlayer media;
    /**
     * MediaItem of a preload adopted as the playing source; openMedia removes it from the preload
     * manager when another source replaces it.
     */
    private MediaItem activePreload;
    /** Input of the open stream; cleared when the media is released. */
    private Input activeInput;
    /**
     * Created together with media in ensurePlayer and released together in releaseMedia, so both
     * are null or both are set.
     */
    private DefaultPreloadManager preloads;
    /**
     * The listener attached for the currently open source; each callback first checks it is still
     * this instance and ignores itself otherwise.
     */
    private Player.Listener mediaListener;
    private Preload candidate;
    /**
     * loadingPage guards a single page request in flight; retrying allows one token retry per run;
     * relayAfterLan forces the relay after a direct stream failed; retryNext means an advance is
     * waiting for the next page to pick a track.
     */
    private boolean loadingPage, retrying, relayAfterLan, retryNext;
    /** Revisions that invalidate stale page and continuation responses. */
    private int queueRevision, continuationRequest;
    /**
     * focused says audio focus is held; resumeOnFocus says a transient loss paused playback and a
     * regain should restart it; hasForeground says Output.start succeeded and stop is still owed.
     */
    private boolean focused, resumeOnFocus, hasForeground;

    private State state = State.SELECTED;
    /**
     * Per-account modes read from preferences; a non-null continuationMode overrides both while a
     * continuation choice is in effect.
     */
    private Mode libraryMode = Mode.SEQUENCE, folderMode = Mode.SEQUENCE;
    private Mode continuationMode;
    /**
     * folder marks a queue built from a folder; triedPreloadPage allows one background page fetch
     * per selected track and is reset by every selection.
     */
    private boolean folder, triedPreloadPage;
    /**
     * position and duration are milliseconds clamped to int; completionPercent is 1 to 100, or 0
     * when the account does not configure a valid value.
     */
    private int index = -1, position, duration, completionPercent;
    /**
     * Continuation choice in effect, such as "search", "album", "folder", "folder_once" or
     * "playlist"; null falls back to the stored per-source mode.
     */
    private String continuationChoice;
    /**
     * Server-side description of where the current track comes from; sent with continuation,
     * window and target requests and replaced by the selected track's own context when it has one.
     */
    private JSONObject sourceContext;
    private Continuation continuation;
    /**
     * The search queue set aside when another continuation replaced it, so choosing "search" again
     * can restore it.
     */
    private SearchQueue savedSearch;
    /**
     * A track inserted into a restored search queue because the search did not contain it; it is
     * removed again once another track is selected.
     */
    private LibraryScreen.LibraryItem outsideSearch;
    /**
     * Generation of a LAN renewal in flight, or -1, so at most one renewal runs per generation.
     */
    private int renewingGeneration = -1;
    /**
     * Incremented on each seek and on each seek adjustment reported by the player.
     */
    private long seekRevision;
    /**
     * Accumulates listened time for the current run; resetRun replaces it and releaseMedia
     * suspends it.
     */
    private LocalListening listening;
    /**
     * runId identifies the current play of the selected track in stream, renewal and listening
     * requests; runSource is "audible", "folder" or "library".
     */
    private String runId, runSource;
    private JSONObject runTarget;
    /**
     * startedAt is the epoch time the player first reported playing in this run, 0 before that;
     * tokenExpiry is the open Input's expiry, which onPlayerError uses to decide on a retry.
     */
    private long startedAt, tokenExpiry;

    /**
     * Uses the device output and network transport.
     */
    LocalPlayback(Context context) { this(context, null, null); }
    LocalPlayback(Context context, Transport transport, Output output) {
        appContext = context;
        playbackResume = new LocalPlaybackResume(context);
        this.transport = transport == null ? new NetworkTransport() : transport;
        this.output = output == null ? new DeviceOutput() : output;
    }

    /**
     * The completion percent is refreshed on every call, so 0 or 150 both become 0 and 80 stays
     * 80; the rest of the state is reset only when the account id, authorizationRevision or
     * audibleInternalTest flag changes.
     */
    void setAccount(JSONObject newAccount) {
        int configuredCompletion = newAccount == null ? 0
                : newAccount.optInt("listeningCompletionPercent");
        completionPercent = configuredCompletion >= 1
                && configuredCompletion <= 100 ? configuredCompletion : 0;
        JSONObject previous = account;
        // The same object needs no reset.
        if (previous == newAccount) return;
        if (previous != null && newAccount != null
                && previous.optString("id").equals(newAccount.optString("id"))
                && previous.optString("authorizationRevision")
                        .equals(newAccount.optString("authorizationRevision"))
                && previous.optBoolean("audibleInternalTest")
                        == newAccount.optBoolean("audibleInternalTest")) {
            return;
        }
        account = newAccount;
        audible = null;
        audibleRun = null;
        // Only a stored "repeat" selects REPEAT_TRACK for audible books; anything else, including
        // no value, gives SINGLE.
        audibleMode = newAccount != null && "repeat".equals(appContext
                .getSharedPreferences("playback-modes", Context.MODE_PRIVATE)
                .getString(audibleModeKey(), ""))
                ? Mode.REPEAT_TRACK : Mode.SINGLE;
        // account must already be replaced here, because storedMode and modeKey read it; the
        // generation bump invalidates callbacks still running for the previous account.
        libraryMode = storedMode(false); folderMode = storedMode(true); generation++;
        // Clears everything tied to the old account, including the player, foreground service and
        // queue.
        releaseMedia(); endForeground(); queue.clear(); recent.clear(); continuation = null; sourceContext = null; clearContinuationChoice(); index = -1;
        state = State.SELECTED; notifyChanged();
    }
    /** Flushes pending listening reports. */
    void flushReports() { transport.flush(); }
    void addListener(Listener listener) { listeners.add(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }
    LibraryScreen.LibraryItem track() {
        return index < 0 ? null : queue.get(index);
    }
    AudibleBook audible() { return audible; }
    State state() { return state; }
    String accountId() { return account == null ? "" : account.optString("id"); }

    boolean autoResumeOnOpen() { return playbackResume.autoStart(accountId()); }
    void setAutoResumeOnOpen(boolean enabled) {
        playbackResume.setAutoStart(accountId(), enabled);
    }
    LocalPlaybackResume.Bookmark savedPlayback() {
        return playbackResume.read(accountId());
    }
    /**
     * Saves a bookmark for the current track, sampling the player first so the position is fresh
     * and negative values are stored as 0; nothing is saved when sonosActive is set, no account id
     * is known or the track has no id.
     */
    void rememberPlayback(boolean sonosActive) {
        LibraryScreen.LibraryItem current = track();
        String account = accountId();
        if (sonosActive || account.isEmpty() || current == null || current.trackId == null) return;
        sampleNow();
        // An audible book also gets an immediate report of its current state, so the server
        // position matches the bookmark.
        if (audible != null) reportAudible(state == State.PLAYING ? "playing" : "paused", true);
        playbackResume.save(account, new LocalPlaybackResume.Bookmark(current.trackId,
                Math.max(0, position), Math.max(0, duration), folder,
                state == State.ENDED, sourceContext, current.playlistEntryKey, audible != null));
    }

    /**
     * Starts the book at its own saved position, autoplaying in the current audible mode.
     */
    void playAudible(AudibleBook book) {
        returnAudible(book, audibleMode, book.positionMs, true);
    }

    /**
     * Restores only when nothing is selected, the bookmark refers to this book and the book's
     * workerStatus is "ready"; it counts as completed only if both the bookmark and the book's
     * listeningStatus say finished.
     */
    void restoreAudible(AudibleBook book, LocalPlaybackResume.Bookmark bookmark, boolean resume) {
        if (track() != null || !book.key.equals(bookmark.trackId)
                || !"ready".equals(book.workerStatus)) return;
        boolean completed = bookmark.completed && "finished".equals(book.listeningStatus);
        returnAudible(book, audibleMode, book.positionMs, resume && !completed);
        if (completed) { state = State.ENDED; notifyChanged(); }
    }

    /** Selects an Audible book as a one-item queue. */
    void returnAudible(AudibleBook book, Mode mode, int resumePosition, boolean resume) {
        if (account == null) return;
        // Reports and stops any previous audible run before the new book replaces it.
        finishAudibleSelection();
        // Any requested mode other than REPEAT_TRACK becomes SINGLE.
        audible = book; audibleMode = mode == Mode.REPEAT_TRACK ? Mode.REPEAT_TRACK : Mode.SINGLE;
        selectAt(book.item, List.of(book.item), null, false, resumePosition, resume);
    }

    /** Clears the Audible queue after that book was reset. */
    void audibleReset(String key) {
        if (audible == null || !audible.key.equals(key)) return;
        // The generation bump drops pending loads and reports for the reset book before its state
        // is cleared.
        generation++; releaseMedia(); endForeground();
        audible = null; audibleRun = null; queue.clear(); index = -1; state = State.SELECTED;
        LocalPlaybackResume.Bookmark bookmark = savedPlayback();
        // The saved bookmark is cleared only if it points at this same audible book.
        if (bookmark != null && bookmark.audible && bookmark.trackId.equals(key)) {
            playbackResume.clear(accountId());
        }
        notifyChanged();
    }

    void restorePlayback(LibraryScreen.LibraryItem item, LocalPlaybackResume.Bookmark bookmark,
                         boolean resume) {
        // Restores only into an empty selection and only when the item matches the bookmark's
        // track.
        if (track() != null || !item.trackId.equals(bookmark.trackId)) return;
        item.playlistEntryKey = bookmark.entryKey;
        // A saved position at or past the known duration also counts as completed, e.g. 200000 of
        // 200000 ms.
        boolean completed = bookmark.completed
                || item.durationMs > 0 && bookmark.positionMs >= item.durationMs;
        // Selects without autoplay, continuing from the bookmark's sequence target if it has one.
        selectAt(item, List.of(item), Continuation.sequence(bookmark.sequenceTarget()),
                bookmark.folder, bookmark.positionMs, false, bookmark.sourceContext);
        // selectAt returns early without an account, so the item may not have been selected.
        if (track() != item) return;
        if (completed) { state = State.ENDED; notifyChanged(); }
        else if (resume) resumeLoadedPlayback();
    }

    /**
     * Starts playback only for a present, playable track that is not hidden, is paused or merely
     * selected, and is not sitting at its end.
     */
    void resumeLoadedPlayback() {
        LibraryScreen.LibraryItem current = track();
        if (current == null || current.missing
                || current.rating != null && current.rating.hidden
                || (state != State.PAUSED && state != State.SELECTED)
                || duration > 0 && position >= duration) return;
        toggle();
    }

    /** Reports the open stream's route once it is no longer loading or the player is ready. */
    Route route() {
        return activeInput == null || state == State.LOADING
                        && (media == null || media.getPlaybackState() != Player.STATE_READY)
                ? Route.NONE : activeInput.lanUri != null ? Route.LAN : Route.VPS;
    }
    /**
     * Installed through setLanPermissionRequester; it receives a consumer to complete with the
     * answer, and a null requester makes requestLanPermission answer false.
     */
    private Consumer<Consumer<Boolean>> lanPermissionRequester;
    void setLanPermissionRequester(Consumer<Consumer<Boolean>> requester) {
        lanPermissionRequester = requester;
    }
    boolean hasLanPermission() {
        // Below SDK level 37 no runtime check is made and the permission counts as granted.
        return Build.VERSION.SDK_INT < 37 || appContext.checkSelfPermission(LAN_PERMISSION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    int position() { return position; }
    int duration() { return duration; }
    long seekRevision() { return seekRevision; }
    /**
     * Reports buffering both while a stream is being resolved and while the player stalls during
     * playback.
     */
    boolean isBuffering() {
        return state == State.LOADING || state == State.PLAYING && media != null
                && media.getPlaybackState() == Player.STATE_BUFFERING;
    }
    /**
     * Hidden tracks are skipped, so this is false when every earlier track is hidden.
     */
    boolean hasPrevious() { return audibleIndex(index - 1, -1) >= 0; }
    /**
     * Also true when more tracks can be fetched, either from the stored continuation or from a
     * sequence window after the last queued track.
     */
    boolean hasNext() {
        return index >= 0 && (audibleIndex(index + 1, 1) >= 0
                || continuation != null || windowContinuation() != null);
    }
    /**
     * Seeking needs a known duration, an open seekable item and a playing or paused state.
     */
    boolean canSeek() {
        return duration > 0 && media != null && media.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                && media.isCurrentMediaItemSeekable()
                && (state == State.PLAYING || state == State.PAUSED);
    }
    /**
     * Each call supersedes earlier ones: the captured revision and account must still match before
     * the fetch and again on the main thread when the bitmap arrives; an empty path still bumps
     * the revision, cancelling earlier requests.
     */
    void loadArtwork(String path, Consumer<Bitmap> ready) {
        long revision = ++artworkRevision;
        JSONObject user = account;
        if (path.isEmpty() || user == null) return;
        BooleanSupplier current = () -> artworkRevision == revision && account == user;
        transport.artwork(user, path, current, bitmap -> main.post(() -> {
            if (current.getAsBoolean()) ready.accept(bitmap);
        }));
    }
    /** Invalidates pending artwork requests. */
    void cancelArtwork() { artworkRevision++; }
    boolean isFolder() { return folder; }
    int completionPercent() { return completionPercent; }
    JSONObject sourceContext() { return sourceContext; }

    /** Run id of the current track once playback has actually started. */
    String confirmedRunId() { return startedAt == 0 ? null : runId; }
    /**
     * Returns a copy so callers cannot change the history.
     */
    List<ConfirmedTrack> recent() { return new ArrayList<>(recent); }

    /** Selects an upcoming track that is already in the local queue. */
    boolean jumpUpcoming(LibraryScreen.LibraryItem item) {
        int target = queue.indexOf(item);
        // Only tracks in the visible window of five after the current index can be jumped to.
        if (target <= index || !upcoming().contains(item)) return false;
        sampleNow(); selectIndex(target, true); return true;
    }
    /** Up to five audible tracks after the current one, in sequence mode only. */
    List<LibraryScreen.LibraryItem> upcoming() {
        // Audible books never run in SEQUENCE, so they always get an empty list.
        if (index < 0 || mode() != Mode.SEQUENCE) return Collections.emptyList();
        List<LibraryScreen.LibraryItem> upcoming = new ArrayList<>(5);
        for (int next = audibleIndex(index + 1, 1); next >= 0 && upcoming.size() < 5;
                next = audibleIndex(next + 1, 1)) upcoming.add(queue.get(next));
        return upcoming;
    }

    /**
     * Walks from start by step (+1 forward, -1 backward) and returns the first track that is not
     * hidden, or -1 past either end; for [a, hidden b, c] at index 0, audibleIndex(1, 1) returns
     * 2.
     */
    private int audibleIndex(int start, int step) {
        for (int i = start; i >= 0 && i < queue.size(); i += step) {
            LibraryScreen.TrackRating rating = queue.get(i).rating;
            if (rating == null || !rating.hidden) return i;
        }
        return -1;
    }

    /** Applies a new rating to queued and recent copies of the track. */
    void ratingChanged(String trackId, LibraryScreen.TrackRating rating) {
        boolean changed = false;
        for (LibraryScreen.LibraryItem item : queue) if (trackId.equals(item.trackId)) {
            // Only a flip of the hidden flag counts as a change in what can be played.
            changed |= (item.rating != null && item.rating.hidden) != rating.hidden;
            item.rating = rating;
        }
        for (ConfirmedTrack entry : recent) if (trackId.equals(entry.track.trackId)) {
            entry.track.rating = rating;
        }
        // A preload that is no longer the next visible track is discarded.
        if (candidate != null && candidate.index != audibleIndex(index + 1, 1)) discardPreload();
        if (changed) { maybePreload(); notifyChanged(); }
    }

    /** Loads another page when fewer than five upcoming tracks are known. */
    void fillWindow() {
        // At most one page is fetched per selection, since triedPreloadPage stays set until the
        // next selectIndex or replaceContinuation.
        if (index < 0 || mode() != Mode.SEQUENCE || upcoming().size() >= 5 || triedPreloadPage) return;
        if (continuation == null) continuation = windowContinuation();
        if (continuation != null) { triedPreloadPage = true; loadNextPage(false); }
    }

    /** Album, once-through folder and playlist choices never extend past the loaded queue. */
    private Continuation windowContinuation() {
        // Besides the listed choices, any mode other than SEQUENCE or a missing source context
        // means no further window.
        if (track() == null || sourceContext == null || mode() != Mode.SEQUENCE
                || "album".equals(continuationChoice)
                || "folder_once".equals(continuationChoice)
                || "playlist".equals(continuationChoice)) return null;
        // The window is anchored on the last queued track, not the current one, so it follows what
        // is already loaded.
        LibraryScreen.LibraryItem current = queue.get(queue.size() - 1);
        return Continuation.sequence(cavaTarget(current));
    }
    /**
     * Builds the request target for a track: id, source kind, entry key and context; any JSON
     * failure yields null, which callers treat as no target.
     */
    private JSONObject cavaTarget(LibraryScreen.LibraryItem item) {
        if (item == null || sourceContext == null) return null;
        try {
            // The item's own context is used unless it is the track inserted from outside the
            // search, which takes the queue's context.
            JSONObject context = item.playbackContext != null && item != outsideSearch
                    ? item.playbackContext : sourceContext;
            // Folder tracks without their own context get the queue context with their filePath
            // added, on a copy.
            if (folder && item.playbackContext == null && !item.relativePath.isEmpty()) {
                context = new JSONObject(context.toString()).put("filePath", item.relativePath);
            }
            return new JSONObject().put("trackId", item.trackId)
                    .put("sourceKind", folder ? "folder" : "library")
                    .put("sourceContext", context).put("entryKey", item.playlistEntryKey);
        } catch (Exception invalidSource) { return null; }
    }

    /**
     * Precedence is an audible book's mode, then a continuation's mode, then the stored mode for
     * the current source.
     */
    Mode mode() { return audible != null ? audibleMode : continuationMode != null ? continuationMode
            : mode(folder); }
    Mode mode(boolean folder) { return folder ? folderMode : libraryMode; }

    /**
     * Without an account, or for an unknown stored string, SEQUENCE is used.
     */
    private Mode storedMode(boolean folder) {
        if (account == null) return Mode.SEQUENCE;
        String stored = appContext.getSharedPreferences("playback-modes", Context.MODE_PRIVATE)
                .getString(modeKey(folder), "");
        for (Mode mode : Mode.values()) if (mode.key.equals(stored)) return mode;
        return Mode.SEQUENCE;
    }

    /**
     * Audible books refuse SEQUENCE, store their variant and tell the server if a run is open;
     * other queues bump continuationRequest so pending continuation answers are dropped, and store
     * the mode only when no continuation choice is active.
     */
    void setMode(Mode nextMode) {
        if (account == null || nextMode == mode()) return;
        if (audible != null) {
            if (nextMode == Mode.SEQUENCE) return;
            audibleMode = nextMode; appContext.getSharedPreferences("playback-modes", Context.MODE_PRIVATE)
                    .edit().putString(audibleModeKey(), audibleVariant(nextMode)).apply();
            JSONObject user = account; String run = audibleRun;
            // Sent on the IO executor and only while the same account object is current; failures
            // are ignored.
            if (run != null) MainActivity.IO.execute(() -> {
                try { if (account == user) audibleRequest(user, "/control", new JSONObject()
                        .put("runId", run).put("action", "variant").put("variant", audibleVariant(nextMode))); }
                catch (Exception ignored) {}
            });
            notifyChanged();
            return;
        }
        continuationRequest++;
        if (continuationChoice != null) {
            continuationMode = nextMode;
        } else {
            if (folder) folderMode = nextMode; else libraryMode = nextMode;
            appContext.getSharedPreferences("playback-modes", Context.MODE_PRIVATE).edit()
                    .putString(modeKey(folder), nextMode.key).apply();
        }
        // Leaving SEQUENCE drops the preload; returning to it tries preloading again.
        if (nextMode != Mode.SEQUENCE) discardPreload(); else maybePreload();
        notifyChanged();
    }

    /**
     * True when a search queue was set aside or the current library queue comes from a track
     * search ("tracks" kind).
     */
    boolean hasSearch() {
        return savedSearch != null || (!folder && sourceContext != null
                && "tracks".equals(sourceContext.optString("kind")));
    }
    String continuationChoice() {
        if (mode() != Mode.SEQUENCE) return null;
        return continuationContext();
    }
    /**
     * Without an explicit choice, a library queue from a track search counts as "search".
     */
    String continuationContext() {
        if (continuationChoice != null) return continuationChoice;
        return !folder && sourceContext != null && "tracks".equals(sourceContext.optString("kind"))
                ? "search" : null;
    }
    /**
     * Maps the source's "continuation" setting: "stop" gives folder_once or album, "repeat" gives
     * folder_repeat or album_repeat, "endless" gives album_endless for libraries and nothing for
     * folders.
     */
    static String scopedContinuation(boolean folder, JSONObject source) {
        if (source == null) return null;
        switch (source.optString("continuation")) {
            case "stop": return folder ? "folder_once" : "album";
            case "repeat": return folder ? "folder_repeat" : "album_repeat";
            case "endless": return folder ? null : "album_endless";
            default: return null;
        }
    }

    /**
     * Sends a null choice, which NetworkTransport turns into a GET for the available options; a
     * failure yields an empty object, and the result is delivered only if the account and track
     * are unchanged.
     */
    void continuationOptions(Consumer<JSONObject> ready) {
        JSONObject user = account; LibraryScreen.LibraryItem current = track();
        if (user == null || current == null) return;
        MainActivity.IO.execute(() -> {
            JSONObject options;
            try { options = transport.continuation(user, current.trackId, null); }
            catch (Exception ignored) { options = new JSONObject(); }
            JSONObject result = options;
            // Compares by identity, so a reselection of the same track still drops the answer.
            main.post(() -> { if (account == user && track() == current) ready.accept(result); });
        });
    }

    /**
     * Ignored when the choice is already in effect; "search" is handled locally, other choices are
     * posted to the server, which returns a queue around the current track that replaces the local
     * one on the main thread.
     */
    void setContinuation(String choice, Runnable failed) {
        LibraryScreen.LibraryItem current = track(); JSONObject user = account;
        if (current == null || user == null || choice.equals(continuationChoice())) return;
        // Any later setContinuation, setMode or selection increments continuationRequest and makes
        // this answer stale.
        int answer = ++continuationRequest;
        String expectedRun = runId;
        if ("search".equals(choice)) {
            if (savedSearch != null) restoreSearch(user, current, answer, expectedRun);
            else if (hasSearch()) replaceContinuation(new ArrayList<>(queue), index,
                    continuation, sourceContext, false, choice);
            return;
        }
        // Captured now so the request uses the context at the moment of the choice.
        JSONObject requestContext = sourceContext;
        MainActivity.IO.execute(() -> {
            try {
                JSONObject completed = transport.continuation(user, current.trackId,
                        new JSONObject().put("choice", choice).put("sourceContext", requestContext));
                JSONObject target = completed.getJSONObject("target");
                boolean folder = "folder".equals(target.getString("sourceKind"));
                JSONObject context = target.getJSONObject("sourceContext");
                JSONArray entries = completed.getJSONArray("entries");
                List<LibraryScreen.LibraryItem> continued = new ArrayList<>();
                int mapped = -1;
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    LibraryScreen.LibraryItem item = LibraryScreen.readSequenceTrack(appContext, entry);
                    // Folder entries must also match the target's filePath, so the anchor is the
                    // file being played and not another entry with the same track id.
                    if (mapped < 0 && (item.trackId.equals(current.trackId)
                            && (!folder || Objects.equals(entry.getJSONObject("sourceContext")
                                    .optString("filePath"), context.optString("filePath"))))) mapped = i;
                    continued.add(item);
                }
                if (mapped < 0) throw new IllegalStateException("Missing continuation anchor");
                int anchor = mapped;
                // mayContinue false leaves no next page; otherwise the last entry anchors the next
                // window.
                Continuation nextPage = Continuation.sequence(completed.optBoolean("mayContinue", true)
                        ? entries.getJSONObject(entries.length() - 1) : null);
                main.post(() -> {
                    if (answer != continuationRequest || account != user
                            || !Objects.equals(runId, expectedRun)) return;
                    // Before a search queue is replaced it is saved without the inserted outside
                    // track, with its index shifted back one; a current index 3 with the outside
                    // track at 3 is saved as index 2.
                    if (savedSearch == null && hasSearch()) {
                        ArrayList<LibraryScreen.LibraryItem> searchQueue = new ArrayList<>(queue);
                        int searchIndex = index;
                        if (outsideSearch != null) { searchQueue.remove(outsideSearch); searchIndex--; }
                        savedSearch = new SearchQueue(searchQueue, searchIndex, continuation, sourceContext);
                    }
                    outsideSearch = null;
                    replaceContinuation(continued, anchor, nextPage, context, folder, choice);
                });
            } catch (Exception fetchFailure) {
                main.post(() -> { if (answer == continuationRequest && account == user
                        && Objects.equals(runId, expectedRun)) failed.run(); });
            }
        });
    }

    /**
     * If the current track is in the saved search, the queue is restored around it at once;
     * otherwise a window centred on it is fetched and, failing that, the track is inserted into
     * the saved queue.
     */
    private void restoreSearch(JSONObject user, LibraryScreen.LibraryItem current, int answer,
                               String expectedRun) {
        SearchQueue restored = savedSearch;
        for (int i = 0; i < restored.items.size(); i++) if (restored.items.get(i).trackId
                .equals(current.trackId)) {
            outsideSearch = null;
            savedSearch = null;
            replaceContinuation(restored.items, i, restored.more, restored.context, false, "search");
            return;
        }
        // The current track is not in the saved search; ask for a window around it.
        MainActivity.IO.execute(() -> {
            List<LibraryScreen.LibraryItem> before = new ArrayList<>();
            int target = -1; Continuation resumed = null;
            try {
                JSONObject completed = transport.searchWindow(user, current.trackId, restored.context);
                JSONArray entries = completed == null ? null
                        : completed.getJSONArray("entries");
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    LibraryScreen.LibraryItem item = LibraryScreen.readSequenceTrack(
                            appContext, entries.getJSONObject(i));
                    if (item.trackId.equals(current.trackId)) target = i;
                    before.add(item);
                }
                // The last entry of the window anchors the next page of the restored search.
                if (target >= 0) resumed = Continuation.sequence(
                        entries.getJSONObject(entries.length() - 1));
            } catch (Exception windowFailure) { target = -1; }
            int resolved = target; Continuation next = resumed;
            main.post(() -> {
                if (answer != continuationRequest || account != user
                        || !Objects.equals(runId, expectedRun)) return;
                savedSearch = null;
                if (resolved >= 0) {
                    outsideSearch = null;
                    replaceContinuation(before, resolved, next, restored.context, false, "search");
                    return;
                }
                // No window found: insert the current track after the saved search position.
                List<LibraryScreen.LibraryItem> items = new ArrayList<>(restored.items);
                // Example: a saved search at index 2 puts the current track at 3, and that becomes
                // the selected index.
                int insertAt = restored.index + 1;
                items.add(insertAt, current);
                outsideSearch = current;
                replaceContinuation(items, insertAt, restored.more,
                        restored.context, false, "search");
            });
        });
    }

    /**
     * Swaps the queue while the current stream keeps playing: queueRevision drops pending page
     * loads for the old queue, preload and page flags reset, index moves to the anchor and the
     * mode becomes SEQUENCE.
     */
    private void replaceContinuation(List<LibraryScreen.LibraryItem> continued, int anchor,
                                     Continuation nextPage, JSONObject context, boolean folder,
                                     String choice) {
        queueRevision++;
        triedPreloadPage = false; loadingPage = false; discardPreload(); queue.clear();
        queue.addAll(continued); index = anchor; continuation = nextPage; sourceContext = context;
        this.folder = folder; continuationChoice = choice; continuationMode = Mode.SEQUENCE;
        maybePreload(); notifyChanged();
    }

    /**
     * Bumps both counters so pending continuation and page answers for the old queue are ignored.
     */
    private void clearContinuationChoice() {
        continuationRequest++; queueRevision++; savedSearch = null;
        outsideSearch = null; continuationChoice = null; continuationMode = null;
    }

    /**
     * Preference key made of a fixed prefix, the account id and ":folder" or ":library"; account
     * must be non-null.
     */
    private String modeKey(boolean folder) {
        return "https://galladex.app:" + account.optString("id") + (folder ? ":folder" : ":library");
    }
    private String audibleModeKey() { return "https://galladex.app:" + accountId() + ":audible"; }

    /**
     * Selects from the start of the track with autoplay.
     */
    void select(LibraryScreen.LibraryItem item, List<LibraryScreen.LibraryItem> view,
                Continuation nextPage, boolean fromFolder) {
        selectAt(item, view, nextPage, fromFolder, 0, true);
    }

    void selectAt(LibraryScreen.LibraryItem item, List<LibraryScreen.LibraryItem> view,
                   Continuation nextPage, boolean fromFolder, int resumePosition, boolean resume) {
        selectAt(item, view, nextPage, fromFolder, resumePosition, resume, null);
    }

    void selectAt(LibraryScreen.LibraryItem item, List<LibraryScreen.LibraryItem> view,
                  Continuation nextPage, boolean fromFolder, int resumePosition,
                  boolean resume, JSONObject context) {
        selectAt(item, view, nextPage, fromFolder, resumePosition, resume, context, false, false);
    }
    /**
     * A one-item folder queue with the "folder" choice, so more tracks come from sequence windows.
     */
    void startFolderSequence(LibraryScreen.LibraryItem item, JSONObject context) {
        selectAt(item, List.of(item), null, true, 0, true, context, false, true);
    }
    /**
     * Starts at the first element, so view must not be empty.
     */
    void startSequence(List<LibraryScreen.LibraryItem> view, Continuation nextPage,
                       boolean fromFolder, JSONObject context) {
        selectAt(view.get(0), view, nextPage, fromFolder, 0, true, context, false, true);
    }
    /** Restores a queue handed back from another output, keeping any saved search. */
    void returnFromOutput(LibraryScreen.LibraryItem item, List<LibraryScreen.LibraryItem> view,
                          Continuation nextPage, boolean fromFolder, int resumePosition,
                          boolean resume, JSONObject context) {
        selectAt(item, view, nextPage, fromFolder, resumePosition, resume, context, true, false);
    }

    /**
     * Samples the outgoing track before the queue is replaced, ends any audible run unless the
     * book itself is reselected, keeps the saved search only when returning, then picks a
     * continuation choice in order: scoped setting, playlist, folder, search.
     */
    private void selectAt(LibraryScreen.LibraryItem item, List<LibraryScreen.LibraryItem> view,
                          Continuation nextPage, boolean fromFolder, int resumePosition,
                          boolean resume, JSONObject context, boolean returning,
                          boolean choicelessFolderSequence) {
        if (account == null) return;
        sampleNow();
        if (audible != null && item != audible.item) {
            finishAudibleSelection(); audible = null;
        }
        SearchQueue savedBeforeReplacement = returning ? savedSearch : null;
        clearContinuationChoice();
        savedSearch = savedBeforeReplacement;
        queue.clear(); queue.addAll(view); continuation = nextPage; sourceContext = context;
        folder = fromFolder;
        String scoped = scopedContinuation(folder, context);
        if (scoped != null) {
            continuationChoice = scoped;
            continuationMode = Mode.SEQUENCE;
        } else if (context != null && "playlist".equals(context.optString("kind"))) {
            continuationChoice = "playlist";
            continuationMode = Mode.SEQUENCE;
        } else if (folder && (choicelessFolderSequence || savedSearch != null)) {
            continuationChoice = "folder";
            continuationMode = Mode.SEQUENCE;
        } else if (choicelessFolderSequence) {
            continuationChoice = "search";
            continuationMode = Mode.SEQUENCE;
        }
        // If item is not in view, indexOf gives -1 and nothing is selected.
        selectIndex(view.indexOf(item), resume, resumePosition);
    }

    /** Stops local output and returns the position to hand to another output. */
    int suspendForOutput() { return suspendForOutput(true); }
    /**
     * Bumping generation drops pending loads; the sampled position is returned for the next
     * output.
     */
    private int suspendForOutput(boolean confirmAudible) {
        if (track() == null) return 0;
        sampleNow();
        if (confirmAudible) reportAudible("paused", true);
        generation++; releaseMedia(); endForeground(); state = State.PAUSED; notifyChanged();
        return position;
    }

    /** Hands off Audible playback only after the server confirms the paused position. */
    void suspendAudibleForOutput(Runnable ready, Runnable failed) {
        // Passing false skips the plain report, so the pause is reported once, through the
        // acknowledged path below.
        suspendForOutput(false);
        // Without a run there is nothing to confirm.
        if (audibleRun == null) { ready.run(); return; }
        int expectedGeneration = generation;
        // The answer is ignored if another selection or release happened meanwhile.
        reportAudible("paused", true, saved -> {
            if (generation != expectedGeneration) return;
            if (saved) ready.run(); else failed.run();
        });
    }

    private void selectIndex(int nextIndex, boolean autoplay) { selectIndex(nextIndex, autoplay, 0); }
    /**
     * Reuses the preloaded source only for autoplay from the start when the candidate holds the
     * same track, LAN permission is still granted for a LAN stream and its Input has not expired;
     * otherwise the player is released and prepare resolves a new stream.
     */
    private void selectIndex(int nextIndex, boolean autoplay, int requestedPosition) {
        generation++;
        Preload ready = candidate;
        MediaSource readySource = autoplay && requestedPosition == 0 && nextIndex >= 0 && ready != null
                && ready.item != null && ready.trackId.equals(queue.get(nextIndex).trackId)
                && (ready.input.lanUri == null || hasLanPermission())
                && ready.input.expiresAt > System.currentTimeMillis()
                ? preloads.getMediaSource(ready.item) : null;
        // A new selection may fetch a page again and abandons any page request in flight.
        loadingPage = false; triedPreloadPage = false;
        if (readySource == null) {
            releaseMedia();
        } else {
            candidate = null;
        }
        // Leaving the inserted outside track removes it and shifts later indexes: for [a, b, X, c]
        // with X at 2, selecting c at 3 yields [a, b, c] with index 2.
        if (outsideSearch != null && nextIndex >= 0 && queue.get(nextIndex) != outsideSearch) {
            int outside = queue.indexOf(outsideSearch);
            if (outside >= 0) {
                queue.remove(outside);
                if (nextIndex > outside) nextIndex--;
            }
            outsideSearch = null;
        }
        index = nextIndex;
        LibraryScreen.LibraryItem selected = track();
        // The source context follows the selected track, or gets its file path in folder queues.
        if (selected != null && selected.playbackContext != null) sourceContext = selected.playbackContext;
        else if (folder && selected != null && sourceContext != null && !selected.relativePath.isEmpty()) {
            try { sourceContext = new JSONObject(sourceContext.toString())
                    .put("filePath", selected.relativePath); }
            catch (Exception ignored) {}
        }
        resetRun();
        // The adopted preload keeps the run id its stream was resolved with, so renewals and
        // reports match it.
        if (readySource != null) runId = ready.runId;
        // resetRun has just set the new track's duration; a requested 90000 ms on a 60000 ms track
        // becomes 60000, and an unknown duration leaves it unclamped.
        position = duration > 0 ? Math.min(requestedPosition, duration) : requestedPosition;
        state = State.SELECTED;
        if (readySource != null) {
            state = State.LOADING; openMedia(ready.input, readySource, ready.item);
        } else {
            // Without autoplay the foreground session ends and the track stays SELECTED.
            if (autoplay) prepare(); else { endForeground(); notifyChanged(); }
        }
    }

    /**
     * Starts a new run: fresh run id and listening tracker, duration from the item, target for
     * confirmed starts, and retry flags cleared.
     */
    private void resetRun() {
        position = 0;
        LibraryScreen.LibraryItem item = track();
        duration = item == null ? 0 : (int) Math.min(Integer.MAX_VALUE, item.durationMs);
        listening = new LocalListening(); runId = UUID.randomUUID().toString();
        runSource = audible != null ? "audible" : folder ? "folder" : "library";
        // Audible runs have no library target.
        runTarget = audible == null ? cavaTarget(item) : null;
        startedAt = 0; retrying = relayAfterLan = retryNext = false;
    }

    /**
     * Playing or loading pauses; paused with an open player resumes; a pending advance retries
     * next(); otherwise a new stream is prepared, and an ended track first starts a new run
     * without its audible run so a fresh server run is created.
     */
    void toggle() {
        if (track() == null || account == null) return;
        if (state == State.PLAYING || state == State.LOADING) pause();
        else if (state == State.PAUSED && media != null) startAudio();
        else if (retryNext) next();
        else { if (state == State.ENDED) { audibleRun = null; resetRun(); } prepare(); }
    }

    void pause() {
        if (state != State.PLAYING && state != State.LOADING) return;
        resumeOnFocus = false; sampleNow();
        // While loading nothing is playing yet, so the load is abandoned; the next toggle from
        // PAUSED without a player prepares again.
        if (state == State.LOADING) { generation++; releaseMedia(); }
        else { if (media != null) media.pause(); main.removeCallbacks(tick); listening.suspend(); abandonFocus(); }
        state = State.PAUSED; reportAudible("paused", true); notifyChanged();
    }

    /**
     * Previous is not available for audible books.
     */
    void previous() {
        if (audible != null) return;
        int previousIndex = audibleIndex(index - 1, -1);
        if (previousIndex < 0) return;
        sampleNow(); selectIndex(previousIndex, true);
    }

    void next() {
        if (audible != null || track() == null || account == null) return;
        sampleNow();
        int nextIndex = audibleIndex(index + 1, 1);
        if (nextIndex >= 0) selectIndex(nextIndex, true);
        else {
            // Past the loaded queue, a stored or newly built continuation loads more tracks; with
            // none the track simply finishes.
            if (continuation == null) continuation = windowContinuation();
            if (continuation == null) finishTrack();
            else loadNextPage(true);
        }
    }

    /**
     * The generation bump drops any pending load for this track.
     */
    private void finishTrack() {
        generation++; releaseMedia(); state = State.ENDED; endForeground(); notifyChanged();
    }

    void seek(int requested) {
        if (!canSeek()) return;
        // Listening is suspended before the jump so the skipped range is not counted, and the
        // target is clamped to 0 through duration.
        sampleNow(); listening.suspend(); position = Math.max(0, Math.min(requested, duration));
        seekRevision++; media.seekTo(position);
        // Listening is re-anchored only while the player is actually playing.
        if (media.isPlaying()) listening.anchor(media.getCurrentPosition(), SystemClock.elapsedRealtime());
        reportAudible(state == State.PLAYING ? "playing" : "paused", true); notifyChanged();
    }

    /**
     * With advancing true, playback of the current track pauses in LOADING and retryNext makes the
     * page result select the next track; the request captures generation, account and queue
     * revision and its result is dropped if any changed.
     */
    private void loadNextPage(boolean advancing) {
        if (advancing) {
            retryNext = true;
            state = State.LOADING;
            if (media != null) media.pause();
            listening.suspend();
            main.removeCallbacks(tick);
            // If the foreground session cannot start, startForegroundOutput has already failed
            // playback.
            if (!startForegroundOutput()) return;
            notifyChanged();
        }
        // A request already in flight will honour retryNext when it completes.
        if (loadingPage) return;
        loadingPage = true;
        Continuation request = continuation;
        JSONObject user = account;
        int expectedGeneration = generation;
        int expectedQueue = queueRevision;
        MainActivity.IO.execute(() -> {
            List<LibraryScreen.LibraryItem> page = new ArrayList<>();
            try {
                JSONObject response = transport.page(user, request);
                // The rows key depends on the cursor kind, and library rows keep their id under
                // "id" while folder rows use "trackId".
                JSONArray rows = response.getJSONArray(request.sequenceTarget != null
                        ? "entries" : request.root == null ? "items" : "files");
                for (int i = 0; i < rows.length(); i++)
                    page.add(request.sequenceTarget != null
                            ? LibraryScreen.readSequenceTrack(appContext, rows.getJSONObject(i))
                            : LibraryScreen.readTrack(appContext, rows.getJSONObject(i),
                                    request.root == null ? "id" : "trackId"));
                // Parsed on the worker thread, so an invalid cursor takes the failure path.
                Continuation nextPage = request.next(response);
                main.post(() -> {
                    if (generation != expectedGeneration || account != user || queueRevision != expectedQueue) return;
                    // An empty page ends the continuation, so an endless source cannot loop on
                    // empty responses.
                    loadingPage = false; continuation = page.isEmpty() ? null : nextPage; queue.addAll(page);
                    // A waiting advance picks the next visible track, keeps paging if this page
                    // had none, or finishes.
                    if (retryNext) {
                        retryNext = false;
                        int nextIndex = audibleIndex(index + 1, 1);
                        if (nextIndex >= 0) selectIndex(nextIndex, true);
                        else if (continuation != null) loadNextPage(true);
                        else finishTrack();
                    } else {
                        maybePreload(); notifyChanged();
                    }
                });
            } catch (Exception ignored) { main.post(() -> {
                if (generation == expectedGeneration && queueRevision == expectedQueue) {
                    loadingPage = false;
                    if (retryNext) fail();
                }
            }); }
        });
    }

    /**
     * Bumps generation before anything else so earlier callbacks fail their checks, captures the
     * run id and relay flag, releases the player, and resolves the stream or audible run on
     * streamRequests.
     */
    private void prepare() {
        LibraryScreen.LibraryItem item = track(); JSONObject user = account;
        if (item == null || user == null) return;
        int expectedGeneration = ++generation;
        boolean forceRelay = relayAfterLan; String run = runId;
        AudibleBook activeAudible = audible; String activeRun = audibleRun;
        Mode variant = audibleMode;
        releaseMedia(); state = State.LOADING;
        // Playback needs the foreground session; without it the load stops here.
        if (!startForegroundOutput()) return;
        notifyChanged();
        streamRequests.execute(() -> {
            try {
                if (activeAudible != null) {
                    prepareAudible(user, activeAudible, activeRun, variant, expectedGeneration);
                    return;
                }
                // After a LAN failure the relay is requested directly instead of trying the direct
                // path again.
                Input resolved = forceRelay ? transport.relay(user, item.trackId, run)
                        : transport.stream(user, item.trackId, run, false);
                main.post(() -> { if (generation == expectedGeneration && account == user)
                    openMedia(resolved, createSource(resolved, item.trackId), null); });
            } catch (Exception ignored) { main.post(() -> {
                if (generation == expectedGeneration) fail();
            }); }
        });
    }

    /**
     * Uses OkHttp with the Input's headers unless the Input supplies its own data source factory.
     */
    private MediaSource createSource(Input resolved, String id) {
        DataSource.Factory upstream = resolved.dataSource == null ? new DefaultDataSource.Factory(
                appContext, new OkHttpDataSource.Factory(streamClient)
                        .setDefaultRequestProperties(resolved.headers)) : resolved.dataSource;
        // A fresh tag object keeps each created item distinct from any other item for the same
        // URI.
        MediaItem item = new MediaItem.Builder().setUri(resolved.uri)
                .setMediaId(id).setTag(new Object()).build();
        return new ProgressiveMediaSource.Factory(upstream)
                .setContinueLoadingCheckIntervalBytes(LOAD_CHECK_INTERVAL_BYTES)
                .createMediaSource(item);
    }
    /**
     * Server variant name: "repeat" for REPEAT_TRACK, "once" for any other mode.
     */
    static String audibleVariant(Mode value) {
        return value == Mode.REPEAT_TRACK ? "repeat" : "once";
    }

    /**
     * Tokens are read only for the account that is still current; otherwise the request throws.
     */
    private JSONObject audibleRequest(JSONObject user, String path, JSONObject body) throws Exception {
        JSONObject tokens = tokensFor(new SessionVault(appContext), user, account);
        if (tokens == null) throw new IllegalStateException("Playback account changed");
        return GalladexApi.playback(tokens, user, "/audible/playback" + path, "POST", body);
    }

    /** Starts or reuses the server-side Audible run and opens its stream. */
    private void prepareAudible(JSONObject user, AudibleBook book, String existingRun,
                                Mode variant, int expectedGeneration) throws Exception {
        // Runs on the IO executor while the calling stream thread waits for it with get().
        MainActivity.IO.submit(() -> {
            // A selection made meanwhile cancels the work before any request is sent.
            if (generation != expectedGeneration) return null;
            JSONObject tokens = tokensFor(new SessionVault(appContext), user, account);
            if (tokens == null) throw new IllegalStateException("Playback account changed");
            // An existing run is reused; only a missing one is created.
            JSONObject saved = existingRun == null ? GalladexApi.playback(tokens, user, "/audible/playback", "POST",
                    new JSONObject().put("key", book.key).put("output", "browser")
                            .put("variant", audibleVariant(variant))
                            .put("clientId", audibleClientId).put("paused", true))
                            .getJSONObject("playback") : null;
            // The run id comes from the newly created run or the reused one.
            String run = saved == null ? existingRun : saved.getString("runId");
            Input resolved = new Input(GalladexApi.audibleStream(run),
                    GalladexApi.localStreamHeaders(tokens), tokens.getLong("expires_at"));
            JSONObject expectedSaved = saved;
            // A newly created run resets the report sequence and throttle and takes the server's
            // position and duration; if the selection changed meanwhile, a run created here is
            // stopped again.
            main.post(() -> {
                if (generation == expectedGeneration && account == user) {
                    audibleRun = run;
                    if (expectedSaved != null) {
                        audibleSequence = 0; lastAudibleReportAt = 0;
                        position = AudibleBook.bounded(expectedSaved.optLong("positionMs"));
                        duration = AudibleBook.bounded(expectedSaved.optLong("durationMs", duration));
                    }
                    openMedia(resolved, createSource(resolved, book.key), null);
                } else if (expectedSaved != null && account == user) stopAudibleRun(user, run);
            });
            return null;
        }).get();
    }

    private void reportAudible(String desired, boolean immediate) {
        reportAudible(desired, immediate, null);
    }

    /** Reports Audible progress at most every five seconds unless forced; a checkpoint confirms a paused save. */
    private void reportAudible(String desired, boolean immediate,
                               Consumer<Boolean> acknowledged) {
        // Reports only while an audible run, account and book are all present.
        String run = audibleRun; JSONObject user = account; AudibleBook expected = audible;
        if (run == null || user == null || expected == null) return;
        long elapsed = SystemClock.elapsedRealtime();
        // Example: a non-immediate report 3000 ms after the last one is skipped.
        if (!immediate && elapsed - lastAudibleReportAt < 5_000) return;
        lastAudibleReportAt = elapsed;
        // The sequence number lets a late failure check that no newer report was sent.
        long sequence = ++audibleSequence;
        int observed = position;
        MainActivity.IO.execute(() -> {
            boolean confirmed = false;
            try {
                if (account != user) return;
                JSONObject saved = audibleRequest(user, "/report",
                        new JSONObject().put("runId", run).put("clientId", audibleClientId)
                                .put("sequence", sequence).put("positionMs", observed)
                                .put("state", desired)).optJSONObject("playback");
                // A report counts as confirmed only when the server answers with the same run.
                confirmed = saved != null && run.equals(saved.optString("runId"));
                if (confirmed && acknowledged != null) {
                    // For a handoff the server must also be paused exactly at the position sent,
                    // clamped to its duration: sending 61000 ms for a 60000 ms book expects 60000.
                    int span = saved.optInt("durationMs", Integer.MAX_VALUE);
                    confirmed = "paused".equals(saved.optString("state"))
                            && saved.optInt("positionMs", -1) == Math.min(observed, span);
                }
                // A rejected ordinary report, other than "ended", drops the run locally and
                // suspends output, as long as nothing newer happened.
                if (acknowledged == null && !confirmed && !"ended".equals(desired))
                    main.post(() -> {
                        if (account == user && audible == expected && run.equals(audibleRun)
                                && sequence == audibleSequence) {
                            audibleRun = null;
                            suspendForOutput();
                        }
                    });
            } catch (Exception ignored) {}
            // The acknowledgement is always delivered, false after any exception.
            if (acknowledged != null) {
                boolean result = confirmed;
                main.post(() -> acknowledged.accept(result));
            }
        });
    }

    private void finishAudibleSelection() {
        if (audible == null) return;
        sampleNow();
        reportAudible(state == State.ENDED ? "ended" : "paused", true);
        // The server run is stopped as well, so no run stays open after the book is left.
        if (audibleRun != null && account != null) stopAudibleRun(account, audibleRun);
        audibleRun = null;
    }

    private void stopAudibleRun(JSONObject user, String run) {
        MainActivity.IO.execute(() -> {
            try { if (account == user) audibleRequest(user, "/control",
                    new JSONObject().put("runId", run).put("action", "stop")); } catch (Exception ignored) {}
        });
    }

    /**
     * Builds the preload manager and the ExoPlayer from the same builder, so preloaded sources can
     * be played directly; the load control needs 10 s buffered normally, at most 15 s, 750 ms to
     * start and 1.5 s after a stall.
     */
    private void ensurePlayer() {
        if (media != null) return;
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(10_000, MAX_BUFFER_MS, PLAYBACK_BUFFER_MS, 1_500)
                .setPrioritizeTimeOverSizeThresholds(true).build();
        DefaultPreloadManager.Builder builder = new DefaultPreloadManager.Builder(appContext,
                item -> DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(NEXT_BUFFER_MS))
                .setLoadControl(loadControl);
        preloads = builder.build();
        // A failed preload loses its item but stays as candidate, so maybePreload does not retry
        // it for the same track.
        preloads.addListener(new PreloadManagerListener() {
            @Override public void onError(PreloadException error) {
                if (candidate != null && error.mediaItem.equals(candidate.item)) {
                    preloads.remove(candidate.item);
                    candidate.item = null;
                }
            }
        });
        // The local wake mode keeps the CPU awake while streaming; the false argument keeps focus
        // handling in this class.
        media = builder.buildExoPlayer(new ExoPlayer.Builder(appContext)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                // Audio focus is handled by this class, not by ExoPlayer.
                .setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false));
    }

    /**
     * Detaches the old listener, records the new Input and stops renewals, sets the source at the
     * current position, removes a previously adopted preload, then attaches a new listener and
     * starts playback.
     */
    private void openMedia(Input resolved, MediaSource source, MediaItem transferred) {
        ensurePlayer();
        if (mediaListener != null) media.removeListener(mediaListener);
        tokenExpiry = resolved.expiresAt; activeInput = resolved;
        main.removeCallbacks(renewLan);
        MediaItem previous = activePreload; activePreload = transferred;
        media.setMediaSource(source, position);
        // Removed only after the new source is set, so the adopted preload is not dropped while
        // still in use.
        if (previous != null) preloads.remove(previous);
        mediaListener = new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (mediaListener != this || media == null) return;
                if (playbackState == Player.STATE_READY && media.getDuration() > 0)
                    duration = (int) Math.min(Integer.MAX_VALUE, media.getDuration());
                // End events count only while PLAYING, so an end after a pause or replacement does
                // nothing.
                if (playbackState != Player.STATE_ENDED || state != State.PLAYING) return;
                // A final sample at the full duration counts listening up to the end.
                sample(duration > 0 ? duration : (int) media.getCurrentPosition());
                // An audible book reports its end and clears its run, so a repeat creates a new
                // run through selectIndex and prepare.
                if (audible != null) { reportAudible("ended", true);
                    audibleRun = null;
                    if (audibleMode == Mode.REPEAT_TRACK) selectIndex(index, true); else finishTrack(); return; }
                switch (mode()) {
                    case SINGLE -> finishTrack();
                    case REPEAT_TRACK -> selectIndex(index, true);
                    case SEQUENCE -> next();
                }
            }
            @Override public void onEvents(Player player, Player.Events events) {
                if (mediaListener != this || media != player) return;
                // Duration and available commands can change on these events, so the duration is
                // refreshed and listeners are told.
                if (events.containsAny(Player.EVENT_TIMELINE_CHANGED,
                        Player.EVENT_AVAILABLE_COMMANDS_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    long knownDuration = player.getDuration();
                    if (knownDuration > 0)
                        duration = (int) Math.min(Integer.MAX_VALUE, knownDuration);
                    notifyChanged();
                }
            }
            @Override public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo current, int reason) {
                // Only seek adjustments are handled here; seeks requested through seek() already
                // set position.
                if (mediaListener != this || media == null
                        || reason != Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) return;
                position = (int) Math.min(Integer.MAX_VALUE, current.positionMs); seekRevision++;
                if (media.isPlaying()) listening.anchor(position, SystemClock.elapsedRealtime());
                notifyChanged();
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (mediaListener != this || media == null) return;
                main.removeCallbacks(tick);
                if (isPlaying) {
                    state = State.PLAYING;
                    // The first playback of a run records its start, adds it to recent and reports
                    // a confirmed start when a target exists.
                    if (startedAt == 0) {
                        startedAt = System.currentTimeMillis();
                        JSONObject confirmed = runTarget;
                        if (confirmed != null && account != null) {
                            recent.add(new ConfirmedTrack(runId, track(), confirmed, startedAt));
                            if (recent.size() > 6) recent.remove(0);
                            transport.confirmedStart(account, runId, confirmed, startedAt);
                        }
                    }
                    position = (int) media.getCurrentPosition(); listening.anchor(position, SystemClock.elapsedRealtime());
                    reportAudible("playing", true);
                    // Ticks every 250 ms while playing.
                    main.postDelayed(tick, 250);
                    // A direct LAN stream starts renewing as soon as playback begins.
                    if (activeInput.lanUri != null) {
                        // Start renewing the direct LAN stream.
                        main.removeCallbacks(renewLan); main.post(renewLan);
                    }
                } else if (state == State.PLAYING) {
                    // Playback stopped without a pause call: the position is sampled and listening
                    // suspended, and a stall drops the preload.
                    sampleNow(); listening.suspend();
                    if (media.getPlaybackState() == Player.STATE_BUFFERING) discardPreload();
                }
                notifyChanged();
            }
            // A LAN stream failure switches to the relay; otherwise one retry is made when the
            // token expires within 30 s, and any other failure ends in ERROR.
            @Override public void onPlayerError(PlaybackException failure) {
                if (mediaListener != this) return;
                if (activeInput != null && activeInput.lanUri != null) switchToRelay();
                else if (!retrying && tokenExpiry <= System.currentTimeMillis() + 30_000) {
                    retrying = true; prepare();
                } else fail();
            }
        };
        media.addListener(mediaListener); media.prepare(); startAudio();
    }

    /**
     * Samples the position first so the relay stream resumes where the LAN stream stopped.
     */
    private void switchToRelay() {
        if (media != null && media.isPlaying()) sampleNow();
        // While paused, the relay is used on the next play.
        if (state == State.PAUSED) {
            relayAfterLan = true; releaseMedia(); notifyChanged(); return;
        }
        // While playing or loading, the relay stream is prepared immediately.
        relayAfterLan = true; prepare();
    }

    /** Periodically renews the direct LAN stream while it plays. */
    private void renewLan() {
        Input current = activeInput; LibraryScreen.LibraryItem item = track(); JSONObject user = account;
        // Runs only for a direct LAN stream, once per generation, while playing or loading.
        if (current == null || current.lanUri == null || item == null || user == null
                || renewingGeneration == generation
                || state != State.PLAYING && state != State.LOADING) return;
        // Without permission the stream moves to the relay instead of renewing.
        if (!hasLanPermission()) { switchToRelay(); return; }

        // renewingGeneration marks this renewal so a second one for the same generation is
        // skipped.
        int expected = generation; renewingGeneration = expected; String run = runId;
        streamRequests.execute(() -> {
            // After a successful renewal the next comes 15 s later; after a failure, 5 s later.
            int status = 0; long delay = 15_000;
            try { transport.renew(user, item.trackId, run, current.lanUri); }
            catch (GalladexApi.ApiFailure failure) { status = failure.status; delay = 5_000; }
            catch (Exception ignored) { delay = 5_000; }
            int failure = status; long retryDelay = delay;
            main.post(() -> {
                if (renewingGeneration == expected) renewingGeneration = -1;
                if (generation != expected || account != user || activeInput != current) return;
                // 401, 403 and 404 end playback in ERROR; 409 or a revoked permission switches to
                // the relay; other outcomes schedule the next renewal.
                if (failure == 401 || failure == 403 || failure == 404) fail();
                else if (failure == 409 || !hasLanPermission()) switchToRelay();
                else if (state == State.PLAYING || state == State.LOADING) {
                    main.removeCallbacks(renewLan);
                    main.postDelayed(renewLan, retryDelay);
                }
            });
        });
    }

    private void startAudio() {
        // Focus is requested only when not already held; refusal ends in ERROR.
        if (!focused) focused = output.requestFocus();
        if (!focused || media == null) { fail(); return; }
        // State stays LOADING until onIsPlayingChanged reports playback.
        state = State.LOADING; media.play(); notifyChanged();
    }

    /** Prepares the next track once enough of the current one is buffered. */
    private void maybePreload() {
        // Only in SEQUENCE, while actually playing and not forced onto the relay.
        if (relayAfterLan || state != State.PLAYING || media == null || !media.isPlaying()
                || mode() != Mode.SEQUENCE) return;
        long bufferedEnd = media.getBufferedPosition();
        // finite means the whole current track is buffered, so the reserve rules below do not
        // apply.
        boolean finite = media.getDuration() > 0 && bufferedEnd >= media.getDuration();
        // Example: at 60000 ms with 72000 ms buffered the reserve is 12000, enough to start a
        // preload; a reserve of 2500 with a preload present discards it.
        long reserve = bufferedEnd - media.getCurrentPosition();
        if (candidate != null) {
            if (!finite && reserve < KEEP_PRELOAD_RESERVE_MS) discardPreload();
            return;
        }
        if (!finite && reserve < FORWARD_BUFFER_MS) return;
        int nextIndex = audibleIndex(index + 1, 1);
        // With no next track loaded, one background page fetch is made for this selection.
        if (nextIndex < 0) {
            if (continuation != null && !triedPreloadPage) {
                triedPreloadPage = true; loadNextPage(false);
            }
            return;
        }
        // The candidate is set before the request, so later ticks do not start a second one.
        Preload preload = candidate = new Preload(nextIndex, queue.get(nextIndex).trackId);
        JSONObject user = account;
        streamRequests.execute(() -> {
            try {
                Input prepared = transport.stream(user, preload.trackId, preload.runId, true);
                main.post(() -> {
                    // A LAN-only preload that found no direct stream returns null; the candidate
                    // stays, blocking further preloads for that track.
                    if (candidate != preload || prepared == null) return;
                    preload.input = prepared;
                    MediaSource source = createSource(prepared, preload.trackId);
                    preload.item = source.getMediaItem();
                    // The queue index is passed as the preload manager's ranking data.
                    preloads.add(source, preload.index); preloads.invalidate();
                });
            } catch (Exception ignored) {}
        });
    }

    private void discardPreload() {
        if (candidate != null && candidate.item != null) preloads.remove(candidate.item);
        candidate = null;
    }

    /**
     * A focus gain resumes only after a transient loss paused playback; any loss pauses, and a
     * permanent loss also gives up focus and will not resume.
     */
    private void focusChanged(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN && resumeOnFocus && state == State.PAUSED) {
            resumeOnFocus = false; startAudio();
        } else if (change < 0 && (state == State.PLAYING || state == State.LOADING && media != null)) {
            sampleNow(); media.pause(); main.removeCallbacks(tick); listening.suspend();
            // Only AUDIOFOCUS_LOSS is permanent; transient losses keep focus and allow resuming.
            state = State.PAUSED; resumeOnFocus = change != AudioManager.AUDIOFOCUS_LOSS;
            if (!resumeOnFocus) abandonFocus(); reportAudible("paused", true); notifyChanged();
        }
    }

    /**
     * Samples, reports audible progress subject to throttling, checks preloading and notifies
     * listeners every 250 ms while playing.
     */
    private void tick() {
        if (state != State.PLAYING) return;
        sampleNow(); reportAudible("playing", false); maybePreload(); notifyChanged(); main.postDelayed(tick, 250);
    }
    /**
     * Positions are read from the player only while playing; otherwise the last sampled value
     * stands.
     */
    private void sampleNow() { if (state == State.PLAYING && media != null) sample((int) media.getCurrentPosition()); }
    private void sample(int value) {
        position = value;
        // Audible books keep their position but skip listening accounting.
        if (audible != null) return;
        // A qualifying listen is sent once LocalListening reports it, with listened time and
        // duration.
        if (listening.sample(value, SystemClock.elapsedRealtime(), duration, completionPercent) && account != null) {
            transport.qualified(account, runId, track().trackId, runSource,
                    startedAt, listening.listenedMs(), duration);
        }
    }

    /**
     * Reports a pause for any audible run, drops pending work with the generation bump and ends in
     * ERROR.
     */
    private void fail() {
        reportAudible("paused", true);
        generation++; releaseMedia(); state = State.ERROR; endForeground(); notifyChanged();
    }

    /**
     * Cancels ticks and renewals, gives up focus, drops page and preload work and releases the
     * player with its preload manager.
     */
    private void releaseMedia() {
        main.removeCallbacks(tick);
        main.removeCallbacks(renewLan);
        resumeOnFocus = false;
        abandonFocus();
        loadingPage = false;
        discardPreload();
        if (media != null) {
            if (mediaListener != null) media.removeListener(mediaListener);
            media.release();
            preloads.release();
        }
        // Cleared together, so every media-dependent path sees a null player afterwards.
        media = null; mediaListener = null; preloads = null; activePreload = null; activeInput = null;
        if (listening != null) listening.suspend();
    }
    /**
     * Calls Output.abandonFocus only when focus is held.
     */
    private void abandonFocus() {
        if (focused) output.abandonFocus(); focused = false;
    }
    /**
     * Calls Output.stop only when a session was started.
     */
    private void endForeground() { if (hasForeground) output.stop(); hasForeground = false; }
    /**
     * A refused foreground start, signalled by IllegalStateException, fails playback and returns
     * false so callers stop.
     */
    private boolean startForegroundOutput() {
        if (hasForeground) return true;
        try { output.start(); hasForeground = true; return true; }
        catch (IllegalStateException backgroundStartBlocked) {
            fail(); return false;
        }
    }
    /**
     * Returns null unless owner is the current account object; tokens expiring within 30 s are
     * refreshed and written back before use.
     */
    static JSONObject tokensFor(SessionVault vault, JSONObject owner, JSONObject current) throws Exception {
        if (owner == null || owner != current) return null;
        JSONObject tokens = vault.read(MainActivity.TOKENS);
        if (tokens != null && tokens.getLong("expires_at") <= System.currentTimeMillis() + 30_000) {
            tokens = GalladexApi.refresh(tokens); vault.write(MainActivity.TOKENS, tokens);
        }
        return tokens;
    }

    private void notifyChanged() { for (Listener listener : listeners) listener.changed(); }

    /**
     * Focus changes arrive on the main handler and go to focusChanged; ducking is delivered as a
     * pause.
     */
    private final class DeviceOutput implements Output {
        private final AudioManager audio = appContext.getSystemService(AudioManager.class);
        private final AudioFocusRequest focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AUDIO)
                .setOnAudioFocusChangeListener(change -> focusChanged(change), main)
                .setWillPauseWhenDucked(true).build();
        /**
         * The foreground service is started and stopped through explicit intents.
         */
        @Override public void start() {
            appContext.startForegroundService(new Intent(appContext, LocalPlaybackService.class));
        }
        @Override public void stop() {
            appContext.stopService(new Intent(appContext, LocalPlaybackService.class));
        }
        @Override public boolean requestFocus() {
            return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        @Override public void abandonFocus() { audio.abandonAudioFocusRequest(focus); }
    }

    /**
     * Resolves streams, pages and continuations through the API with the current account's tokens
     * and records listening through an outbox.
     */
    private final class NetworkTransport implements Transport {
        private final SessionVault vault = new SessionVault(appContext);
        private final LocalListeningOutbox outbox = new LocalListeningOutbox(
                vault, () -> LocalPlayback.this.account);
        /**
         * Thumbnail decoding runs on its own two-thread pool.
         */
        private final ExecutorService images = Executors.newFixedThreadPool(2);
        private JSONObject requireTokens(JSONObject user) throws Exception {
            JSONObject tokens = tokensFor(vault, user, account);
            if (tokens == null) throw new IllegalStateException("Playback account changed");
            return tokens;
        }
        /**
         * Token reading and refresh run on the IO executor while the stream thread waits.
         */
        private JSONObject streamTokens(JSONObject user) throws Exception {
            return MainActivity.IO.submit(() -> requireTokens(user)).get();
        }
        /**
         * A preload without LAN permission goes straight to the relay; otherwise direct candidates
         * are probed, and a preload with none reachable returns null, while a normal request falls
         * back to the relay.
         */
        @Override public Input stream(JSONObject user, String id, String run, boolean forPreload)
                throws Exception {
            JSONObject tokens = streamTokens(user);
            if (forPreload && !hasLanPermission()) return relayInput(tokens, id);
            JSONArray options = GalladexApi.localPlaybackOptions(tokens, user, id, run)
                    .getJSONArray("directCandidates");
            // A normal request may ask for the permission; a preload never does.
            if (options.length() > 0 && (hasLanPermission()
                    || !forPreload && requestLanPermission())) {
                Input direct = LanStream.find(options, streamClient);
                if (direct != null) return direct;
                if (forPreload) return null;
            }
            return relayInput(tokens, id);
        }

        @Override public Input relay(JSONObject user, String id, String run) throws Exception {
            return relayInput(streamTokens(user), id);
        }
        private Input relayInput(JSONObject tokens, String id) throws Exception {
            return new Input(GalladexApi.localStream(id), GalladexApi.localStreamHeaders(tokens),
                    tokens.getLong("expires_at"));
        }
        @Override public void renew(JSONObject user, String id, String run, String direct) throws Exception {
            GalladexApi.renewLocalPlayback(streamTokens(user), user, id, run, direct);
        }
        /**
         * Asks on the main thread and waits up to 25 s; no requester, a timeout or a permission
         * still not granted all answer false.
         */
        private boolean requestLanPermission() throws Exception {
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            main.post(() -> {
                if (lanPermissionRequester == null) result.complete(false);
                else lanPermissionRequester.accept(result::complete);
            });
            try {
                return result.get(25, TimeUnit.SECONDS) && hasLanPermission();
            } catch (TimeoutException ignored) { return false; }
        }
        @Override public JSONObject page(JSONObject user, Continuation request) throws Exception {
            return request.load(requireTokens(user), user);
        }
        @Override public JSONObject continuation(JSONObject user, String id, JSONObject choice)
                throws Exception {
            // Without a choice this is a GET for the options; with one, a POST; the track id is
            // URL-encoded.
            return GalladexApi.playback(requireTokens(user), user,
                    "/playback/continuation/" + Uri.encode(id), choice == null ? "GET" : "POST", choice);
        }
        /**
         * Asks for a window around the track with anchorWindow set, always as a library source.
         */
        @Override public JSONObject searchWindow(JSONObject user, String id, JSONObject context)
                throws Exception {
            return GalladexApi.playback(requireTokens(user), user,
                    "/playback/session/window/sequence", "POST",
                    new JSONObject().put("trackId", id).put("sourceKind", "library")
                            .put("sourceContext", context).put("anchorWindow", true));
        }
        @Override public void artwork(JSONObject user, String art, BooleanSupplier current,
                                      Consumer<Bitmap> ready) {
            // The request is checked for staleness before the token read and again before the
            // thumbnail fetch.
            MainActivity.IO.execute(() -> { if (!current.getAsBoolean()) return;
                try {
                    String accessToken = requireTokens(user).getString("access_token");
                    images.execute(() -> { if (!current.getAsBoolean()) return;
                        try { ready.accept(GalladexApi.thumbnail(art, accessToken)); }
                        catch (Exception ignored) {}
                    });
                } catch (Exception ignored) {}
            });
        }
        /**
         * Qualified listens and confirmed starts are queued in the outbox; flush sends them.
         */
        @Override public void qualified(JSONObject user, String id, String trackId,
                                        String source, long started, long heard, long duration) {
            outbox.record(user, id, trackId, source, started, heard, duration);
        }
        @Override public void confirmedStart(JSONObject user, String id, JSONObject target, long started) {
            outbox.recordStart(user, id, target, started);
        }
        @Override public void flush() { outbox.flush(); }
    }

    /**
     * A started track in the recent history, with the run id, target and epoch start time from its
     * first playback.
     */
    static final class ConfirmedTrack {
        final String runId;
        final LibraryScreen.LibraryItem track;
        final JSONObject target; final long startedAt;
        ConfirmedTrack(String runId, LibraryScreen.LibraryItem track,
                       JSONObject target, long startedAt) {
            this.runId = runId; this.track = track;
            this.target = target; this.startedAt = startedAt;
        }
    }

    /**
     * A search queue set aside by setContinuation: items, the selected index, the next-page cursor
     * and the source context.
     */
    private static final class SearchQueue {
        final List<LibraryScreen.LibraryItem> items; final int index;
        final Continuation more; final JSONObject context;
        SearchQueue(List<LibraryScreen.LibraryItem> items, int index, Continuation more, JSONObject context) {
            this.items = items; this.index = index; this.more = more; this.context = context;
        }
    }
}
