/*
 * Shows a vertical panel with three views: the playlist catalog, the paged entries of one stored
 * playlist, and a live view of recent, current and upcoming tracks. It starts playback either
 * through the sonos object or through local playback, using requests made via a Loader. start()
 * must run before anything else: it stores the loader, builds the editor and fetches the catalog.
 * After that, open() shows the panel and select() switches between the catalog (null), LIVE and
 * stored playlists. The version and catalogVersion counters mark every request, so a response from
 * a superseded request is dropped. The starting flag blocks overlapping playback starts, and while
 * LIVE is open the refresh runnable reposts itself.
 */
package app.galladex.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GallaDex's playlist workspace: the updated catalog and live playback timeline. */
final class PlaylistBrowser extends LinearLayout {
    /**
     * Base path of the live window; "/target" and "/sequence" are appended to it to resolve and
     * start playback.
     */
    private static final String WINDOW = "/playback/session/window";
    /**
     * open() maps this id to a null selection, which means the catalog view.
     */
    static final String ALL_ID = "all-playlists";
    static final String LIVE_ID = "cava-live";
    /** Sends a request; a body turns the default GET into a POST. */
    interface Loader { default void request(String path, JSONObject body, LibraryScreen.Result result) { request(path, body == null ? "GET" : "POST", body, result); } void request(String path, String method, JSONObject body, LibraryScreen.Result result); }
    /**
     * Immutable playlist value; a lastPlayed or iconResource of 0 means none. It has no equals
     * override, so PINNED.contains and the == checks against LIVE and CHARTS match only those
     * exact instances.
     */
    static final class Playlist {
        final String id, name; final long lastPlayed; final int iconResource;
        Playlist(String id, String name) { this(id, name, 0); }
        Playlist(String id, String name, long lastPlayed) { this(id, name, lastPlayed, 0); }
        Playlist(String id, String name, long lastPlayed, int iconResource) { this.id = id; this.name = name; this.lastPlayed = lastPlayed; this.iconResource = iconResource; }
    }
    /**
     * Pinned instance that select() and refreshLive() recognise by identity, giving the live view
     * and its 15-second polling.
     */
    static final Playlist LIVE = new Playlist(LIVE_ID, "Cava Live", 0, R.drawable.cava_live_icon);
    static final Playlist CHARTS = new Playlist("d59e0e68-45b6-48ab-990f-4be238f1fc94", "Cava Charts", 0, R.drawable.cava_charts_icon);
    /**
     * Always prepended to the catalog in this order, so these two rows head every catalog list.
     */
    static final List<Playlist> PINNED = List.of(LIVE, CHARTS);
    private final BooleanSupplier canPlay; private final Consumer<List<Playlist>> updateTiles;
    private final Runnable showDetail, hideDetail;
    private final BiFunction<View, LibraryScreen.LibraryItem, PopupMenu> trackMenu;
    private final LocalPlayback local; private final SonosPlayback sonos;
    private final ImageView icon; private final TextView title; private final LinearLayout content, actions; private final TextView feedback; private final ScrollView scroll;
    /**
     * One shared runnable instance, so removeCallbacks can cancel the pending live poll before it
     * is reposted.
     */
    private final Handler main = new Handler(Looper.getMainLooper()); private final Runnable refresh = this::refreshLive;
    /**
     * The catalog starts as PINNED, so the catalog view and the tiles have rows before the first
     * server response arrives.
     */
    private Loader loader; private PlaylistEditor editor; private List<Playlist> catalog = PINNED;
    /**
     * version marks entry and live loads and is also bumped by select, dismiss and close, so
     * current() rejects older callbacks. catalogVersion is separate, so entry loads never cancel a
     * catalog refresh. entriesPage is kept so that edits can reload the same page.
     */
    private Playlist selected; private boolean opened, closed, starting; private int version, catalogVersion, entriesPage = 1;
    /**
     * playbackKey holds the last fingerprint seen by playbackChanged(). select() clears the three
     * filter and editing flags.
     */
    private String playbackKey; private boolean missingOnly, editingOrder; private String filteredTrack;

    private static final int TEXT = 0xFFF1F5F7, MUTED = 0xFFA2ADB6, GREEN = 0xFF38D16F, CURRENT = 0xFF1A3026;
    /**
     * Builds a header bar (back button, icon, title), then an actions column, a feedback label and
     * a scrolling content column, in that vertical order. The panel starts hidden.
     */
    PlaylistBrowser(Context context, LocalPlayback local, SonosPlayback sonos, BooleanSupplier canPlay, Consumer<List<Playlist>> updateTiles, BiFunction<View, LibraryScreen.LibraryItem, PopupMenu> trackMenu, Runnable showDetail, Runnable hideDetail) {
        super(context); this.local = local; this.sonos = sonos;
        this.canPlay = canPlay; this.updateTiles = updateTiles; this.showDetail = showDetail; this.hideDetail = hideDetail; this.trackMenu = trackMenu; setVisibility(GONE); setOrientation(VERTICAL); setPadding(dp(12), dp(6), dp(12), 0);
        // The back button reuses back() and ignores its boolean result.
        LinearLayout bar = new LinearLayout(context); bar.setGravity(Gravity.CENTER_VERTICAL); Button back = button("‹", () -> back());
        back.setContentDescription("Zurück"); bar.addView(back, new LayoutParams(dp(48), dp(48)));
        icon = new ImageView(context); icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); bar.addView(icon, new LayoutParams(dp(32), dp(32)));
        title = label(20, TEXT); title.setTypeface(null, Typeface.BOLD); title.setPadding(dp(8), 0, 0, 0); bar.addView(title, new LayoutParams(0, -2, 1));
        addView(bar, new LayoutParams(-1, -2)); actions = new LinearLayout(context); actions.setOrientation(VERTICAL); addView(actions, new LayoutParams(-1, -2));
        // With fillViewport off, the content column is only as tall as its rows.
        feedback = label(13, MUTED); addView(feedback, new LayoutParams(-1, -2)); scroll = new ScrollView(context); scroll.setFillViewport(false);
        content = new LinearLayout(context); content.setOrientation(VERTICAL); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view take whatever vertical space the header,
        // actions and feedback leave over.
        addView(scroll, new LayoutParams(-1, 0, 1));
    }
    /**
     * The editor gets openById, so it can open a playlist by id with an optional track filter, and
     * refreshCatalog, so it can trigger a catalog reload.
     */
    void start(Loader loader) { this.loader = loader; editor = new PlaylistEditor(getContext(), loader, this::openById, this::refreshCatalog); refreshCatalog(); }
    /**
     * Ignored before start() has created the editor, and whenever playback is not allowed.
     */
    void pick(String trackId) { if (editor != null && canPlay.getAsBoolean()) editor.pick(trackId); }

    /**
     * Fetches playlist metadata and opens it as a new Playlist instance. select() first loads page
     * 1 unfiltered. If a trackId is given, the filter is then set and page 1 is loaded again; the
     * version bump drops the unfiltered response.
     */
    private void openById(String id, String trackId) {
        loader.request("/playlists/" + id, null, (item, authorizationChanged) -> {
            if (item == null || closed) return;
            open(new Playlist(id, item.optString("name"), item.optLong("lastPlayedAt"), PlaylistEditor.icon(item.optString("iconKey"))));
            if (trackId != null) { filteredTrack = trackId; loadEntries(1); }
        });
    }
    /** Reload the playlist catalog and keep both the browser and All tiles current. */
    void refreshCatalog() {
        // Does nothing before start() supplies a loader, and nothing after close().
        if (loader == null || closed) return;
        // Each call takes a new token, so only the newest catalog response is applied. close()
        // also bumps the token to drop a pending one.
        int request = ++catalogVersion; loader.request("/playlists", null, (response, authorizationChanged) -> {
            if (closed || request != catalogVersion) return;
            // On failure the cached catalog is redrawn with an error message, but only while the
            // catalog view is showing. The tiles keep their previous list.
            if (response == null) { if (opened && selected == null) { renderCatalog(); setFeedback("Playlists konnten nicht geladen werden."); } return; }
            try {
                List<Playlist> next = new ArrayList<>();
                // Maps playlist id to the local startedAt. Later rows in local.recent() overwrite
                // earlier ones for the same id, so the value kept comes from the last matching row
                // in iteration order.
                Map<String, Long> localPlayed = new LinkedHashMap<>();
                // Local playback history also counts towards a playlist's last-played time.
                for (LocalPlayback.ConfirmedTrack row : local.recent()) {
                    // Rows without a sourceContext, or with a kind other than "playlist", are
                    // skipped. A missing playlistId throws, and the whole refresh ends in the
                    // catch.
                    JSONObject origin = row.target.optJSONObject("sourceContext");
                    if (origin != null && "playlist".equals(origin.optString("kind")))
                        localPlayed.put(origin.getString("playlistId"), row.startedAt);
                }
                JSONArray array = response.getJSONArray("items");
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.getJSONObject(index); String id = item.getString("id");
                    // Server copies of the pinned playlists are skipped because the pinned
                    // instances are added separately. lastPlayed is the larger of the server time
                    // and the local time.
                    if (!LIVE.id.equals(id) && !CHARTS.id.equals(id))
                        next.add(new Playlist(id, item.getString("name"), Math.max(item.optLong("lastPlayedAt"), localPlayed.getOrDefault(id, 0L)), PlaylistEditor.icon(item.optString("iconKey"))));
                }
                // Sorts most recently played first, then by name ignoring case, then by id. For
                // example, A at 200, B at 100 and c at 100 sort as A, B, c. Playlists never played
                // (0) come last.
                next.sort(Comparator.comparingLong((Playlist item) -> item.lastPlayed).reversed()
                    .thenComparing(item -> item.name, String.CASE_INSENSITIVE_ORDER).thenComparing(item -> item.id));
                // Inserting at index 0 puts LIVE and CHARTS above the sorted list.
                next.addAll(0, PINNED);
                // The tiles are updated on every successful refresh, even while the panel is
                // hidden. The list is only redrawn if the catalog view is open.
                catalog = next; updateTiles.accept(catalog); if (opened && selected == null) renderCatalog();
            } catch (JSONException error) { if (opened && selected == null) setFeedback("Playlists konnten nicht geladen werden."); }
        });
    }

    /**
     * Ignored after close() or before start(). Passing the ALL_ID playlist shows the catalog.
     */
    void open(Playlist playlist) {
        if (closed || loader == null) return; opened = true; setVisibility(VISIBLE); showDetail.run();
        select(ALL_ID.equals(playlist.id) ? null : playlist);
    }

    /**
     * Resets the filters and rebuilds the action buttons. "New playlist" appears only in the
     * catalog. Stored playlists get "Play list", and all except CHARTS also get the options
     * button. LIVE gets no buttons.
     */
    private void select(Playlist playlist) {
        selected = playlist; missingOnly = false; editingOrder = false; filteredTrack = null; actions.removeAllViews();
        if (canPlay.getAsBoolean() && playlist == null) actions.addView(button("+ Neue Playlist", () -> editor.edit(null, null)));
        if (canPlay.getAsBoolean() && playlist != null && playlist != LIVE) { actions.addView(button("Liste abspielen", () -> startStored(playlist, null))); if (playlist != CHARTS) actions.addView(button("Playlist-Optionen", this::showActions)); }
        // Cancels live polling and bumps version, so loads still in flight for the previous view
        // are discarded.
        main.removeCallbacks(refresh); version++; content.removeAllViews(); scroll.scrollTo(0, 0);
        title.setText(playlist == null ? "Playlists" : playlist.name);
        int iconRes = playlist == null ? 0 : playlist.iconResource; icon.setImageResource(iconRes); icon.setVisibility(iconRes == 0 ? GONE : VISIBLE);
        setFeedback("");
        // The catalog is drawn at once from the cached list and then refreshed. LIVE loads now and
        // schedules its first poll 15 seconds later.
        if (playlist == null) { renderCatalog(); refreshCatalog(); }
        else if (playlist == LIVE) { loadLive(); main.postDelayed(refresh, 15_000); }
        else loadEntries(1);
    }
    /** Owner operations that are not part of ordinary track rows. */
    private void showActions() {
        // Captures the selection so that a metadata response arriving after the user has moved on
        // is ignored.
        Playlist open = selected;
        loader.request("/playlists/" + open.id, null, (item, authorizationChanged) -> {
            if (item == null || selected != open || !opened) return;
            ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> commands = new ArrayList<>();
            // "All tracks" is offered only when a missing-only or track filter is active; choosing
            // it clears both and reloads page 1.
            if (filteredTrack != null || missingOnly) { labels.add("Alle Titel"); commands.add(() -> { filteredTrack = null; missingOnly = false; loadEntries(1); }); }
            // The edit, missing, reorder and delete options appear only when the playlist is owned
            // and its kind is "fixed".
            if (item.optBoolean("owned") && "fixed".equals(item.optString("kind"))) {
                labels.add("Playlist bearbeiten"); commands.add(() -> editor.edit(item, null));
                labels.add("Fehlende Titel"); commands.add(() -> { missingOnly = true; filteredTrack = null; editingOrder = false; loadEntries(1); });
                // The label reflects editingOrder when the dialog is built. Choosing it toggles
                // reorder mode, clears the filters and reloads page 1.
                labels.add(editingOrder ? "Reihenfolge fertig" : "Reihenfolge ändern"); commands.add(() -> { editingOrder = !editingOrder; missingOnly = false; filteredTrack = null; loadEntries(1); });
                // After deletion the panel returns to the catalog.
                labels.add("Playlist löschen"); commands.add(() -> editor.delete(item, () -> select(null)));
            }
            // No dialog is shown when no option applies.
            if (!labels.isEmpty()) new AlertDialog.Builder(getContext()).setTitle(open.name)
                .setItems(labels.toArray(new String[0]), (d, index) -> commands.get(index).run()).show();
        });
    }
    /** Returns false when the owning sheet must use its ordinary Back behaviour. */
    boolean back() { if (!opened) return false; if (selected != null) select(null); else dismiss(); return true; }
    /**
     * Hides the panel but keeps the loader, editor and catalog, so open() works again. The version
     * bump drops pending loads.
     */
    void dismiss() { if (!opened) return; opened = false; selected = null; main.removeCallbacks(refresh); version++; setVisibility(GONE); hideDetail.run(); }
    /**
     * Permanent shutdown: every entry point checks closed. Both counters are bumped so pending
     * entry, live and catalog callbacks do nothing.
     */
    void close() { closed = true; if (editor != null) editor.dismiss(); main.removeCallbacks(refresh); version++; catalogVersion++; }

    /** Periodically reloads Cava Live while it is open. */
    private void refreshLive() {
        // Ends the polling loop by not reposting once LIVE is no longer the open view.
        if (!opened || selected != LIVE || closed) return;
        // Skips the reload while a start is in progress or the panel is not on screen, but keeps
        // polling.
        if (!starting && isShown()) loadLive(); main.postDelayed(refresh, 15_000);
    }

    /** Reloads the live view or the catalog when the playback state changes. */
    void playbackChanged() {
        // Builds a fingerprint of the playback state. With sonos enabled it is the window
        // identity; otherwise it joins run id, state, mode and upcoming count, such as "local:" +
        // runId + ":" + state + ":" + mode + ":3".
        String next = sonos.enabled() ? "sonos:" + sonos.windowIdentity()
            : "local:" + local.confirmedRunId() + ":" + local.state() + ":" + local.mode() + ":" + local.upcoming().size();
        // The first call only records the key (had is false), so it never triggers a catalog
        // refresh.
        if (next.equals(playbackKey)) return; boolean had = playbackKey != null; playbackKey = next;
        if (opened && selected == LIVE && !starting) loadLive();
        // While the panel is closed, a real change refreshes the catalog so the tiles' last-played
        // order follows playback. Any key containing "LOADING" is skipped.
        if (had && !opened && !next.contains("LOADING")) refreshCatalog();
    }

    /**
     * One row per catalog playlist, with an icon only when iconResource is nonzero. Clicking a row
     * selects it, and pinned rows are labelled "System".
     */
    private void renderCatalog() {
        content.removeAllViews(); setFeedback("");
        for (Playlist playlist : catalog) {
            LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(46)); row.setPadding(dp(8), dp(4), dp(8), dp(4));
            if (playlist.iconResource != 0) { ImageView art = new ImageView(getContext()); art.setImageResource(playlist.iconResource); art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); LayoutParams artLayout = new LayoutParams(dp(26), dp(26)); artLayout.setMarginEnd(dp(8)); row.addView(art, artLayout); }
            TextView name = label(15, TEXT); name.setText(playlist.name); row.addView(name, new LayoutParams(0, -2, 1));
            if (PINNED.contains(playlist)) { TextView system = label(12, MUTED); system.setText("System"); row.addView(system); }
            row.setFocusable(true); row.setOnClickListener(v -> select(playlist)); content.addView(row, new LayoutParams(-1, -2));
        }
    }

    /**
     * Loads a page and scrolls back to the top.
     */
    private void loadEntries(int page) { loadEntries(page, false); }
    private void loadEntries(int page, boolean keepScroll) {
        // Captures the playlist and, when keepScroll is set, the current offset, so a reload after
        // an edit keeps the user's place.
        Playlist open = selected; int restoreScroll = keepScroll ? scroll.getScrollY() : 0;
        entriesPage = page; int request = ++version; setFeedback("Wird geladen …");
        // The query carries the page number, plus missing=true in missing-only mode and a trackId
        // when filtered to one track.
        loader.request("/playlists/" + open.id + "/entries?page=" + page + (missingOnly ? "&missing=true" : "") + (filteredTrack != null ? "&trackId=" + filteredTrack : ""), null, (data, authorizationChanged) -> {
            // Dropped if the panel closed or a newer load or view switch bumped version.
            if (!current(request)) return;
            if (data == null) { setFeedback("Diese Playlist konnte nicht geladen werden."); return; }
            try {
                content.removeAllViews(); setFeedback("");
                JSONArray entries = data.getJSONArray("entries");
                boolean editable = canPlay.getAsBoolean() && data.optBoolean("editable");
                // An empty page beyond the first, for example after removing the last entry on the
                // final page, jumps to the last page, computed as the ceiling of total/limit.
                // Total 41 with limit 20 gives (41+19)/20 = 3; total 0 gives max(1, 0) = 1.
                if (entries.length() == 0 && page > 1) { loadEntries(Math.max(1, (data.getInt("total") + data.getInt("limit") - 1) / data.getInt("limit"))); return; }
                // Charts show a points column; this is its heading.
                if (open == CHARTS && entries.length() > 0) { TextView scoreHeading = label(12, MUTED); scoreHeading.setText("Punkte"); scoreHeading.setGravity(Gravity.END); scoreHeading.setPadding(0, dp(4), dp(48), dp(2)); content.addView(scoreHeading, new LayoutParams(-1, -2)); }
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject entry = entries.getJSONObject(index);
                    boolean unavailable = "missing".equals(entry.optString("availability"));
                    boolean offline = "offline".equals(entry.optString("availability"));
                    // A row can start playback only if playing is allowed, it has a trackId, it is
                    // neither missing nor offline, and it is not hidden globally or in the
                    // playlist.
                    boolean startable = canPlay.getAsBoolean() && !entry.isNull("trackId") && !unavailable && !offline && !entry.optBoolean("globalHidden") && !entry.optBoolean("playlistHidden");
                    Runnable start = startable ? () -> startStored(open, entry) : null;
                    // Rows with a null trackId become plain, unclickable placeholders.
                    if (entry.isNull("trackId")) addRow("Titel nicht zugänglich", null, null, false);
                    else { LibraryScreen.LibraryItem track = LibraryScreen.readTrack(getContext(), entry, "trackId"); addTrackRow(track, start, false, open == CHARTS ? entry : null); }
                    // The row just added: the track row, or the placeholder.
                    View entryView = content.getChildAt(content.getChildCount() - 1);
                    // Warnings are added as separate views below the row; only missing rows are
                    // tinted.
                    if (unavailable || offline) {
                        if (unavailable) entryView.setBackgroundColor(0xFF382818);
                        TextView warning = label(13, unavailable ? 0xFFFFBC78 : MUTED); warning.setText(unavailable ? "⚠ Beim letzten Scan nicht gefunden" : "Quelle vorübergehend nicht erreichbar"); content.addView(warning);
                    }
                    if (editable) {
                        // Uses the revision from this page's response, then reloads the same page
                        // keeping the scroll position, but only if this playlist is still open.
                        // The reload happens whatever error value the callback receives.
                        Runnable remove = () -> editor.remove(open.id, entry.optString("entryId"), data.optLong("revision"), error -> { if (selected == open) loadEntries(entriesPage, true); });
                        // Track rows offer removal through their overflow menu; placeholder rows
                        // get a visible button instead.
                        if (entryView instanceof PlaylistTrackRow) ((PlaylistTrackRow) entryView).removeEntry = remove; else content.addView(button("Aus dieser Playlist entfernen", remove));
                        // Placeholder and track rows are both LinearLayouts, so both get a move
                        // handle in reorder mode.
                        if (editingOrder && entryView instanceof LinearLayout) {
                            Button move = button("↕", () -> editor.move(open.id, entry, data, () -> { if (selected == open) loadEntries(entriesPage, true); }));
                            move.setContentDescription("Eintrag verschieben"); ((LinearLayout) entryView).addView(move, new LayoutParams(dp(48), dp(48)));
                            // Absolute 1-based position of this entry across pages; page 3 with
                            // limit 20 and index 4 gives 40 + 4 + 1 = 45.
                            int position = (page - 1) * data.optInt("limit") + index + 1;
                            // A long press starts a drag that carries the entryId as its local
                            // state.
                            move.setOnLongClickListener(v -> v.startDragAndDrop(ClipData.newPlainText("Playlist-Eintrag", entry.optString("entryId")), new View.DragShadowBuilder(v), entry.optString("entryId"), 0));
                            // Dropping onto a row moves the dragged entry to that row's position.
                            // Returning true only for drags whose local state is a String makes
                            // the row accept just these drags.
                            entryView.setOnDragListener((target, event) -> { if (event.getAction() == android.view.DragEvent.ACTION_DROP && event.getLocalState() instanceof String) editor.moveTo(open.id, (String) event.getLocalState(), data.optLong("revision"), position, () -> { if (selected == open) loadEntries(entriesPage, true); }); return event.getLocalState() instanceof String; });
                        }
                    }
                }
                // Shown only for an empty first page; an empty later page has already redirected
                // above.
                if (entries.length() == 0) addRow("Diese Playlist ist leer.", null, null, false);
                if (page > 1) content.addView(button("Vorherige Seite", () -> loadEntries(page - 1)));
                // "Next page" appears while entries remain beyond this page; limit 20, page 2 and
                // total 41 gives 40 < 41, so it shows.
                if (data.getInt("limit") * page < data.getInt("total")) content.addView(button("Nächste Seite", () -> loadEntries(page + 1)));
                // The offset is restored after layout, because the rows were just replaced. It is
                // skipped if a newer load has taken over.
                if (keepScroll) scroll.post(() -> { if (current(request)) scroll.scrollTo(0, restoreScroll); });
                else scroll.scrollTo(0, 0);
            } catch (JSONException error) { setFeedback("Diese Playlist konnte nicht geladen werden."); }
        });
    }

    /** A track's curation status changed on any screen; keep this open playlist truthful. */
    void ratingChanged(String trackId, LibraryScreen.TrackRating rating) {
        // Updates matching rows in place first, so the change is visible before any reload.
        boolean changedEntry = false;
        for (int index = 0; index < content.getChildCount(); index++) if (content.getChildAt(index) instanceof PlaylistTrackRow) {
            PlaylistTrackRow row = (PlaylistTrackRow) content.getChildAt(index);
            if (trackId.equals(row.track.trackId)) { changedEntry = true; row.track.rating = rating; row.paintRating(); }
        }
        // LIVE is always reloaded. A stored playlist is reloaded on its current page, keeping the
        // scroll position, only if one of its rows showed the track, so server flags such as
        // hidden are fetched again.
        if (opened && selected == LIVE) loadLive();
        else if (changedEntry && opened && selected != null) loadEntries(entriesPage, true);
    }

    /**
     * Takes a version token. With sonos enabled it queries the plain window; otherwise it queries
     * the local window with the run id while local playback is playing or paused.
     */
    private void loadLive() {
        int request = ++version; boolean sonosOutput = sonos.enabled();
        String activeRun = (local.state() == LocalPlayback.State.PLAYING || local.state() == LocalPlayback.State.PAUSED) ? local.confirmedRunId() : null;
        String path = sonosOutput ? WINDOW : WINDOW + "?local=true" + (activeRun == null ? "" : "&localRunId=" + activeRun);
        // Called only for local output, before the request is sent.
        if (!sonosOutput) local.fillWindow();
        loader.request(path, null, (data, authorizationChanged) -> {
            if (!current(request)) return;
            // A null response renders as an empty object, so every section shows its empty message
            // rather than an error.
            try { renderLive(data == null ? new JSONObject() : data, sonosOutput, activeRun); } catch (JSONException error) { setFeedback("Cava Live konnte nicht geladen werden."); }
        });
    }

    /** Reads a live-window track and attaches its playback source. */
    private LibraryScreen.LibraryItem liveTrack(JSONObject row, JSONObject origin) throws JSONException {
        // Reads the track under "id" and attaches the row's sourceContext as its playback context.
        LibraryScreen.LibraryItem track = LibraryScreen.readTrack(getContext(), row, "id"); track.playbackContext = origin; return track;
    }
    /**
     * Copies the item instead of changing the one held by local playback. Only the fields passed
     * here and relativePath carry over.
     */
    private LibraryScreen.LibraryItem localTrackWithSource(LibraryScreen.LibraryItem track, JSONObject origin) {
        LibraryScreen.LibraryItem copy = new LibraryScreen.LibraryItem(track.trackId, track.title, track.subtitle, track.cover, track.durationMs, track.rating);
        copy.relativePath = track.relativePath; copy.playbackContext = origin; return copy;
    }

    /** Renders the recent, current and upcoming sections of Cava Live. */
    private void renderLive(JSONObject data, boolean sonosOutput, String activeRun) throws JSONException {
        // Builds the "Recently played", "Now playing" and "Up next" sections in that order.
        content.removeAllViews(); setFeedback(""); heading("Zuletzt gehört");
        // Keyed by id, so server and local rows with the same id merge. Server rows go in first
        // and win, because local rows use putIfAbsent.
        Map<String, Previous> previous = new LinkedHashMap<>(); JSONArray recent = data.optJSONArray("recent");
        for (int index = 0; recent != null && index < recent.length(); index++) {
            JSONObject row = recent.getJSONObject(index); JSONObject track = row.getJSONObject("track"); String id = row.getString("id");
            previous.put(id, new Previous(id, liveTrack(track, row.optJSONObject("sourceContext")), row.getLong("startedAt"), null));
        }
        // Merge local playback history with the server's recent list.
        for (LocalPlayback.ConfirmedTrack row : local.recent()) {
            if (row.runId.equals(activeRun) && !sonosOutput) continue;    // The active local run is not yet history.
            LibraryScreen.LibraryItem track = localTrackWithSource(row.track, row.target.optJSONObject("sourceContext"));
            // Local rows keep their target, so they can be replayed without asking the server.
            previous.putIfAbsent(row.runId, new Previous(row.runId, track, row.startedAt, row.target));
        }
        // Ascending by start time, ties broken by id. The subList keeps the newest five, oldest
        // first; eight rows give subList(3, 8).
        List<Previous> sorted = new ArrayList<>(previous.values()); sorted.sort(Comparator.comparingLong((Previous row) -> row.time).thenComparing(row -> row.id));
        // A local row with a target restarts directly while sonos is disabled. Every other row
        // asks the server to resolve its "recent" id.
        for (Previous row : sorted.subList(Math.max(0, sorted.size() - 5), sorted.size()))
            addTrackRow(row.track, canPlay.getAsBoolean() ? () -> { if (row.target != null && !sonos.enabled()) startTarget(row.target, null); else resolveTarget("recent", row.id, null); } : null, false, null);
        if (sorted.isEmpty()) addRow("Noch keine gehörten Titel.", null, null, false);
        // With sonos, the server's current row is preferred. Otherwise the output's own track is
        // shown unless its state is ENDED.
        heading("Läuft gerade"); JSONObject current = data.optJSONObject("current"); LibraryScreen.LibraryItem currentTrack = sonosOutput ? sonos.track() : local.track();
        if (sonosOutput && current != null) { JSONObject track = current.getJSONObject("track"); addTrackRow(liveTrack(track, current.optJSONObject("sourceContext")), null, true, null); }
        else if (currentTrack != null && (sonosOutput ? sonos.state() : local.state()) != LocalPlayback.State.ENDED)
            addTrackRow(localTrackWithSource(currentTrack, sonosOutput ? sonos.sourceContext() : local.sourceContext()), null, true, null);
        else addRow("Gerade läuft kein Titel.", null, null, false);
        // Server upcoming rows are used only for sonos output; local output lists its own queue
        // instead.
        heading("Als Nächstes"); JSONArray upcoming = sonosOutput ? data.optJSONArray("upcoming") : null;
        List<LibraryScreen.LibraryItem> localUpcoming = sonosOutput ? Collections.emptyList() : local.upcoming();
        for (int index = 0; upcoming != null && index < upcoming.length(); index++) {
            JSONObject row = upcoming.getJSONObject(index); JSONObject track = row.getJSONObject("track");
            // Passes the current row so the server can check the expected run id and control
            // revision before resolving.
            addTrackRow(liveTrack(track, row.optJSONObject("sourceContext")), canPlay.getAsBoolean() ? () -> resolveTarget("upcoming", row.optString("id"), current) : null, false, null);
        }
        // Local upcoming tracks use their own context, falling back to the run's, and a click
        // jumps within the local queue without a server request.
        for (LibraryScreen.LibraryItem track : localUpcoming)
            addTrackRow(localTrackWithSource(track, track.playbackContext == null ? local.sourceContext() : track.playbackContext), canPlay.getAsBoolean() ? () -> local.jumpUpcoming(track) : null, false, null);
        if ((upcoming == null || upcoming.length() == 0) && localUpcoming.isEmpty()) addRow("Keine kommenden Titel.", null, null, false);
    }

    /**
     * Builds a library start request with a playlist sourceContext. With an entry it starts at
     * that entry's track and entry key; without one it starts the whole playlist. A missing
     * trackId, entryId or title throws and shows the playback error.
     */
    private void startStored(Playlist playlist, JSONObject entry) {
        try {
            JSONObject context = new JSONObject().put("version", 1).put("kind", "playlist").put("playlistId", playlist.id);
            JSONObject body = new JSONObject().put("sourceKind", "library").put("sourceContext", context);
            if (entry != null) body.put("trackId", entry.getString("trackId")).put("entryKey", entry.getString("entryId"))
                .put("track", new JSONObject().put("id", entry.getString("trackId")).put("title", entry.getString("title")).put("artist", entry.opt("artist")));
            startTarget(body, null);
        } catch (JSONException error) { playbackError(); }
    }

    /**
     * The starting flag blocks a second resolve while one is pending. The server turns a section
     * row into a start target, and the request body is then passed on as the confirmed
     * continuation.
     */
    private void resolveTarget(String section, String id, JSONObject expected) {
        if (starting) return;
        try {
            JSONObject body = new JSONObject().put("section", section).put("id", id);
            if (expected != null) body.put("expectedPlaybackRunId", expected.opt("playbackRunId")).put("expectedControlRevision", expected.opt("controlRevision"));
            // starting is cleared before the current() check, so it resets even when the response
            // is stale and ignored.
            starting = true; int request = version; loader.request(WINDOW + "/target", body, (target, authorizationChanged) -> { starting = false; if (!current(request)) return; if (target == null) playbackError(); else startTarget(target, body); });
        } catch (JSONException error) { playbackError(); }
    }

    /**
     * With sonos enabled the target is handed over directly, along with a parsed track when it has
     * one. Otherwise a sequence is fetched and started locally.
     */
    private void startTarget(JSONObject target, JSONObject confirmedContinuation) {
        if (starting) return;
        try {
            if (sonos.enabled()) {
                // Sonos starts the target itself.
                sonos.playPlaylistTarget(target.has("track") ? LibraryScreen.readSequenceTrack(getContext(), target) : null, target, confirmedContinuation); return;
            }
            // Uses the version at call time, so a view switch before the reply discards the
            // result.
            starting = true; int request = version; loader.request(WINDOW + "/sequence", target, (sequence, authorizationChanged) -> {
                starting = false; if (!current(request)) return;
                try { if (sequence == null) { playbackError(); return; }
                    JSONArray entries = sequence.getJSONArray("entries"); List<LibraryScreen.LibraryItem> tracks = new ArrayList<>();
                    for (int index = 0; index < entries.length(); index++) tracks.add(LibraryScreen.readSequenceTrack(getContext(), entries.getJSONObject(index)));
                    // An empty sequence counts as a failure, as does a null response.
                    if (tracks.isEmpty()) { playbackError(); return; }
                    // Rollover is enabled only for the "folder" source kind; a missing sourceKind
                    // throws and shows the playback error.
                    boolean rollover = "folder".equals(target.getString("sourceKind"));
                    local.startSequence(tracks, LocalPlayback.Continuation.sequencePage(sequence), rollover, target.getJSONObject("sourceContext"));
                } catch (JSONException error) { playbackError(); }
            });
        } catch (JSONException error) { playbackError(); }
    }

    /**
     * A response applies only while the panel is open, not closed, and no later request or view
     * switch has bumped version.
     */
    private boolean current(int request) { return opened && !closed && version == request; }
    private void playbackError() { setFeedback("Titel konnte nicht gestartet werden."); }
    /**
     * Empty text hides the label, so it takes no space.
     */
    private void setFeedback(String text) { feedback.setText(text); feedback.setVisibility(text.isEmpty() ? GONE : VISIBLE); }
    private void heading(String text) { TextView value = label(13, MUTED); value.setText(text); value.setPadding(dp(8), dp(10), 0, dp(2)); content.addView(value); }
    /**
     * Vertical text row with an optional secondary line. Playing rows get the green text and
     * highlight colour, and only rows with a click handler become focusable.
     */
    private void addRow(String primary, String secondary, Runnable click, boolean playing) {
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(VERTICAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(46)); row.setPadding(dp(8), dp(4), dp(8), dp(4));
        TextView name = label(15, playing ? GREEN : TEXT); name.setText(primary); row.addView(name);
        if (secondary != null && !secondary.isEmpty()) { TextView credit = label(12, MUTED); credit.setText(secondary); row.addView(credit); }
        if (playing) row.setBackgroundColor(CURRENT); if (click != null) { row.setFocusable(true); row.setOnClickListener(v -> click.run()); }
        content.addView(row, new LayoutParams(-1, -2));
    }
    /**
     * Can throw from the rank lookup for chart entries; the caller's catch then reports the page
     * as failed.
     */
    private void addTrackRow(LibraryScreen.LibraryItem track, Runnable click, boolean playing, JSONObject entry) throws JSONException {
        content.addView(new PlaylistTrackRow(track, click, playing, entry));
    }
    /**
     * A horizontal row holding an optional rank, title and artist, optional chart points, a status
     * icon and an overflow menu. The entry is non-null only for CHARTS rows.
     */
    private final class PlaylistTrackRow extends LinearLayout {
        private final LibraryScreen.LibraryItem track; private final boolean playing;
        /**
         * removeEntry is set by loadEntries after construction; the menu reads it at click time.
         */
        private final TextView name; private final ImageView status; private Runnable removeEntry;
        PlaylistTrackRow(LibraryScreen.LibraryItem track, Runnable click, boolean playing, JSONObject entry) throws JSONException {
            super(PlaylistBrowser.this.getContext()); this.track = track; this.playing = playing; setGravity(Gravity.CENTER_VERTICAL); setPadding(dp(8), 0, 0, 0);
            LinearLayout main = new LinearLayout(getContext()); main.setGravity(Gravity.CENTER_VERTICAL); main.setMinimumHeight(dp(48));
            if (entry != null) {
                // A chart entry without "rank" throws, which fails the whole page load.
                TextView rank = label(14, MUTED); rank.setText(String.valueOf(entry.getInt("rank"))); rank.setContentDescription("Platz " + rank.getText());
                main.addView(rank, new LayoutParams(dp(32), -2));
            }
            LinearLayout text = new LinearLayout(getContext()); text.setOrientation(VERTICAL);
            name = label(15, TEXT); name.setText(track.title); text.addView(name);
            if (!track.subtitle.isEmpty()) { TextView artist = label(12, MUTED); artist.setText(track.subtitle); text.addView(artist); }
            main.addView(text, new LayoutParams(0, -2, 1));
            if (entry != null) {
                TextView chartPoints = label(14, TEXT); chartPoints.setGravity(Gravity.END); chartPoints.setPadding(dp(6), 0, 0, 0);
                chartPoints.setText(ListeningStatsSheet.points(entry.optDouble("chartPoints"))); chartPoints.setContentDescription(chartPoints.getText() + " Chart-Punkte");
                main.addView(chartPoints, new LayoutParams(-2, -2));
            }
            if (click != null) main.setOnClickListener(v -> click.run());
            addView(main, new LayoutParams(0, -2, 1)); status = new ImageView(getContext()); addView(status, new LayoutParams(dp(20), dp(20)));
            // Builds the track menu on every click and adds a "Remove from this playlist" item
            // only when removeEntry has been set.
            ImageButton menu = new ImageButton(getContext(), null, android.R.attr.borderlessButtonStyle); menu.setImageResource(R.drawable.player_more); menu.setContentDescription(getContext().getString(R.string.track_menu)); menu.setOnClickListener(v -> { PopupMenu popup = trackMenu.apply(v, track); if (removeEntry != null) popup.getMenu().add("Aus dieser Playlist entfernen").setOnMenuItemClickListener(item -> { removeEntry.run(); return true; }); popup.show(); });
            addView(menu, new LayoutParams(dp(48), dp(48))); paintRating();
        }
        /**
         * The background shows the hidden state ahead of playing, while the title colour shows
         * playing ahead of hidden.
         */
        void paintRating() {
            boolean hidden = track.rating != null && track.rating.hidden; setBackgroundColor(hidden ? LibraryScreen.HIDDEN_TRACK_BACKGROUND : playing ? CURRENT : 0);
            name.setTextColor(playing ? GREEN : hidden ? LibraryScreen.HIDDEN_TRACK_TEXT : TEXT); LibraryScreen.paintTrackStatusIcon(status, hidden, track.rating != null && track.rating.favourite);
        }
    }
    /**
     * Merged recently played row; target is set only for local rows and is null for server rows.
     */
    private static final class Previous { final String id; final LibraryScreen.LibraryItem track; final long time; final JSONObject target; Previous(String id, LibraryScreen.LibraryItem track, long time, JSONObject target) { this.id = id; this.track = track; this.time = time; this.target = target; } }
    /**
     * Borderless button that keeps the given case instead of all caps.
     */
    private Button button(String text, Runnable click) { Button value = new Button(getContext(), null, android.R.attr.borderlessButtonStyle); value.setText(text); value.setTextColor(TEXT); value.setAllCaps(false); value.setOnClickListener(v -> click.run()); return value; }
    private TextView label(int size, int color) { TextView value = new TextView(getContext()); value.setTextSize(size); value.setTextColor(color); return value; }
    /**
     * Converts dp to pixels, rounded; 48 at density 2.75 gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
