/*
 * A folder browser for a music library, built entirely in code as a vertical strip: a source
 * picker, a breadcrumb row with an up button, a horizontally scrolling grid of directory chips
 * with an "All" dialog, and a separate footer for status, retry and sibling-folder buttons.
 * Navigation goes through open(), which resets paging state, clears the track list and asks the
 * Loader for the first page of the folder. The callback parses directories, files, sibling folders
 * and cursors, then feeds files to the TrackList and directories to the chips. Later pages of
 * tracks or directories reuse the same path with a cursor. The shared generation counter and the
 * active and closed flags decide whether a late response is still applied, and the loading flag
 * keeps paging requests from overlapping.
 */
package app.galladex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stays GONE until show() or reveal(). The footer is built here but never added to this layout;
 * footer() hands it to the caller to place.
 */
final class FolderNavigation extends LinearLayout {
    /**
     * Kinds passed to the Loader: ALL fetches the first page of both directories and files plus
     * siblings, TRACKS continues files only, DIRECTORIES continues directories only.
     */
    private static final String ALL = "all";
    private static final String TRACKS = "tracks";
    private static final String DIRECTORIES = "directories";
    private static final int BACKGROUND = 0xff101416;
    private static final int PANEL = 0xff1b2226;
    private static final int TEXT = 0xfff1f5f7;
    private static final int MUTED = 0xffa2adb6;
    private static final int UP_BACKGROUND = 0xff516674;
    private static final int ROW_DP = 44;
    private static final int DIRECTORY_GAP_DP = 6;

    /**
     * loadRoots passes null for every argument to request the source list. Folder pages pass the
     * root key, the path, a kind and a cursor, and the cursor is null on a first page.
     */
    interface Loader {
        void load(
                String rootId,
                String path,
                String kind,
                String cursor,
                LibraryScreen.Result result);
    }

    /**
     * reset() runs on every open, add() receives each page's file rows, and reveal() reports
     * whether the target track was found, given whether more pages remain.
     */
    interface TrackList {
        void reset();
        void add(JSONArray files) throws JSONException;
        boolean reveal(String trackId, String filePath, boolean more);
        void authorizationChanged();
    }

    /**
     * key is a root id for sources and a folder path for directories, siblings and breadcrumb
     * entries. label is what the choice dialogs show, and it differs from name only for sources
     * whose worker name differs.
     */
    private static final class Entry {
        final String key;
        final String name;
        final String label;

        Entry(String key, String name) {
            this(key, name, name);
        }

        Entry(String key, String name, String label) {
            this.key = key;
            this.name = name;
            this.label = label;
        }
    }

    private final Loader loader;
    private final TrackList tracks;
    private final Button source;
    private final LinearLayout pathRow;
    private final ImageButton up;
    private final TextView ancestors;
    private final TextView current;
    private final LinearLayout directoryRow;
    private final HorizontalScrollView scroll;
    private final LinearLayout chips;
    private final View leftFade;
    private final View rightFade;
    private final Button all;
    private final LinearLayout footer;
    private final Button status;
    private final LinearLayout siblingNavigation;
    private final TextView footerLocation;
    private final Button previous;
    private final Button next;
    private final List<Entry> roots = new ArrayList<>();
    private final List<Entry> directories = new ArrayList<>();

    /**
     * True between show() or reveal() and hide(). accept() drops responses while it is false.
     */
    private boolean active;
    /**
     * Set once by close() and never cleared, so every later response is dropped.
     */
    private boolean closed;
    private boolean loading;
    /**
     * Bumped by open(), hide() and loadRoots(). Each request captures the value, and a response
     * arriving after a bump is ignored.
     */
    private int generation;
    private Entry root;
    /**
     * Slash-separated folder path inside the current root; the empty string is the root's top
     * level.
     */
    private String path = "";
    private Entry previousSibling;
    private Entry nextSibling;
    /**
     * Continuation cursors for the current folder; null means there are no more pages of that
     * kind.
     */
    private String nextFile;
    private String nextDirectory;
    /**
     * After a failed directory page, stops scroll-triggered directory paging until a later page
     * succeeds or a new folder opens. The dialog's "more" row does not check it.
     */
    private boolean directoryFailed;
    /**
     * Action behind the status button. While it is set, nearTrackListEnd and the track-search
     * paging in loadPage do not load further.
     */
    private Runnable retry;
    /**
     * Track that reveal() asked for; while it is set, loadPage drives track paging itself and
     * nearTrackListEnd stays idle.
     */
    private TrackLocation targetTrack;
    private AlertDialog chooser;
    /**
     * Non-null only while the "All" directories dialog is open, so renderDirectoryChoices can
     * refresh its list as pages arrive.
     */
    private ArrayAdapter<String> directoryChoices;

    FolderNavigation(Context context, Loader loader, TrackList tracks) {
        super(context);
        this.loader = loader;
        this.tracks = tracks;
        setOrientation(VERTICAL);
        setVisibility(GONE);

        source = button();
        source.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        source.setCompoundDrawablePadding(dp(8));
        // renderLocation disables this button unless there is more than one source. Choosing a
        // source opens it at its top level.
        source.setOnClickListener(view -> showChoices(
                R.string.folder_choose_source,
                roots,
                entry -> open(entry, "")));
        addRow(source, 0);

        pathRow = new LinearLayout(context);
        pathRow.setGravity(Gravity.CENTER_VERTICAL);
        up = new ImageButton(context);
        up.setImageResource(R.drawable.folder_up);
        up.setScaleType(ImageView.ScaleType.CENTER);
        up.setPadding(0, 0, 0, 0);
        up.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33ffffff),
                buttonBackground(UP_BACKGROUND),
                null));
        up.setContentDescription(context.getString(R.string.folder_up));
        up.setTooltipText(context.getString(R.string.folder_up_tooltip));
        // Goes to the parent path, so "a/b" becomes "a" and "a" becomes "". It is disabled at the
        // top level.
        up.setOnClickListener(view -> open(root, parent(path)));
        pathRow.addView(up, new LayoutParams(dp(ROW_DP), dp(ROW_DP)));

        LinearLayout breadcrumb = new LinearLayout(context);
        breadcrumb.setGravity(Gravity.CENTER_VERTICAL);
        breadcrumb.setPadding(dp(8), 0, 0, 0);
        breadcrumb.setOnClickListener(view -> showPath());
        breadcrumb.setFocusable(true);
        ancestors = text();
        ancestors.setTextColor(MUTED);
        // Caps the ancestor text at 38% of the screen width so the bold current-folder name keeps
        // the remaining space.
        ancestors.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 38 / 100);
        breadcrumb.addView(ancestors, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        current = text();
        current.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        breadcrumb.addView(current, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        pathRow.addView(breadcrumb, new LayoutParams(0, dp(ROW_DP), 1));
        addRow(pathRow, 8);

        directoryRow = new LinearLayout(context);
        directoryRow.setBaselineAligned(false);
        // The frame stacks the scroll view and the two fade strips from edge() on top of each
        // other.
        FrameLayout viewport = new FrameLayout(context);
        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        chips = new LinearLayout(context);
        scroll.addView(chips, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        viewport.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        leftFade = edge(viewport, Gravity.START, GradientDrawable.Orientation.LEFT_RIGHT);
        rightFade = edge(viewport, Gravity.END, GradientDrawable.Orientation.RIGHT_LEFT);
        directoryRow.addView(viewport, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        all = button();
        all.setText(R.string.folder_all);
        all.setContentDescription(context.getString(R.string.folder_all_directories));
        all.setOnClickListener(view -> showDirectories());
        LayoutParams allParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(ROW_DP));
        allParams.setMarginStart(dp(DIRECTORY_GAP_DP));
        directoryRow.addView(all, allParams);
        addRow(directoryRow, 8);
        // chipWidth depends on the scroll view's width, so a width change resizes every column.
        // updateEdges is posted so it runs after this layout pass has settled.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                for (int i = 0; i < chips.getChildCount(); i++) {
                    View child = chips.getChildAt(i);
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    params.width = chipWidth();
                    child.setLayoutParams(params);
                }
            }
            scroll.post(this::updateEdges);
        });
        // Loads the next directory page when scrolled close to the end of the strip.
        scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
            updateEdges();
            // Only forward scrolls count. For example, with chips 1000 px wide, scrollX at 600 and
            // a 350 px viewport, 50 px remain, which is within dp(80) at density 1, so the next
            // page loads.
            if (
                    scrollX > oldX
                            && nextDirectory != null
                            && !directoryFailed
                            && !loading
                            && chips.getWidth() - scrollX - scroll.getWidth() <= dp(80)
            ) loadPage(DIRECTORIES, nextDirectory);
        });

        footer = new LinearLayout(context);
        footer.setOrientation(VERTICAL);
        status = button();
        status.setBackgroundColor(BACKGROUND);
        status.setTextColor(MUTED);
        // Does nothing unless showStatus stored an action, and showStatus also disables the button
        // in that case.
        status.setOnClickListener(view -> {
            if (retry != null) retry.run();
        });
        footer.addView(status, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        siblingNavigation = new LinearLayout(context);
        siblingNavigation.setOrientation(VERTICAL);
        siblingNavigation.setPadding(dp(8), dp(8), dp(8), dp(8));
        footerLocation = text();
        footerLocation.setGravity(Gravity.CENTER);
        footerLocation.setTextColor(MUTED);
        siblingNavigation.addView(footerLocation, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout siblingButtons = new LinearLayout(context);
        siblingButtons.setPadding(0, dp(6), 0, 0);
        siblingButtons.setBaselineAligned(false);
        previous = siblingButton(Gravity.START);
        // Sibling entries carry a path under the same root, so openSibling reopens the current
        // root at that path.
        previous.setOnClickListener(view -> openSibling(previousSibling));
        siblingButtons.addView(previous, new LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        next = siblingButton(Gravity.END);
        next.setOnClickListener(view -> openSibling(nextSibling));
        LayoutParams nextParams = new LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nextParams.setMarginStart(dp(6));
        siblingButtons.addView(next, nextParams);
        siblingNavigation.addView(siblingButtons, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        footer.addView(siblingNavigation, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts hidden; showStatus decides whether the footer shows a status line, sibling
        // buttons or both.
        footer.setVisibility(GONE);
    }

    View footer() { return footer; }

    /**
     * Empty string when no source has been chosen yet.
     */
    String playbackRoot() {
        return root == null ? "" : root.key;
    }

    String playbackPath() { return path; }

    /**
     * Bundles the root, the path and the current next-file cursor for LocalPlayback; null before
     * any root is chosen.
     */
    LocalPlayback.Continuation playbackContinuation() {
        return root == null ? null : LocalPlayback.Continuation.folder(
                root.key,
                path,
                nextFile);
    }

    /**
     * The first call loads the source list. Later calls reopen the current root and path, which
     * reloads from the first page and resets the track list.
     */
    void show() {
        active = true;
        setVisibility(VISIBLE);
        if (root == null) loadRoots();
        else open(root, path);
    }

    /**
     * Changes on every open, hide and roots load, so two readings that differ show that navigation
     * happened in between.
     */
    int navigationVersion() { return generation; }

    /**
     * If the source is already known, opens its folder directly with the target. Otherwise the
     * source list loads first and its callback opens the folder. The track itself is looked for
     * after pages arrive in loadPage.
     */
    void reveal(String rootId, String folderPath, String filePath, String trackId) {
        active = true;
        setVisibility(VISIBLE);
        TrackLocation target = new TrackLocation(rootId, folderPath, filePath, trackId);
        for (Entry source : roots) {
            if (source.key.equals(rootId)) {
                open(source, folderPath, target);
                return;
            }
        }
        loadRoots(target);
    }

    /**
     * Bumping generation here drops any in-flight response. With active now false, showStatus(0,
     * null) hides the status line, the sibling buttons and the footer.
     */
    void hide() {
        active = false;
        generation++;
        targetTrack = null;
        loading = false;
        dismissChooser();
        setVisibility(GONE);
        showStatus(0, null);
    }

    /**
     * Besides hiding, forgets sources, directories, chips, location and cursors, so the next
     * show() starts again from loadRoots.
     */
    void reset() {
        hide();
        roots.clear();
        directories.clear();
        chips.removeAllViews();
        root = null;
        path = "";
        nextSibling = null;
        previousSibling = null;
        nextFile = null;
        nextDirectory = null;
    }

    /**
     * After this, accept() rejects every response, even if show() is called again.
     */
    void close() {
        closed = true;
        reset();
    }

    /**
     * Does nothing while a reveal search is running or while a failed page waits for the user to
     * tap retry.
     */
    void nearTrackListEnd() {
        if (
                active
                        && !loading
                        && targetTrack == null
                        && retry == null
                        && nextFile != null
        ) loadPage(TRACKS, nextFile);
    }

    private void loadRoots() {
        loadRoots(null);
    }

    /**
     * Parses a "workers" array whose items each hold a "roots" array. Only enabled roots become
     * entries, labelled with both names when the root and worker names differ. A target opens its
     * matching source; otherwise the first source opens, or a no-sources status is shown.
     */
    private void loadRoots(TrackLocation target) {
        int version = ++generation;
        targetTrack = target;
        nextSibling = null;
        previousSibling = null;
        loading = true;
        showStatus(R.string.folder_loading, null);
        renderLocation();
        loader.load(null, null, null, null, (response, authorizationChanged) -> {
            if (!accept(version, authorizationChanged)) return;
            loading = false;
            // A null response counts as a failure. The retry reloads with the same target.
            if (response == null) {
                showStatus(R.string.folder_load_failed, () -> loadRoots(target));
                return;
            }
            try {
                List<Entry> visible = new ArrayList<>();
                JSONArray workers = response.getJSONArray("workers");
                for (int index = 0; index < workers.length(); index++) {
                    JSONObject worker = workers.getJSONObject(index);
                    JSONArray sources = worker.getJSONArray("roots");
                    for (int sourceIndex = 0; sourceIndex < sources.length(); sourceIndex++) {
                        JSONObject source = sources.getJSONObject(sourceIndex);
                        if (source.getBoolean("enabled")) {
                            String name = source.getString("name");
                            String workerName = worker.getString("name");
                            String label = name.equals(workerName)
                                    ? name
                                    : getResources().getString(
                                            R.string.folder_source_label,
                                            name,
                                            workerName);
                            visible.add(new Entry(
                                    source.getString("id"),
                                    name,
                                    label));
                        }
                    }
                }
                // The list is replaced only after the whole response parsed, so a JSON error
                // leaves the previous sources in place.
                roots.clear();
                roots.addAll(visible);
                if (target != null) {
                    for (Entry source : roots) {
                        if (source.key.equals(target.rootId)) {
                            open(source, target.folderPath, target);
                            return;
                        }
                    }
                    // The target's source is not among the enabled roots, so the search ends here.
                    targetTrack = null;
                    showStatus(R.string.folder_track_location_missing, null);
                } else if (!roots.isEmpty()) {
                    open(roots.get(0), "");
                } else {
                    showStatus(R.string.folder_no_sources, null);
                }
            } catch (JSONException error) {
                showStatus(R.string.folder_load_failed, () -> loadRoots(target));
            }
        });
    }

    private void open(Entry selected, String selectedPath) {
        open(selected, selectedPath, null);
    }

    /**
     * Ignores taps while the sibling buttons are hidden.
     */
    private void openSibling(Entry sibling) {
        if (sibling != null && siblingNavigation.getVisibility() == VISIBLE) {
            open(root, sibling.key);
        }
    }

    /**
     * generation is bumped first so any response still in flight for the old folder is ignored.
     * Paging state, chips and tracks are then cleared before the first ALL page is requested.
     */
    private void open(Entry selected, String selectedPath, TrackLocation target) {
        generation++;
        targetTrack = target;
        dismissChooser();
        root = selected;
        path = selectedPath;
        previousSibling = null;
        nextSibling = null;
        nextFile = null;
        nextDirectory = null;
        directoryFailed = false;
        directories.clear();
        // Returns the strip to its start so the new folder's first chips are visible.
        scroll.scrollTo(0, 0);
        chips.removeAllViews();
        tracks.reset();
        renderLocation();
        loadPage(ALL, null);
    }

    /**
     * Captures generation without bumping it, so continuation pages of the same folder are
     * accepted, while any open or hide in between invalidates them. Directory pages skip the
     * loading status so the track status stays as it is.
     */
    private void loadPage(String kind, String cursor) {
        int version = generation;
        loading = true;
        if (!DIRECTORIES.equals(kind)) showStatus(R.string.folder_loading, null);
        // If the "All" dialog is open, its last row now reads as loading.
        renderDirectoryChoices();
        loader.load(root.key, path, kind, cursor, (response, authorizationChanged) -> {
            if (!accept(version, authorizationChanged)) return;
            try {
                // Treating a null response as a parse error lets both failures share the catch
                // block below.
                if (response == null) throw new JSONException("Missing folder page");
                List<Entry> loadedDirectories = new ArrayList<>();
                JSONArray directoryRows = response.getJSONArray("directories");
                for (int index = 0; index < directoryRows.length(); index++) {
                    JSONObject row = directoryRows.getJSONObject(index);
                    loadedDirectories.add(new Entry(
                            row.getString("path"),
                            row.getString("name")));
                }
                JSONArray fileRows = response.getJSONArray("files");
                // On a DIRECTORIES page requested with cursor "c1", a returned nextDirectory of
                // "c1" throws. On other kinds the value need not advance, and a TRACKS page never
                // uses it.
                String loadedNextDirectory = cursor(
                        response,
                        "nextDirectory",
                        cursor,
                        DIRECTORIES.equals(kind));
                String loadedNextFile = cursor(
                        response,
                        "nextFile",
                        cursor,
                        TRACKS.equals(kind));
                // Only the first page of a folder carries siblings; continuation pages keep the
                // values read here.
                if (ALL.equals(kind)) {
                    JSONObject siblings = response.getJSONObject("siblings");
                    previousSibling = readSibling(siblings, "previous");
                    nextSibling = readSibling(siblings, "next");
                }
                // ALL and TRACKS pages feed files. The no-tracks message appears only when the
                // first page is empty, and a later empty TRACKS page just clears the status.
                if (!DIRECTORIES.equals(kind)) {
                    tracks.add(fileRows);
                    // nextFile is set before showStatus, because showStatus reads it to decide
                    // whether the sibling buttons show.
                    nextFile = loadedNextFile;
                    showStatus(ALL.equals(kind) && fileRows.length() == 0
                            ? R.string.folder_no_tracks
                            : 0,
                            null);
                }
                // ALL and DIRECTORIES pages feed directories; a successful page lifts the
                // scroll-paging block.
                if (!TRACKS.equals(kind)) {
                    nextDirectory = loadedNextDirectory;
                    directoryFailed = false;
                    appendDirectories(loadedDirectories);
                }
            } catch (JSONException error) {
                // A directory failure shows a toast rather than the status line, leaving the track
                // status and its retry untouched.
                if (DIRECTORIES.equals(kind)) {
                    directoryFailed = true;
                    Toast.makeText(
                            getContext(),
                            R.string.folder_load_failed,
                            Toast.LENGTH_SHORT).show();
                } else {
                    showStatus(R.string.folder_load_failed, () -> loadPage(kind, cursor));
                }
            } finally {
                // Runs on success and failure alike, so the loading flag never stays set, and the
                // rows and dialog reflect the new directory count and cursor.
                loading = false;
                renderLocation();
                renderDirectoryChoices();
            }
            // Keeps paging through tracks until the requested track is found or the folder ends.
            if (!DIRECTORIES.equals(kind) && retry == null && targetTrack != null) {
                if (tracks.reveal(targetTrack.trackId, targetTrack.filePath, nextFile != null)) {
                    targetTrack = null;
                } else if (nextFile != null) {
                    loadPage(TRACKS, nextFile);
                } else {
                    // The last page arrived without a match.
                    targetTrack = null;
                    showStatus(R.string.folder_track_location_missing, null);
                }
            }
        });
    }

    /**
     * A JSON null means there is no sibling in that direction. A missing key makes get() throw,
     * which fails the whole page.
     */
    private static Entry readSibling(JSONObject siblings, String direction)
            throws JSONException {
        if (siblings.get(direction) == JSONObject.NULL) return null;
        JSONObject sibling = siblings.getJSONObject(direction);
        return new Entry(sibling.getString("path"), sibling.getString("name"));
    }

    // Rejects a missing or empty cursor, and one that does not advance on a continuation page.
    private static String cursor(
            JSONObject response,
            String field,
            String currentCursor,
            boolean mustAdvance) throws JSONException {
        if (!response.has(field)) {
            throw new JSONException("Missing " + field);
        }
        // An explicit null ends paging, while an absent field is treated as malformed.
        if (response.isNull(field)) return null;
        String cursor = response.getString(field);
        if (cursor.isEmpty() || mustAdvance && cursor.equals(currentCursor)) {
            throw new JSONException("Invalid " + field);
        }
        return cursor;
    }

    /**
     * Drops every response after close(). A response under a changed authorization tells the
     * track list and is dropped. Any other response is used only while the view is shown and no
     * navigation has bumped the generation since its request.
     */
    private boolean accept(int version, boolean authorizationChanged) {
        if (closed) return false;
        if (authorizationChanged) {
            tracks.authorizationChanged();
            return false;
        }
        return active && version == generation;
    }

    /**
     * Zero hides the status line. A non-null action switches to the retry wording and enables the
     * button. Sibling buttons show only once all tracks are loaded, nothing is loading or failed,
     * and at least one sibling exists. The footer hides only when it has neither status nor
     * siblings.
     */
    private void showStatus(int text, Runnable action) {
        retry = action;
        status.setVisibility(text == 0 ? GONE : VISIBLE);
        if (text != 0) {
            status.setText(action == null
                    ? getResources().getString(text)
                    : getResources().getString(R.string.folder_retry, getResources().getString(text)));
        }
        status.setEnabled(action != null);
        boolean siblings = active
                && root != null
                && text != R.string.folder_loading
                && action == null
                && nextFile == null
                && (previousSibling != null || nextSibling != null);
        siblingNavigation.setVisibility(siblings ? VISIBLE : GONE);
        footer.setVisibility(text == 0 && !siblings ? GONE : VISIBLE);
        if (siblings) {
            footerLocation.setText(tail(path));
            renderSibling(previous, previousSibling, R.string.folder_previous_directory);
            renderSibling(next, nextSibling, R.string.folder_next_directory);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the empty half, so the remaining button stays on its own
     * side with weight 1.
     */
    private void renderSibling(Button button, Entry sibling, int labelResource) {
        button.setVisibility(sibling == null ? View.INVISIBLE : VISIBLE);
        button.setEnabled(sibling != null);
        button.setText(sibling == null
                ? ""
                : getResources().getString(labelResource, sibling.name));
    }

    /**
     * The source picker gets a chevron and is enabled only with more than one source. The
     * directory row is 44dp tall for one row and 2 × 44 + 6 = 94dp for two, and it is hidden with
     * no directories. "All" is hidden when at most two directories exist and no more pages remain.
     */
    private void renderLocation() {
        source.setText(root == null
                ? getResources().getString(R.string.folder_source)
                : root.label);
        source.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                roots.size() > 1 ? R.drawable.folder_chevron : 0,
                0);
        source.setEnabled(roots.size() > 1);
        source.setContentDescription(source.getText());
        pathRow.setVisibility(root == null ? GONE : VISIBLE);
        directoryRow.setVisibility(directories.isEmpty() ? GONE : VISIBLE);
        ViewGroup.LayoutParams directoryParams = directoryRow.getLayoutParams();
        int directoryHeight = directoryRows() * dp(ROW_DP)
                + (directoryRows() - 1) * dp(DIRECTORY_GAP_DP);
        if (directoryParams.height != directoryHeight) {
            directoryParams.height = directoryHeight;
            directoryRow.setLayoutParams(directoryParams);
        }
        all.setVisibility(directories.size() <= 2 && nextDirectory == null ? GONE : VISIBLE);
        if (root == null) return;
        String parent = parent(path);
        // For path "a/b/c", parent is "a/b", so the ancestors read "… › b › " and current reads
        // "c". For "a", the ancestors read the root name followed by " › ". For "" they are empty
        // and current shows the root name.
        ancestors.setText(path.isEmpty()
                ? ""
                : (parent.isEmpty() ? root.name : "… › " + tail(parent)) + " › ");
        current.setText(path.isEmpty() ? root.name : tail(path));
        up.setEnabled(!path.isEmpty());
        up.setAlpha(up.isEnabled() ? 1 : 0.42f);
        View breadcrumb = (View) current.getParent();
        breadcrumb.setEnabled(!path.isEmpty());
        // Spells out the whole path for accessibility, for example root name › a › b.
        breadcrumb.setContentDescription(getResources().getString(
                R.string.folder_path_description,
                path.isEmpty() ? root.name : root.name + " › " + path.replace("/", " › ")));
    }

    /**
     * Up to two directories fit in one row; three or more switch the grid to two rows.
     */
    private int directoryRows() {
        return directories.size() <= 2 ? 1 : 2;
    }

    /**
     * Chips fill columns top to bottom: index i goes into column i / rows at row i % rows. If the
     * row count changes, for instance from two directories to five, every chip is rebuilt from
     * index 0. Otherwise only new entries are added; with two rows, an appended index 5 is row 1
     * and joins the existing column 2.
     */
    private void appendDirectories(List<Entry> loaded) {
        int previousRows = directoryRows();
        int first = directories.size();
        directories.addAll(loaded);
        if (previousRows != directoryRows()) {
            chips.removeAllViews();
            first = 0;
        }
        int rows = directoryRows();
        for (int index = first; index < directories.size(); index++) {
            int row = index % rows;
            LinearLayout column;
            if (row == 0) {
                column = new LinearLayout(getContext());
                column.setOrientation(VERTICAL);
                LayoutParams columnParams = new LayoutParams(chipWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                if (index > 0) columnParams.setMarginStart(dp(DIRECTORY_GAP_DP));
                chips.addView(column, columnParams);
            } else {
                column = (LinearLayout) chips.getChildAt(index / rows);
            }
            Entry entry = directories.get(index);
            Button chip = button();
            chip.setText(entry.name);
            chip.setOnClickListener(view -> open(root, entry.key));
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ROW_DP));
            if (row > 0) params.topMargin = dp(DIRECTORY_GAP_DP);
            column.addView(chip, params);
        }
        scroll.post(this::updateEdges);
    }

    /**
     * Sizes columns so about 2.24 fit across the viewport, leaving the next one partly visible. At
     * density 1 with a 360 px viewport, (360 − 12) / 2.24 = 155.36 rounds to 155. Before layout
     * the width is 0, so the 78dp minimum applies.
     */
    private int chipWidth() {
        return Math.max(dp(78), Math.round((scroll.getWidth() - dp(12)) / 2.24f));
    }

    /**
     * Each fade shows only on a side that still has content to scroll to.
     */
    private void updateEdges() {
        leftFade.setVisibility(scroll.canScrollHorizontally(-1) ? VISIBLE : INVISIBLE);
        rightFade.setVisibility(scroll.canScrollHorizontally(1) ? VISIBLE : INVISIBLE);
    }

    /**
     * Lists the root, then every prefix of the path: for "a/b" the entries are "", "a" and "a/b".
     * renderLocation disables the breadcrumb at the top level.
     */
    private void showPath() {
        List<Entry> ancestors = new ArrayList<>();
        ancestors.add(new Entry("", root.name));
        String collected = "";
        for (String part : path.split("/")) {
            collected = collected.isEmpty() ? part : collected + "/" + part;
            ancestors.add(new Entry(collected, part));
        }
        showChoices(R.string.folder_path, ancestors, entry -> open(root, entry.key));
    }

    /**
     * Closes any open chooser first, so at most one dialog is tracked. The tapped index maps back
     * into the same entries list.
     */
    private void showChoices(int title, List<Entry> entries, Consumer<Entry> choose) {
        dismissChooser();
        String[] labels = entries.stream().map(entry -> entry.label).toArray(String[]::new);
        chooser = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setItems(labels, (dialog, selected) ->
                        choose.accept(entries.get(selected)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dockChooser();
    }

    /**
     * The adapter is kept in a field so directory pages that arrive while the dialog is open
     * refresh its list. The click listener is set on the list view after show(), once the dialog
     * has built it.
     */
    private void showDirectories() {
        dismissChooser();
        directoryChoices = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_1);
        renderDirectoryChoices();
        chooser = new AlertDialog.Builder(getContext())
                .setTitle(R.string.folder_all_directories)
                .setAdapter(directoryChoices, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dockChooser();
        chooser.getListView().setOnItemClickListener((parent, view, position, id) -> {
            // Positions past the directories can only be the trailing "more" row, which loads the
            // next page unless a request is already running.
            if (position < directories.size()) {
                open(root, directories.get(position).key);
            } else if (!loading && nextDirectory != null) {
                loadPage(DIRECTORIES, nextDirectory);
            }
        });
    }

    /**
     * Docks the chooser at the bottom at full width; it does nothing if the dialog has no window.
     */
    private void dockChooser() {
        Window window = chooser.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void renderDirectoryChoices() {
        if (directoryChoices == null) return;
        // Turning off per-change notification batches the clear and the adds into the single
        // notify at the end.
        directoryChoices.setNotifyOnChange(false);
        directoryChoices.clear();
        for (Entry entry : directories) directoryChoices.add(entry.name);
        if (nextDirectory != null) {
            directoryChoices.add(getResources().getString(
                    loading ? R.string.folder_loading
                            : R.string.folder_more_directories));
        }
        directoryChoices.notifyDataSetChanged();
    }

    /**
     * Dropping the adapter as well makes renderDirectoryChoices a no-op until the dialog is opened
     * again.
     */
    private void dismissChooser() {
        if (chooser != null) chooser.dismiss();
        chooser = null;
        directoryChoices = null;
    }

    /**
     * Every top-level row gets the fixed ROW_DP height plus the given top margin in dp.
     */
    private void addRow(View view, int topDp) {
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(ROW_DP));
        params.topMargin = dp(topDp);
        addView(view, params);
    }

    /**
     * Starts from the borderless style and then replaces the background with a rounded panel. Zero
     * minimum widths let short labels shrink to fit their chips.
     */
    private Button button() {
        Button view = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        view.setTextColor(TEXT);
        view.setTextSize(14);
        view.setAllCaps(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setMinimumWidth(0);
        view.setMinWidth(0);
        view.setBackground(buttonBackground(PANEL));
        return view;
    }

    /**
     * Sibling buttons allow two lines for longer folder names and are at least 48dp tall.
     */
    private Button siblingButton(int gravity) {
        Button view = button();
        view.setSingleLine(false);
        view.setMaxLines(2);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(48));
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        return view;
    }

    private GradientDrawable buttonBackground(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(8));
        return drawable;
    }

    private TextView text() {
        TextView view = new TextView(getContext());
        view.setTextColor(TEXT);
        view.setTextSize(14);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * A 15dp strip fading from the background colour to the same colour at zero alpha, so the fade
     * has no colour shift. It starts invisible until updateEdges runs.
     */
    private View edge(FrameLayout viewport, int gravity, GradientDrawable.Orientation orientation) {
        View view = new View(getContext());
        view.setBackground(new GradientDrawable(orientation, new int[] { BACKGROUND, 0x00101416 }));
        view.setVisibility(INVISIBLE);
        viewport.addView(view, new FrameLayout.LayoutParams(
                dp(15),
                ViewGroup.LayoutParams.MATCH_PARENT,
                gravity));
        return view;
    }

    /**
     * Rounds to whole pixels; at density 2.625, dp(44) is 115.5, which rounds to 116.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * "a/b/c" gives "c"; a value without a slash comes back whole.
     */
    private static String tail(String value) {
        return value.substring(value.lastIndexOf('/') + 1);
    }

    /**
     * "a/b/c" gives "a/b"; for "a", lastIndexOf returns -1 and Math.max turns it into "".
     */
    private static String parent(String value) {
        return value.substring(0, Math.max(0, value.lastIndexOf('/')));
    }

    /**
     * Target from reveal(): rootId and folderPath choose the folder to open, and trackId and
     * filePath go to TrackList.reveal on each loaded page.
     */
    private static final class TrackLocation {
        final String rootId;
        final String folderPath;
        final String filePath;
        final String trackId;

        TrackLocation(String rootId, String folderPath, String filePath, String trackId) {
            this.rootId = rootId;
            this.folderPath = folderPath;
            this.filePath = filePath;
            this.trackId = trackId;
        }
    }
}
