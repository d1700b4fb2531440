/*
 * Builds one Android view that holds the whole library screen. It has a paged track, artist and
 * album browser with @field search filters and suggestions, a folder flow run by FolderNavigation,
 * an Audible flow, a playlist browser, and a mini player that follows either local or Sonos
 * playback. Typed search goes through updateSearch, which either shows suggestions or calls
 * enqueue. enqueue posts dispatch on the main Handler, and the loader's answer passes through
 * readPage and replaceItems to the adapter. Version counters and the closed flag make late
 * callbacks drop themselves. Covers load on a two-thread pool into a byte-sized LruCache, and
 * close() unregisters listeners and stops that pool.
 */
package app.galladex.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LibraryScreen extends LinearLayout {
    /**
     * Opaque ARGB colours shared by every view built here. BACKGROUND also serves as the text
     * colour inside the white search field and on selected pills, so changing it changes both.
     */
    private static final int BACKGROUND = 0xFF101416;
    private static final int PANEL = 0xFF1B2226;
    private static final int TEXT = 0xFFF1F5F7;
    private static final int MUTED = 0xFFA2ADB6;
    private static final int GREEN = 0xFF38D16F;
    private static final int LINE = 0xFF303B42;
    private static final int MENU_SIZE_DP = 48;
    /**
     * Package-visible colours for tracks whose rating is hidden: row background, status icon tint
     * and title text, used by LibraryRow.paintSelection and paintTrackStatusIcon.
     */
    static final int HIDDEN_TRACK_BACKGROUND = 0xFF252C31;
    static final int HIDDEN_TRACK_ICON = 0xFFD94B5F;
    static final int HIDDEN_TRACK_TEXT = 0xFFBAC4CC;
    private static final int HEADER_GROUP_GAP_DP = 14;
    private static final int PILL_HEIGHT_DP = 36;
    /**
     * Quiet period after typing. A non-exhausted updateSearch waits this long before running its
     * suggestion request, and enqueue uses it for free-text or year changes, so each keystroke
     * re-posts and only the last one fires.
     */
    private static final long SEARCH_DELAY_MS = 350;
    private final Loader loader;
    private final SuggestionsLoader suggestionsLoader;
    private final RatingSaver ratingSaver;
    private final SourceLocationLoader sourceLocationLoader;
    private final ArtworkSaver artworkSaver;
    private final CoverLoader<Bitmap> thumbnailLoader;
    private final Supplier<CoverSession> coverSession;
    private final Runnable signOut;
    private final LocalPlayback playback;
    private final SonosPlayback sonos;
    /**
     * Cover bitmaps keyed by their cover string, limited by bytes rather than by count because
     * sizeOf returns getByteCount. The budget is 16 × 1024 × 1024 = 16,777,216 bytes, so 200×200
     * ARGB_8888 thumbnails (160,000 bytes each) fit about 104 at once before the least recently
     * used are evicted.
     */
    private final LruCache<String, Bitmap> covers = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Cover keys with a load in flight. loadCover uses the boolean result of add to refuse a
     * second request for the same key, and resetAuthorization clears the set so loads dropped by
     * an authorization change can start again.
     */
    private final Set<String> loadingCovers = new HashSet<>();
    /**
     * Cover keys whose last load produced no bitmap. They are skipped until replaceItems clears
     * the set, or until renderPlayback removes the key because it became the selected track's
     * cover.
     */
    private final Set<String> failedCovers = new HashSet<>();
    private final Map<Section, TextView> sectionTabs = new EnumMap<>(Section.class);
    /**
     * Rows backing LibraryAdapter. replaceItems swaps them as a whole for library pages, while the
     * folder TrackList appends to them in place.
     */
    private final List<LibraryItem> items = new ArrayList<>();
    private final LibraryAdapter adapter;
    /**
     * Main-thread handler that carries the debounced dispatch, the delayed suggestion request and
     * the results of background cover loads back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Held as one Runnable instance so that removeCallbacks can cancel an earlier debounced
     * dispatch before a new one is posted.
     */
    private final Runnable dispatch = this::dispatch;
    /**
     * Two worker threads for cover thumbnails and artwork detail. close() shuts the pool down with
     * shutdownNow, which interrupts running loads.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    private final LinearLayout libraryHeader;
    private final LinearLayout flowBar;
    private final TextView libraryTab;
    private final TextView folderTab;
    private final TextView audibleTab;
    private final LinearLayout libraryControls;
    private final LinearLayout playlistShortcuts;
    private final FolderNavigation folderNavigation;
    private final AudibleScreen audibleScreen;
    private final PlaylistBrowser playlistBrowser;
    private final EditText search;
    private final Button clear;
    private final ImageButton voiceButton;
    private final LinearLayout searchFilters;
    private final LinearLayout searchSuggestions;
    private final Button backToLibraryList;
    private final Map<String, LibrarySearch.Choice> searchChoices = new LinkedHashMap<>();
    /**
     * Free search text remembered per section, so switching sections and coming back restores what
     * was typed there.
     */
    private final Map<Section, String> searchTexts = new EnumMap<>(Section.class);
    /**
     * Back stack of search snapshots. openLibrarySection pushes to the head, goBackInLibrary polls
     * from the head, and resetAuthorization clears it.
     */
    private final ArrayDeque<SearchLocation> searchHistory = new ArrayDeque<>();
    /**
     * Artist choice carried into the next section opened with openLibrarySection. It is reset from
     * the visible Artist filter on each completed updateSearch.
     */
    private LibrarySearch.Choice confirmedArtist;
    private final Button previous;
    private final Button next;
    private final TextView pages;
    private final TextView status;
    private final Button retry;
    private final ListView list;
    private final Player player;
    /**
     * Kept as one instance so that close() can remove the same listener from both LocalPlayback
     * and SonosPlayback.
     */
    private final LocalPlayback.Listener playbackListener = this::renderPlayback;
    private String displayName;
    private boolean canRate;
    private Section section = Section.TRACKS;
    private boolean folderMode;
    private boolean audibleMode;
    /**
     * query is the latest requested criteria; loadedQuery belongs to the page currently shown.
     * pager enables paging only when the two are equal. sourceContext and continuation use
     * loadedQuery, so playback follows what is on screen.
     */
    private LibrarySearch.Criteria query = LibrarySearch.Criteria.EMPTY;
    private LibrarySearch.Criteria loadedQuery = LibrarySearch.Criteria.EMPTY;
    private int page = 1;
    private int totalPages = 1;
    /**
     * Each enqueue and each setFlow increments requestVersion. dispatch copies the value it sends
     * into runningVersion, and a response is applied only if its captured version still equals
     * requestVersion.
     */
    private int requestVersion;
    private int runningVersion;
    /**
     * Incremented by replaceItems. Each LibraryRow stores the value when bound, and cover loading
     * and painting only touch rows whose stored value matches, so recycled rows from an old list
     * are ignored.
     */
    private int coverVersion;
    /**
     * running is true while one loader call is outstanding. pending records that a newer request
     * arrived meanwhile, so the outstanding callback dispatches again when it returns.
     */
    private boolean running;
    private boolean pending;
    /**
     * loading stays true from enqueue until the matching response arrives. hasPage tells pager and
     * sessionStatus whether a page has been read for the current list.
     */
    private boolean loading;
    private boolean hasPage;
    /**
     * Page asked for by the last enqueue, kept apart from page, which comes from the server
     * response. Retry and reloadActiveFlow re-request this value.
     */
    private int requestedPage = 1;
    private PopupWindow drawer;
    private LibraryItem selectedTrack;
    private AlertDialog coverDialog;
    private AlertDialog settingsDialog;
    private AlertDialog outputDialog;
    private ListeningStatsSheet listeningStatsSheet;
    private TrackInformationSheet trackInformationSheet;
    private PlaylistBrowser.Loader playlistLoader;
    private OutputPicker outputPicker;
    /**
     * Number of cover thumbnail loads started by loadCover and not yet posted back.
     * loadVisibleCovers starts new loads only while this is below two.
     */
    private int activeCovers;
    /**
     * Incremented by resetAuthorization. Background cover, stats and information results compare
     * it with the value captured at their start and are dropped when it changed.
     */
    private int authorizationVersion;
    /**
     * Incremented whenever a pending source reveal must be forgotten (flow changes, Audible,
     * authorization reset). A reveal response is used only if its captured number is still
     * current.
     */
    private int sourceLocationRequest;
    private boolean savingRating;
    /**
     * True while code writes the search field, so the TextWatcher does not start a second
     * updateSearch in the middle of one.
     */
    private boolean settingSearch;
    /**
     * Delayed suggestion lookup that may still be posted. cancelSuggestions removes it and
     * increments suggestionVersion, so a lookup already sent is ignored when it answers.
     */
    private Runnable suggestionRequest;
    private int suggestionVersion;
    /**
     * Scroll snapshot set by goBackInLibrary and used once by readPage to put the list back where
     * it was; any new criteria or section opening clears it.
     */
    private SearchLocation restoreScroll;
    /**
     * Set by close(). Every asynchronous callback checks it first, because loaders and the image
     * pool may still answer after the screen is closed.
     */
    private boolean closed;
    /**
     * Builds the view tree top to bottom: flow bar, header (playlist shortcuts, section tabs,
     * search row, filter chips, suggestions, pager, folder navigation, status), list, Audible
     * screen, playlist browser and player. It then registers playback listeners and requests the
     * first track page, so the finished screen must later be passed to close().
     */
    LibraryScreen(Context context, SonosPlayback sonos, String account, Loader loader,
                  SuggestionsLoader suggestionsLoader, FolderNavigation.Loader folderLoader,
                  SourceLocationLoader sourceLocationLoader, RatingSaver ratingSaver,
                  Supplier<CoverSession> coverSession, Runnable signOut, ArtworkSaver artworkSaver,
                  CoverLoader<Bitmap> thumbnailLoader) {
        super(context);
        displayName = account;
        this.loader = loader;
        this.suggestionsLoader = suggestionsLoader;
        this.ratingSaver = ratingSaver; this.sourceLocationLoader = sourceLocationLoader; this.artworkSaver = artworkSaver; this.thumbnailLoader = thumbnailLoader;
        this.coverSession = coverSession; this.signOut = signOut;
        playback = LocalPlayback.get(context);
        this.sonos = sonos;
        setOrientation(VERTICAL);
        setBackgroundColor(BACKGROUND);
        // Applies the stored keep-screen-on setting to this view; openSettings later reads it back
        // through getKeepScreenOn for its switch.
        ScreenOnPreference.restore(this);

        libraryHeader = new LinearLayout(context);
        libraryHeader.setOrientation(VERTICAL);
        libraryHeader.setPadding(dp(12), 0, dp(12), 0);

        flowBar = row();
        flowBar.setPadding(dp(16), dp(6), dp(16), 0);
        ImageButton menu = new ImageButton(context, null, android.R.attr.borderlessButtonStyle);
        menu.setImageResource(R.drawable.galladex_menu_icon);
        menu.setScaleType(ImageView.ScaleType.CENTER);
        menu.setPadding(0, 0, 0, 0);
        menu.setContentDescription(context.getString(R.string.account_menu));
        flowBar.addView(menu, new LinearLayout.LayoutParams(dp(MENU_SIZE_DP), dp(MENU_SIZE_DP)));
        menu.setOnClickListener(view -> openDrawer());

        FlowPills flowPills = new FlowPills(context, dp(PILL_HEIGHT_DP));
        LinearLayout.LayoutParams flowPillsParams = new LinearLayout.LayoutParams(
                0, dp(PILL_HEIGHT_DP), 1);
        flowPillsParams.setMarginStart(dp(6));
        flowBar.addView(flowPills, flowPillsParams);
        LinearLayout pills = flowPills.row();
        // pill leaves every pill that starts unselected disabled. The folder, Audible and section
        // pills are therefore re-enabled right after creation, while the story pill keeps that
        // disabled state.
        libraryTab = pill(pills, R.string.library_flow, true, GREEN);
        libraryTab.setOnClickListener(view -> selectFlow(false));
        folderTab = pill(pills, R.string.folder_flow, false, GREEN);
        folderTab.setEnabled(true);
        folderTab.setOnClickListener(view -> selectFlow(true));
        audibleTab = pill(pills, R.string.audible_flow, false, GREEN);
        // The Audible pill stays hidden until setAudible reports the service as available;
        // showAudible also refuses to switch while it is hidden.
        audibleTab.setVisibility(GONE); audibleTab.setEnabled(true);
        audibleTab.setOnClickListener(view -> showAudible());
        // Story bleibt sichtbar, ist aber nicht wählbar.
        TextView story = pill(pills, R.string.story_flow, false, GREEN);
        story.setTextColor(MUTED);
        addView(flowBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        libraryControls = new LinearLayout(context);
        libraryControls.setOrientation(VERTICAL);
        addSpaced(libraryHeader, libraryControls, 0);

        playlistShortcuts = new LinearLayout(context);
        playlistShortcuts.setOrientation(VERTICAL);
        playlistShortcuts.setPadding(dp(4), 0, dp(4), 0);
        addSpaced(libraryControls, playlistShortcuts, 0);

        LinearLayout tabs = row();
        // One pill per Section value, in enum order. Each pill is enabled explicitly because pill
        // disables the unselected ones, and the map lets prepareSection restyle them all later.
        for (Section value : Section.values()) {
            TextView tab = pill(tabs, value.label, value == section, Color.WHITE);
            tab.setEnabled(true);
            tab.setOnClickListener(view -> selectSection(value));
            sectionTabs.put(value, tab);
        }
        addSpaced(libraryControls, tabs, HEADER_GROUP_GAP_DP);

        LinearLayout searchRow = row();
        searchRow.setBackground(box(Color.WHITE, 6, 0));
        search = new EditText(context);
        search.setSingleLine(true); search.setTextSize(16); search.setTextColor(BACKGROUND);
        search.setHintTextColor(LINE); search.setHint(section.hint); search.setPadding(dp(12), 0, 0, 0);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps raw input at 1024 characters. updateSearch applies its own stricter limit of 200
        // characters to the free text and to each filter value.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(48), 1));
        clear = iconButton("×", R.string.clear_search); clear.setTextSize(18); clear.setTextColor(LINE);
        // Clearing sets the text to empty, which goes through the TextWatcher and updateSearch
        // like typing does, so the list reloads without a separate call.
        clear.setVisibility(INVISIBLE); clear.setOnClickListener(v -> search.setText(""));
        searchRow.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        voiceButton = new ImageButton(context, null, android.R.attr.borderlessButtonStyle);
        voiceButton.setImageResource(R.drawable.library_microphone);
        voiceButton.setImageTintList(ColorStateList.valueOf(LINE));
        voiceButton.setScaleType(ImageView.ScaleType.CENTER);
        voiceButton.setPadding(0, 0, 0, 0);
        voiceButton.setContentDescription(context.getString(R.string.voice_dialog_title));
        // Hidden until setVoiceAction supplies a handler.
        voiceButton.setVisibility(GONE);
        searchRow.addView(voiceButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addSpaced(libraryControls, searchRow, HEADER_GROUP_GAP_DP);

        searchFilters = row();
        searchFilters.setVisibility(GONE);
        addSpaced(libraryControls, searchFilters, 4);
        searchSuggestions = new LinearLayout(context);
        searchSuggestions.setOrientation(VERTICAL);
        searchSuggestions.setVisibility(GONE);
        addSpaced(libraryControls, searchSuggestions, 4);

        LinearLayout nav = row();
        nav.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Shown by prepareSection only while searchHistory has an entry to return to.
        backToLibraryList = iconButton("‹", R.string.library_search_back);
        backToLibraryList.setVisibility(GONE); backToLibraryList.setOnClickListener(v -> goBackInLibrary());
        nav.addView(backToLibraryList, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Weighted empty view that pushes the page controls to the end of the row.
        nav.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        previous = iconButton("‹", R.string.previous_page); next = iconButton("›", R.string.next_page);
        pages = label(14, TEXT); pages.setGravity(Gravity.CENTER); pages.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        nav.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48))); nav.addView(pages, new LinearLayout.LayoutParams(-2, -2));
        nav.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Both buttons re-enqueue the current query with a neighbouring page and no delay; pager
        // keeps them disabled unless the shown page belongs to that query and nothing is loading.
        previous.setOnClickListener(view -> enqueue(query, page - 1, 0));
        next.setOnClickListener(view -> enqueue(query, page + 1, 0));
        addSpaced(libraryControls, nav, 0);

        // The folder flow feeds the same items list and adapter as the library pages through these
        // callbacks. reset empties it, add appends a batch, reveal centres a track, and
        // authorizationChanged resets the screen.
        folderNavigation = new FolderNavigation(
                context, folderLoader, new FolderNavigation.TrackList() {
                    @Override public void reset() {
                        replaceItems(new ArrayList<>());
                        list.setSelection(0);
                    }
                    @Override public void add(JSONArray source) throws JSONException {
                        List<LibraryItem> added = new ArrayList<>(source.length());
                        // Folder entries carry their identifier under "trackId", while library
                        // pages use "id", so readTrack takes the field name as an argument.
                        for (int index = 0; index < source.length(); index++)
                            added.add(readTrack(getContext(), source.getJSONObject(index), "trackId"));
                        // Appends instead of calling replaceItems, so coverVersion and
                        // failedCovers stay as they are and rows already bound keep their cover
                        // state.
                        items.addAll(added); refreshSelectedRating(added); adapter.notifyDataSetChanged();
                        // Posted so the list has laid out the new rows before the visible rows are
                        // scanned for covers and the near-end check asks for another batch.
                        list.post(() -> {
                            loadVisibleCovers(); loadMoreFolderTracks();
                        });
                    }
                    @Override public boolean reveal(String trackId, String relativePath,
                                                    boolean mayContinue) {
                        return revealFolderTrack(trackId, relativePath, mayContinue);
                    }
                    @Override public void authorizationChanged() {
                        resetAuthorization(); reloadActiveFlow();
                    }
                });
        addSpaced(libraryHeader, folderNavigation, 8);

        LinearLayout feedback = row();
        status = label(14, MUTED); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        retry = button(getResources().getString(R.string.retry), 14); retry.setTextColor(GREEN); retry.setMinHeight(dp(48));
        // Retries requestedPage rather than page, so after a failed page change the failed page is
        // requested again instead of the one still shown.
        retry.setOnClickListener(view -> enqueue(query, requestedPage, 0));
        feedback.addView(retry); addSpaced(libraryHeader, feedback, 0);

        list = new ListView(context); list.setDivider(null);
        // The folder navigation footer is added as a non-selectable list footer, so it scrolls
        // after the last row in every flow.
        list.addFooterView(folderNavigation.footer(), null, false);
        list.setItemsCanFocus(true);
        // Auf niedrigen Bildschirmen scrollt der Kopfbereich mit der Liste.
        if (getResources().getConfiguration().screenHeightDp < 520) {
            // As a list header, the header shifts list positions by getHeaderViewsCount(), which
            // is why centerFolderTrack and loadMoreFolderTracks add that count.
            list.addHeaderView(libraryHeader, null, false);
        } else {
            addView(libraryHeader, new LinearLayout.LayoutParams(-1, -2));
        }
        adapter = new LibraryAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) { }
            // Every scroll callback tries to fill free cover slots for newly visible rows and, in
            // the folder flow, asks for more tracks near the end.
            @Override public void onScroll(AbsListView view, int firstVisible, int visible, int total) {
                loadVisibleCovers();
                loadMoreFolderTracks();
            }
        });
        addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // The Audible screen gets a play handler, a reset that clears the book's state on both
        // outputs, read access to the shared cover cache and a trigger for loadVisibleCovers.
        audibleScreen = new AudibleScreen(
                context, this::playAudible,
                key -> {
                    playback.audibleReset(key);
                    sonos.audibleReset(key);
                }, covers::get, this::loadVisibleCovers);
        addView(audibleScreen, new LinearLayout.LayoutParams(-1, 0, 1));

        // The playlist browser receives the current rating permission as a supplier, a renderer
        // for the shortcut tiles, the row track menu, and two callbacks. The first hides the
        // library views when it opens; the second restores them, or the Audible screen, when it
        // closes.
        playlistBrowser = new PlaylistBrowser(
                context, playback, sonos, () -> canRate, this::renderPlaylistShortcuts,
                (anchor, track) -> trackMenu(anchor, track, false),
                () -> {
                    if (search.hasFocus()) finishSearchInput();
                    flowBar.setVisibility(GONE); libraryHeader.setVisibility(GONE); list.setVisibility(GONE);
                    audibleScreen.show(false);
                },
                () -> {
                    flowBar.setVisibility(VISIBLE);
                    libraryHeader.setVisibility(audibleMode ? GONE : VISIBLE);
                    list.setVisibility(audibleMode ? GONE : VISIBLE);
                    if (audibleMode) audibleScreen.show(true);
                });
        addView(playlistBrowser, new LinearLayout.LayoutParams(-1, 0, 1));
        // Fills the shortcut tiles from the pinned list until the browser reports its own list
        // through renderPlaylistShortcuts.
        renderPlaylistShortcuts(PlaylistBrowser.PINNED);

        player = new Player();
        addView(player, new LinearLayout.LayoutParams(-1, -2));
        // The same listener is registered on both outputs; renderPlayback then reads from
        // whichever one is enabled.
        playback.addListener(playbackListener);
        sonos.addListener(playbackListener);
        renderPlayback();

        // Gives focus to this container so that the search field does not start out focused.
        setFocusableInTouchMode(true); requestFocus();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                clear.setVisibility(text.length() == 0 ? INVISIBLE : VISIBLE);
                // Writes made by setSearchInput set settingSearch, which skips this call so that
                // code-driven text changes do not start another search pass.
                if (!settingSearch) updateSearch(false);
            }
            @Override public void afterTextChanged(Editable text) { }
        });
        // The keyboard search action runs an exhausted search, which asks for exact suggestions
        // first and queries without delay. The keyboard is hidden only if no suggestion list
        // stayed open to choose from.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            updateSearch(true);
            if (searchSuggestions.getVisibility() != VISIBLE) finishSearchInput();
            return true;
        });

        // First request: the tracks section with empty criteria on page 1; a zero delay still goes
        // through the main Handler.
        enqueue(LibrarySearch.Criteria.EMPTY, 1, 0);
    }

    /**
     * Rating controls in the player are enabled only when the account may rate and no rating save
     * is in flight.
     */
    void setAccount(String account, boolean ratingsAllowed) {
        displayName = account; canRate = ratingsAllowed;
        player.setRatingActionsEnabled(canRate && !savingRating);
    }

    /**
     * A null loader turns the Audible screen off. The flow bar's end padding is dropped while the
     * Audible pill shows.
     */
    void setAudible(boolean available, AudibleScreen.Loader loader, Runnable openWebAction) {
        audibleScreen.configure(available ? loader : null, openWebAction);
        audibleTab.setVisibility(available ? VISIBLE : GONE);
        flowBar.setPaddingRelative(dp(16), dp(6), available ? 0 : dp(16), 0);
        // Leaving Audible through selectFlow with the unchanged folder flag only restores the
        // library or folder views: setFlow returns false when the flag is the same, so nothing
        // reloads.
        if (!available && audibleMode) selectFlow(folderMode);
    }

    /**
     * Switches to the Audible view without touching folderMode, so leaving it later returns to the
     * same library or folder flow. Incrementing sourceLocationRequest makes any pending source
     * reveal ignore its answer.
     */
    private void showAudible() {
        if (audibleMode || audibleTab.getVisibility() != VISIBLE) return;
        sourceLocationRequest++;
        playlistBrowser.dismiss();
        if (search.hasFocus()) finishSearchInput();
        cancelSuggestions(); audibleMode = true; libraryHeader.setVisibility(GONE); list.setVisibility(GONE);
        paintFlows(); audibleScreen.show(true);
    }

    private void paintFlows() {
        stylePill(libraryTab, !audibleMode && !folderMode, GREEN);
        stylePill(folderTab, !audibleMode && folderMode, GREEN);
        stylePill(audibleTab, audibleMode, GREEN);
        TextView selected = audibleMode ? audibleTab : folderMode ? folderTab : libraryTab;
        // Posted so the pill has a size. The pill is scrolled into view only if it is still the
        // selected one when the post runs, which skips it after a rapid second switch.
        selected.post(() -> {
            if (selected.isSelected()) selected.requestRectangleOnScreen(
                    new Rect(0, 0, selected.getWidth(), selected.getHeight()), false);
        });
    }

    /**
     * Any flow switch forgets pending source reveals and closes the playlist browser; the new flow
     * is loaded only if setFlow reports an actual change of the folder flag.
     */
    private void selectFlow(boolean folder) { sourceLocationRequest++;
        playlistBrowser.dismiss();
        if (setFlow(folder)) reloadActiveFlow(); }

    /**
     * Leaves Audible first in every case, then returns false if the folder flag is already as
     * asked. On a real change it invalidates any library request in flight by incrementing
     * requestVersion, clears pending and the posted dispatch, empties the list, and hides folder
     * navigation when leaving the folder flow. Showing the new flow is left to the caller.
     */
    private boolean setFlow(boolean folder) {
        if (audibleMode) { audibleMode = false; audibleScreen.show(false);
            libraryHeader.setVisibility(VISIBLE); list.setVisibility(VISIBLE); paintFlows(); }
        if (folderMode == folder) return false;
        if (search.hasFocus()) finishSearchInput();
        cancelSuggestions();
        folderMode = folder;
        paintFlows();
        libraryControls.setVisibility(folder ? GONE : VISIBLE);
        requestVersion++; pending = false; hasPage = false; main.removeCallbacks(dispatch);
        feedback(0, false);
        replaceItems(new ArrayList<>());
        list.setSelection(0);
        if (!folder) folderNavigation.hide();
        return true;
    }

    private void revealTrackSource() {
        // Uses the source context of whichever output is enabled, so the player title reveals
        // where the track playing there came from.
        revealTrackSource(selectedTrack, sonos.enabled()
                ? sonos.sourceContext() : playback.sourceContext());
    }

    /**
     * Asks the server for the folder location of a track and opens the folder flow at that
     * location. A folder-flow context sends its rootId and filePath, falling back to the track's
     * own relativePath for an empty filePath. Other contexts send empty strings. For example, a
     * folder context with an empty filePath and a track path "a/b.mp3" sends "a/b.mp3".
     */
    private void revealTrackSource(LibraryItem track, JSONObject sourceContext) {
        if (closed || track == null || track.trackId == null) return;
        boolean folderContext = sourceContext != null
                && "folder-flow".equals(sourceContext.optString("flow"));
        String rootId = folderContext ? sourceContext.optString("rootId") : "";
        String filePath = folderContext ? sourceContext.optString("filePath") : "";
        if (folderContext && filePath.isEmpty()) filePath = track.relativePath;
        // The request number and the folder navigation version are captured now; the answer is
        // dropped if either changed before it arrives.
        int request = ++sourceLocationRequest;
        int navigationVersion = folderNavigation.navigationVersion();
        sourceLocationLoader.load(track.trackId, rootId, filePath, (response, authorizationChanged) -> {
            if (closed || request != sourceLocationRequest) return;
            if (authorizationChanged) {
                resetAuthorization(); reloadActiveFlow(); return;
            }
            // Eine zwischenzeitlich geänderte Ordnernavigation verwirft das Ergebnis dieser älteren Suche.
            if (navigationVersion != folderNavigation.navigationVersion()) return;
            // Both rootId and filePath must be non-empty to reveal anything. A null response means
            // the request failed, while a response without a usable location means the track has
            // no known location, and each gets its own toast.
            JSONObject location = response == null ? null : response.optJSONObject("location"); if (location == null
                    || location.optString("rootId").isEmpty() || location.optString("filePath").isEmpty()) {
                Toast.makeText(getContext(), response == null
                        ? R.string.folder_track_location_failed : R.string.folder_track_location_missing,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // setFlow(true) does nothing more than leave Audible when the folder flow is already
            // active, so reveal also works from within the folder flow.
            playlistBrowser.dismiss(); setFlow(true);
            folderNavigation.reveal(location.optString("rootId"),
                    location.optString("folderPath"), location.optString("filePath"), track.trackId);
        });
    }

    /**
     * Finds the row with the same trackId and relativePath and schedules centring it. It returns
     * true only in that case; false means the track is not loaded yet, or more rows should be
     * loaded first so it can be centred.
     */
    private boolean revealFolderTrack(String trackId, String relativePath, boolean canLoadMore) {
        for (int index = 0; index < items.size(); index++) {
            LibraryItem item = items.get(index);
            if (trackId.equals(item.trackId) && relativePath.equals(item.relativePath)) {
                // Solange noch nachgeladen werden kann, wird erst zentriert, wenn unter dem Ziel
                // genug Zeilen für eine halbe Bildschirmhöhe stehen.
                int available = Math.max(list.getHeight(),
                        getResources().getDisplayMetrics().heightPixels);
                // Example: with a 2000 px display and 56 dp rows at density 2.5 (140 px), half the
                // height is 1000 px. Seven rows below the target give 980 px, so the method waits
                // for more; eight rows give 1120 px and it centres.
                if (canLoadMore && (items.size() - index - 1) * dp(LibraryRow.MIN_HEIGHT_DP) < available / 2) return false;
                centerFolderTrack(item, index); return true;
            }
        }
        return false;
    }

    /**
     * Centres the row on the next frame, once the list has laid out its new data. The one-shot
     * pre-draw listener first checks that the screen is open, still in the folder flow and that
     * the same item sits at the index. It then measures a freshly bound row at the list's inner
     * width to learn its height.
     */
    private void centerFolderTrack(LibraryItem target, int index) {
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                list.getViewTreeObserver().removeOnPreDrawListener(this);
                if (closed || !folderMode || index >= items.size() || items.get(index) != target) return true;
                int width = list.getWidth() - list.getPaddingLeft() - list.getPaddingRight();
                int height = list.getHeight() - list.getPaddingTop() - list.getPaddingBottom();
                View row = adapter.getView(index, null, list);
                row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Example: inner height 1200 px and a 140 px row give an offset of (1200 − 140) /
                // 2 = 530 px from the top; a row taller than the list gives 0.
                int offset = Math.max(0, (height - row.getMeasuredHeight()) / 2);
                list.setSelectionFromTop(list.getHeaderViewsCount() + index, offset);
                // Returning false skips this frame, because the selection change relayouts the
                // list and the next frame already shows the centred row.
                return false;
            }
        });
        // Forces a draw pass so that the pre-draw listener runs even if nothing else changes.
        list.invalidate();
    }

    private void reloadActiveFlow() {
        // Reloads whichever flow is active: Audible reloads itself, the folder flow is shown again
        // through FolderNavigation, and the library re-requests the last requested page of the
        // current query.
        if (audibleMode) audibleScreen.reload(); else if (folderMode) folderNavigation.show();
        else enqueue(query, requestedPage, 0);
    }

    /**
     * In the folder flow, asks for the next batch once the last visible position is within five
     * rows of the end. Example: with one header and 40 items, it fires when position 36 or later
     * is visible. Positions count header views, hence the addition.
     */
    private void loadMoreFolderTracks() {
        if (folderMode && !items.isEmpty()
                && list.getLastVisiblePosition() >= list.getHeaderViewsCount() + items.size() - 5) {
            folderNavigation.nearTrackListEnd();
        }
    }

    /**
     * Tapping the tab that is already active does nothing; any other section opens without a scope
     * filter.
     */
    private void selectSection(Section value) {
        if (section == value) return;
        openLibrarySection(value, null, null);
    }

    /**
     * Switches the section state and empties the list, but requests nothing itself; callers
     * enqueue afterwards. The back button is shown whenever history holds a snapshot.
     */
    private void prepareSection(Section value) {
        cancelSuggestions();
        section = value;
        sectionTabs.forEach((tabSection, tab) -> stylePill(
                tab, tabSection == value, Color.WHITE));
        search.setHint(value.hint);
        backToLibraryList.setVisibility(searchHistory.isEmpty() ? GONE : VISIBLE);
        hasPage = false; replaceItems(new ArrayList<>());
    }

    /**
     * Saves the current search on the back stack, then opens targetSection with a new filter set:
     * the confirmed artist, if any, plus the optional scope field. A scope on Artist replaces the
     * carried artist.
     */
    private void openLibrarySection(Section targetSection, String scopeField,
                                    LibrarySearch.Choice scopeChoice) {
        if (search.hasFocus()) finishSearchInput();
        searchHistory.push(new SearchLocation());
        Map<String, LibrarySearch.Choice> nextChoices = new LinkedHashMap<>();
        if (confirmedArtist != null) nextChoices.put("Artist", confirmedArtist);
        if (scopeField != null) nextChoices.put(scopeField, scopeChoice);
        confirmedArtist = nextChoices.get("Artist");
        searchChoices.clear(); searchChoices.putAll(nextChoices);
        Map<String, String> nextTerms = new LinkedHashMap<>();
        nextChoices.forEach((field, choice) -> nextTerms.put(field, choice.title));
        restoreScroll = null; prepareSection(targetSection);
        // The Artists section with a confirmed artist shows no free text. Other sections reuse the
        // text remembered for them, with the chosen filter titles formatted into the input.
        setSearchInput(LibrarySearch.format(targetSection == Section.ARTISTS &&
                confirmedArtist != null ? "" : searchTexts.getOrDefault(targetSection, ""), nextTerms));
        // Parsed back from the field so that the criteria match exactly what the input now shows;
        // the first page is requested without delay.
        LibrarySearch.Parsed parsed = LibrarySearch.parse(search.getText().toString(), section.fields());
        showSearchFilters(parsed);
        enqueue(parsed.criteria(searchChoices), 1, 0);
    }

    /**
     * Handles one back step and reports whether it consumed it. The order is: the playlist
     * browser's own back, nothing in the folder flow, closing an open suggestion list, then the
     * search history. False means nothing here had a step to take back.
     */
    boolean goBackInLibrary() {
        if (playlistBrowser.back()) return true;
        if (folderMode) return false;
        // Offene Vorschläge werden vor dem Rücksprung in der Suchhistorie geschlossen.
        if (searchSuggestions.getVisibility() == VISIBLE) { cancelSuggestions(); return true; }
        SearchLocation location = searchHistory.poll(); if (location == null) return false;
        if (search.hasFocus()) finishSearchInput();
        confirmedArtist = location.artist;
        searchChoices.clear(); searchChoices.putAll(location.choices);
        searchTexts.put(location.section, location.freeText);
        // restoreScroll is set after prepareSection, so readPage can return the list to the saved
        // first row and offset once the saved page arrives.
        prepareSection(location.section); restoreScroll = location;
        setSearchInput(location.input);
        showSearchFilters(LibrarySearch.parse(location.input, section.fields()));
        // Requests the saved criteria and page directly instead of re-deriving them from the
        // input, so the restored list is the one that was left.
        enqueue(location.criteria, location.page, 0);
        return true;
    }

    private void setSearchInput(String value) {
        // Moves the cursor to the end. Because settingSearch silences the TextWatcher here,
        // callers that need a new search pass call updateSearch themselves.
        settingSearch = true; search.setText(value); search.setSelection(search.length());
        settingSearch = false;
    }

    private void cancelSuggestions() {
        // Incrementing the version makes an in-flight suggestion answer ignore itself, and
        // removing the posted request stops one that has not started yet.
        suggestionVersion++; if (suggestionRequest != null) main.removeCallbacks(suggestionRequest);
        suggestionRequest = null; searchSuggestions.removeAllViews();
        searchSuggestions.setVisibility(GONE);
    }

    /**
     * Central search pass, run on each edit and on explicit confirmation (exhausted true). It
     * validates the parsed input, offers field names after a bare @, resolves the first
     * unconfirmed filter value through suggestions, and only when every filter is confirmed builds
     * criteria and enqueues a query. Each pass starts by cancelling earlier suggestions.
     */
    private void updateSearch(boolean exhausted) {
        cancelSuggestions();
        LibrarySearch.Parsed parsed = LibrarySearch.parse(search.getText().toString(), section.fields());
        if (parsed.error != null
                || parsed.text.length() > 200
                || parsed.terms.values().stream().anyMatch(value -> value.length() > 200)) {
            showSuggestionMessage(parsed.error == null
                    ? "Search text is too long." : parsed.error);
            return;
        }
        // Drops confirmed choices whose @field no longer appears in the input, so deleting a
        // filter from the text also forgets its choice.
        searchChoices.keySet().retainAll(parsed.terms.keySet());
        // A trailing @ with a partial name offers the section's unused fields whose normalised
        // name starts with it. For example, "rock @al" with an Album field offers @Album, and
        // choosing it turns the input into "rock @Album: ".
        if (parsed.prefix != null) {
            List<String> fields = new ArrayList<>();
            for (String field : section.fields()) {
                if (!parsed.terms.containsKey(field)
                        && LibrarySearch.normalize(field).startsWith(LibrarySearch.normalize(parsed.prefix))) {
                    fields.add(field);
                }
            }
            showSearchOptions(fields, field -> "@" + field, field -> {
                String value = search.getText().toString();
                setSearchInput(value.substring(0, value.lastIndexOf('@')) + "@" + field + ": ");
                updateSearch(false);
            }, "Choose a filter");
            return;
        }
        // Jeder noch nicht bestätigte Filterwert lädt zuerst seine Vorschläge.
        for (Map.Entry<String, String> term : parsed.terms.entrySet()) {
            // Year needs no suggestion: a value that LibrarySearch.validYear accepts passes
            // straight through, any other value stops the pass with a hint.
            String field = term.getKey(), value = term.getValue();
            if (field.equals("Year")) {
                if (LibrarySearch.validYear(value)) continue;
                showSuggestionMessage("Enter a year with one to four digits.");
                return;
            }
            LibrarySearch.Choice currentChoice = searchChoices.get(field);
            // A field whose confirmed choice still has the same name is done; anything else loses
            // its old choice and needs a new lookup.
            if (currentChoice != null && LibrarySearch.sameName(currentChoice.title, value)) continue;
            searchChoices.remove(field);
            if (value.isEmpty()) {
                showSuggestionMessage("Enter a " + LibrarySearch.normalize(field) + " name.");
                return;
            }
            // Suggestions are narrowed only by Year and by filters already confirmed, so
            // unconfirmed text in other fields does not restrict the lookup.
            Map<String, String> scopedTerms = new LinkedHashMap<>(parsed.terms);
            scopedTerms.keySet().removeIf(key -> !key.equals("Year") && !searchChoices.containsKey(key));
            LibrarySearch.Parsed scopedParsed = new LibrarySearch.Parsed("", null, null, scopedTerms);
            LibrarySearch.Criteria scope = scopedParsed.criteria(searchChoices);
            // Captures the suggestion version (this local shadows the field of the same name), so
            // that a later cancelSuggestions invalidates this lookup.
            int requestVersion = suggestionVersion;
            suggestionRequest = () -> loadSuggestions(
                    parsed, field, value, exhausted, scope == null ? LibrarySearch.Criteria.EMPTY
                            : scope, requestVersion);
            // Confirmation looks up at once, while typing waits SEARCH_DELAY_MS; the
            // cancelSuggestions at the start of the next pass removes a lookup that is still
            // waiting.
            if (exhausted) {
                suggestionRequest.run();
            } else {
                main.postDelayed(suggestionRequest, SEARCH_DELAY_MS);
            }
            // Only the first unconfirmed field is handled per pass. Committing its suggestion
            // calls updateSearch again, which then moves on to the next field or to the query.
            return;
        }
        LibrarySearch.Choice visibleArtist = searchChoices.get("Artist");
        // uncommittedArtist marks the Artists section when a confirmed artist existed but the
        // input now has no Artist filter and no text, meaning the artist filter was just removed.
        boolean artistPage = section == Section.ARTISTS, uncommittedArtist = artistPage
                && confirmedArtist != null && visibleArtist == null && parsed.text.isEmpty();
        // The typed text is remembered for the section unless the Artists section is filtered by
        // an artist with no text, or the artist filter was just removed. In the latter case the
        // text remembered before comes back into the field.
        if ((!artistPage || visibleArtist == null || !parsed.text.isEmpty()) && !uncommittedArtist) {
            searchTexts.put(section, parsed.text);
        }
        String freeText = artistPage && visibleArtist != null
                ? "" : searchTexts.getOrDefault(section, "");
        confirmedArtist = visibleArtist;
        // On confirmation, or when the remembered text differs from what is typed, the input is
        // rewritten with the confirmed titles in place of the typed values. A typed artist name
        // therefore becomes the exact title of its chosen suggestion.
        if (exhausted || !freeText.equals(parsed.text)) {
            parsed.terms.replaceAll((field, value) -> searchChoices.containsKey(field)
                    ? searchChoices.get(field).title : value);
            setSearchInput(LibrarySearch.format(freeText, parsed.terms));
        }
        showSearchFilters(parsed);
        LibrarySearch.Criteria newCriteria = new LibrarySearch.Parsed(
                freeText, null, null, parsed.terms).criteria(searchChoices);
        // The delay is zero on confirmation, on a just-removed artist, or when only confirmed
        // filters changed with no free text and no Year. Otherwise it is SEARCH_DELAY_MS, so
        // typing "abc" waits 350 ms after the last key while committing a suggestion queries at
        // once.
        if (!newCriteria.equals(query)) {
            restoreScroll = null;
            enqueue(newCriteria, 1, exhausted || uncommittedArtist || (freeText.isEmpty()
                    && !parsed.terms.containsKey("Year")) ? 0 : SEARCH_DELAY_MS);
        } else if (exhausted && loading) {
            main.removeCallbacks(dispatch);
            dispatch();
        }
    }

    /**
     * Fetches suggestions for one filter value and either commits a single exact match or lists
     * the choices. Answers for an old suggestion version are dropped, and an authorization change
     * resets the screen.
     */
    private void loadSuggestions(LibrarySearch.Parsed parsed, String field, String value,
                                 boolean exhausted, LibrarySearch.Criteria scope, int requestVersion) {
        suggestionsLoader.load(field, value, exhausted, scope, (payload, authorizationChanged) -> {
            if (closed || requestVersion != suggestionVersion) return;
            if (authorizationChanged) {
                resetAuthorization(); reloadActiveFlow(); return;
            }
            JSONArray source = payload == null ? null : payload.optJSONArray("items");
            if (source == null) {
                showSuggestionMessage("Suggestions could not be loaded."); return;
            }
            // Ohne exakten Treffer wird mit der unscharfen Suche wiederholt.
            if (exhausted && source.length() == 0) {
                loadSuggestions(parsed, field, value, false, scope, requestVersion); return;
            }

            // Namen werden nur bei vorhandener Konkurrenz unterschieden.
            List<LibrarySearch.Choice> choices = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index); if (item != null) choices.add(LibrarySearch.Choice.read(item));
            }
            // Committing stores the choice, writes its title into the input and runs a new
            // non-exhausted pass, which either asks about the next field or queries. The keyboard
            // closes only if that pass left no suggestion list open.
            Consumer<LibrarySearch.Choice> commit = choice -> {
                searchChoices.put(field, choice); parsed.terms.put(field, choice.title);
                setSearchInput(LibrarySearch.format(parsed.text, parsed.terms));
                updateSearch(false);
                if (searchSuggestions.getVisibility() != VISIBLE) finishSearchInput();
            };
            // Auto-commits only when an exact lookup returns one item and "total" reports one
            // match; a missing total counts as one.
            if (exhausted && choices.size() == 1 && payload.optInt("total", 1) == 1) {
                commit.accept(choices.get(0)); return;
            }
            // A label uses its distinguishing form only when another choice in the same list has
            // the same name.
            showSearchOptions(choices, choice -> choice.label(choices.stream().anyMatch(
                            other -> other != choice && LibrarySearch.sameName(other.title, choice.title))),
                    commit, choices.isEmpty() ? "No suggestions found." : "");
        });
    }

    /**
     * Shows a message line with no choices; the empty list makes showSearchOptions return right
     * after the message.
     */
    private void showSuggestionMessage(String message) {
        showSearchOptions(Collections.<String>emptyList(), value -> value,
                value -> { }, message);
    }

    /**
     * Replaces the suggestion area with an optional message and a list of buttons; an empty
     * message adds no label. The scroll box is min(count, 3) × 48 dp high: five choices get 144 dp
     * with three visible, two get 96 dp.
     */
    private <T> void showSearchOptions(List<T> values, Function<T, String> label, Consumer<T> choose,
                                       String message) {
        searchSuggestions.removeAllViews();
        searchSuggestions.setVisibility(VISIBLE);
        if (!message.isEmpty()) {
            TextView empty = label(13, MUTED); empty.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            empty.setText(message); searchSuggestions.addView(empty);
        }
        if (values.isEmpty()) return;
        // Höchstens drei Vorschläge sind ohne Scrollen sichtbar.
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout box = new LinearLayout(getContext()); box.setOrientation(VERTICAL); scroll.addView(box);
        searchSuggestions.addView(scroll, new LinearLayout.LayoutParams(-1, dp(Math.min(values.size(), 3) * 48)));
        for (T value : values) {
            Button item = button(label.apply(value), 14); item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            item.setOnClickListener(view -> choose.accept(value));
            box.addView(item, new LinearLayout.LayoutParams(-1, dp(48)));
        }
    }

    /**
     * One removable chip per parsed filter. Removal re-parses the current input rather than the
     * snapshot the chip was built from, drops that term and its choice, and runs a confirmed pass
     * so the query updates without delay.
     */
    private void showSearchFilters(LibrarySearch.Parsed parsed) {
        searchFilters.removeAllViews();
        searchFilters.setVisibility(parsed.terms.isEmpty() ? GONE : VISIBLE);
        for (String field : parsed.terms.keySet()) {
            Button item = button("@" + field + " ×", 12);
            item.setContentDescription("Remove " + field + " filter");
            item.setOnClickListener(view -> {
                LibrarySearch.Parsed current = LibrarySearch.parse(search.getText().toString(),
                        section.fields());
                current.terms.remove(field); searchChoices.remove(field);
                setSearchInput(LibrarySearch.format(current.text, current.terms));
                updateSearch(true);
            });
            searchFilters.addView(item, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
    }

    /**
     * list is still null if this runs before the constructor has created it. Because
     * loadVisibleCovers skips work while the window is not visible, becoming visible resumes cover
     * loading.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && list != null) list.post(this::loadVisibleCovers);
    }

    void setVoiceAction(Runnable action) {
        voiceButton.setVisibility(VISIBLE);
        voiceButton.setOnClickListener(view -> action.run());
    }

    /**
     * Returns up to 24 distinct names as voice recognition context: the confirmed artist first,
     * then trimmed row titles of 1 to 120 characters from rows that are not hidden. Group rows
     * have no rating and count as not hidden, so artist and album titles are included too.
     */
    List<String> voiceContext() {
        Set<String> hints = new LinkedHashSet<>();
        if (confirmedArtist != null) hints.add(confirmedArtist.title);
        for (LibraryItem item : items) {
            if (hints.size() >= 24) break;
            String title = item.title.trim();
            if (!title.isEmpty() && title.length() <= 120 && (item.rating == null || !item.rating.hidden)) {
                hints.add(title);
            }
        }
        return new ArrayList<>(hints);
    }

    /**
     * A message or busy status is always shown. Otherwise the empty-list text appears only when a
     * loaded page has no rows, and never while a library page is loading.
     */
    void sessionStatus(int message, boolean busy) {
        if (busy || message != 0) feedback(message, false);
        else if (folderMode || !loading) feedback(items.isEmpty() && hasPage ? section.emptyMessage : 0, false);
    }

    /**
     * Marks the screen closed before anything else, so callbacks still in flight return early. It
     * then unregisters from both outputs, closes dialogs and child screens, stops the image pool
     * and frees the list and cached covers. Nothing here reopens the screen.
     */
    void close() {
        closed = true;
        audibleScreen.show(false);
        audibleScreen.resetAuthorization(); playback.removeListener(playbackListener);
        playlistBrowser.close(); sonos.removeListener(playbackListener);
        dismissPlayerDialogs(); main.removeCallbacks(dispatch);
        cancelSuggestions(); folderNavigation.close(); if (drawer != null) drawer.dismiss();
        images.shutdownNow(); items.clear(); covers.evictAll();
    }

    /**
     * Records the request, shows the loading status, and disables paging through pager. It then
     * replaces any posted dispatch with one after the given delay, so only the latest request of a
     * burst runs. A zero delay still runs from the main looper, not inline.
     */
    private void enqueue(LibrarySearch.Criteria value, int requested, long delay) {
        query = value;
        requestedPage = requested;
        requestVersion++;
        pending = false;
        loading = true;
        pager();
        feedback(R.string.loading_library_items, false);
        main.removeCallbacks(dispatch);
        main.postDelayed(dispatch, delay);
    }

    /**
     * Sends the current query unless closed or in the folder flow. While a call is outstanding, it
     * only notes whether a newer version is waiting. Example: version 1 is running and typing
     * enqueues version 2; its dispatch sets pending, the version 1 answer is discarded, and the
     * callback then dispatches version 2.
     */
    private void dispatch() {
        if (closed || folderMode) return;
        if (running) {
            pending = runningVersion != requestVersion; return;
        }
        pending = false; running = true; int version = requestVersion;
        runningVersion = version;
        loader.load(section, query, requestedPage, (payload, authorizationChanged) -> {
            if (closed) return;
            running = false;
            // In folder mode a response under a changed authorization reloads the folder flow and
            // stops here. In library mode the response still goes through the version check below.
            if (authorizationChanged) {
                resetAuthorization();
                // The early return covers only the folder flow; in the library flow the answer
                // continues below and is applied or discarded by the version check.
                if (folderMode) {
                    reloadActiveFlow();
                    return;
                }
            }
            if (version == requestVersion) {
                loading = false;
                try {
                    if (payload == null) throw new JSONException("Missing track page");
                    readPage(payload);
                } catch (JSONException error) {
                    // A failed load keeps the rows already shown when they belong to the same
                    // query, for example after a failed page change. Otherwise the list is emptied
                    // so stale rows of another search do not stay.
                    if (!loadedQuery.equals(query)) {
                        hasPage = false;
                        replaceItems(new ArrayList<>());
                    }
                    feedback(R.string.library_items_load_failed, true);
                }
                pager();
            }
            // Runs after every answer, matching or not, so a request that queued up while this
            // call was outstanding is sent now.
            if (pending) dispatch();
        });
    }

    /**
     * Builds rows from the "items" array: track rows for the tracks section, otherwise group rows
     * carrying a Choice and the field they filter on. Albums show their year as subtitle when
     * present. Any missing required field throws JSONException and dispatch reports a failed load.
     */
    private void readPage(JSONObject payload) throws JSONException {
        JSONArray source = payload.getJSONArray("items"); List<LibraryItem> loaded = new ArrayList<>(source.length());
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            if (section == Section.TRACKS) loaded.add(readTrack(getContext(), item, "id"));
            else {
                String subtitle = section == Section.ALBUMS && !item.isNull("year")
                        ? String.valueOf(item.getInt("year")) : "";
                LibraryItem row = new LibraryItem(
                        null, item.getString("title"), subtitle, "", 0, null);
                row.group = LibrarySearch.Choice.read(item);
                row.groupField = section == Section.ARTISTS ? "Artist" : "Album";
                loaded.add(row);
            }
        }
        page = payload.getInt("page");
        // Fewer than one page is treated as one. If the server reports a page past the end, for
        // example page 5 with totalPages 3, page 3 is requested and this answer is not shown.
        totalPages = Math.max(1, payload.getInt("totalPages"));
        if (page > totalPages) {
            // Die Seitenzahl ist geschrumpft; die letzte vorhandene Seite wird geladen.
            enqueue(query, totalPages, 0);
            return;
        }
        hasPage = true;
        // Only a successfully read page updates loadedQuery, which pager, sourceContext and
        // continuation depend on.
        loadedQuery = query;
        replaceItems(loaded);
        refreshSelectedRating(loaded);
        // A page reached by going back returns to its saved scroll position once; every other page
        // starts at the top.
        if (restoreScroll == null) list.setSelection(0);
        else { list.setSelectionFromTop(restoreScroll.position, restoreScroll.offset); restoreScroll = null; }
        feedback(loaded.isEmpty() ? section.emptyMessage : 0, false);
        list.post(this::loadVisibleCovers);
    }

    /**
     * Reads one track object into a LibraryItem; idField names the identifier key because library
     * pages and folder batches differ. A JSON null artist is checked with isNull, since optString
     * would otherwise turn it into text. Duration defaults to 0 and a missing rating to zero stars
     * with no flags.
     */
    static LibraryItem readTrack(Context context, JSONObject item, String idField) throws JSONException {
        String artist = item.optString("artist", "");
        if (item.isNull("artist") || artist.isEmpty()) artist = context.getString(R.string.unknown_artist);
        LibraryItem track = new LibraryItem(
                item.getString(idField), item.getString("title"), artist,
                item.optString("coverThumbnailUrl", ""), item.optLong("durationMs"),
                new TrackRating(item.optJSONObject("rating")));
        track.relativePath = item.optString("path", "");
        track.missing = "missing".equals(item.optString("availabilityStatus"));
        return track;
    }

    /**
     * Reads an entry that wraps its track under "track". A JSON null entryKey stays null, and the
     * entry's own sourceContext is kept so trackMenu can use it as the row's source.
     */
    static LibraryItem readSequenceTrack(Context context, JSONObject item) throws JSONException {
        LibraryItem track = readTrack(context, item.getJSONObject("track"), "id");
        track.playlistEntryKey = item.isNull("entryKey") ? null : item.optString("entryKey");
        track.playbackContext = item.optJSONObject("sourceContext");
        return track;
    }

    /**
     * The loader is stored because the listening statistics and track information sheets also go
     * through it and do nothing while it is unset.
     */
    void loadPlaylists(PlaylistBrowser.Loader value) {
        playlistLoader = value;
        playlistBrowser.start(value);
    }

    /**
     * Updates the selected track from a freshly loaded row with the same trackId, because the
     * selected object can be a different instance from the list rows.
     */
    private void refreshSelectedRating(List<LibraryItem> loaded) {
        if (selectedTrack == null) return;
        for (LibraryItem item : loaded) {
            if (selectedTrack.trackId.equals(item.trackId)) {
                selectedTrack.rating = item.rating;
                player.showRating(item.rating);
                return;
            }
        }
    }

    /**
     * Incrementing coverVersion detaches recycled rows from cover work, and clearing failedCovers
     * lets covers that failed for the previous list be tried again.
     */
    private void replaceItems(List<LibraryItem> source) {
        coverVersion++;
        failedCovers.clear();
        items.clear();
        items.addAll(source);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts playback of a row. With Sonos enabled, Sonos keeps its own mode when its folder or
     * library kind matches the current flow, otherwise it takes the local mode for that flow.
     * Local playback gets the whole list and a continuation, so it can go on past the loaded page.
     */
    private void selectTrack(LibraryItem item) {
        if (search.hasFocus()) finishSearchInput();
        JSONObject context = sourceContext(folderMode, item);
        if (sonos.enabled()) {
            LocalPlayback.Mode continuation = sonos.isFolder() == folderMode
                    ? sonos.mode() : playback.mode(folderMode);
            sonos.play(item, folderMode, context, continuation, 0);
        } else playback.selectAt(item, items, continuation(), folderMode, 0, true, context);
    }

    private void playAudible(AudibleBook book) {
        if (sonos.enabled()) sonos.playAudible(book); else playback.playAudible(book);
    }

    /**
     * Starts a track chosen by voice as a folder sequence. It reports false when the screen is
     * closed or Sonos is busy, so the caller knows nothing started.
     */
    boolean playVoiceTrack(LibraryItem item, JSONObject sourceContext) {
        if (closed) return false;
        if (sonos.enabled()) {
            if (sonos.busy()) return false;
            sonos.play(item, true, sourceContext, LocalPlayback.Mode.SEQUENCE, 0);
        } else playback.startFolderSequence(item, sourceContext);
        return true;
    }
    /**
     * The folder flow continues through FolderNavigation; the library continues through the loaded
     * query and its page position.
     */
    private LocalPlayback.Continuation continuation() {
        return folderMode ? folderNavigation.playbackContinuation()
                : LocalPlayback.Continuation.library(loadedQuery, page, totalPages);
    }

    /**
     * Describes where a track was played from. Folder context: root, folder path and file path.
     * Library context: version 1, kind "tracks", the loaded query text, a fixed sort by title
     * ascending, and filters only when there are any. The values put here cannot make JSONObject
     * throw, hence the rethrow as IllegalStateException.
     */
    private JSONObject sourceContext(boolean folder, LibraryItem item) {
        try {
            if (folder) {
                return new JSONObject().put("flow", "folder-flow")
                        .put("rootId", folderNavigation.playbackRoot())
                        .put("folderPath", folderNavigation.playbackPath())
                        .put("filePath", item.relativePath);
            }
            JSONObject context = new JSONObject().put("version", 1).put("kind", "tracks")
                    .put("q", loadedQuery.text)
                    .put("sort", "title").put("direction", "asc");
            if (!loadedQuery.filters.isEmpty()) context.put("filters", loadedQuery.json());
            return context;
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Called by both output listeners and once by the constructor. It pushes the Audible position
     * to the Audible screen, shows or clears the current track in the player, and repaints row
     * selection when the selected track object changes. It also forwards the change to the
     * playlist browser and an open output picker.
     */
    private void renderPlayback() {
        AudibleBook audible = audibleBook();
        audibleScreen.playbackPosition(audible == null ? "" : audible.key,
                audible == null ? 0 : sonos.enabled() ? sonos.position() : playback.position());
        LibraryItem active = sonos.enabled() ? sonos.track() : playback.track();
        if (active == null) player.clear();
        else if (selectedTrack != active || player.getVisibility() != VISIBLE)
            player.showTrack(active, covers.get(active.cover));
        if (selectedTrack != active) {
            selectedTrack = active;
            // The new track's cover is taken out of failedCovers, so the player gets a fresh
            // attempt for it.
            if (active != null) failedCovers.remove(active.cover);
            for (int index = 0; index < list.getChildCount(); index++) {
                if (list.getChildAt(index) instanceof LibraryRow)
                    ((LibraryRow) list.getChildAt(index)).paintSelection();
            }
            loadVisibleCovers();
        }
        if (active != null) player.showPlayback();
        playlistBrowser.playbackChanged();
        updateOutputPicker();
    }

    private AudibleBook audibleBook() { return sonos.enabled() ? sonos.audible() : playback.audible(); }

    /**
     * Flips either the all-time favourite flag or the hidden flag of the item's current rating and
     * saves it.
     */
    private void toggleTrackFlag(LibraryItem item, boolean favourite) {
        if (item == null) return;
        saveRating(item, favourite ? "isAllTime" : "hidden", favourite ? !item.rating.favourite : !item.rating.hidden);
    }

    /**
     * Saves one rating field for a track. It is refused without permission, while another save
     * runs, for a null item, or for the selected track while an audiobook plays. The player's
     * rating controls stay disabled until the answer arrives. On success the new rating goes to
     * playback, the item, every row with the same trackId, the playlist browser and the player. On
     * failure a toast appears and the old rating stays.
     */
    private void saveRating(LibraryItem item, String field, Object value) {
        if (!canRate || savingRating || item == null || item == selectedTrack && audibleBook() != null) return;
        String trackId = item.trackId;
        savingRating = true; player.setRatingActionsEnabled(false);
        ratingSaver.save(trackId, field, value, (payload, authorizationChanged) -> {
            if (closed) return;
            savingRating = false; player.setRatingActionsEnabled(canRate);
            if (authorizationChanged) { resetAuthorization(); reloadActiveFlow(); return; }
            if (payload == null) {
                Toast.makeText(getContext(), R.string.player_rating_save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            TrackRating rating = new TrackRating(payload);
            playback.ratingChanged(trackId, rating);
            item.rating = rating;
            for (LibraryItem current : items) if (trackId.equals(current.trackId)) current.rating = rating;
            adapter.notifyDataSetChanged();
            playlistBrowser.ratingChanged(trackId, rating);
            if (selectedTrack != null && trackId.equals(selectedTrack.trackId)) {
                selectedTrack.rating = rating; player.showRating(rating);
            }
        });
    }

    /**
     * Forgets everything that belonged to the previous authorization. Incrementing both counters
     * drops late source reveals and late cover, stats and information results. It clears cached
     * and loading covers, search history, dialogs, folder and Audible state, the selected track,
     * the list and the pager. Callers reload the active flow afterwards.
     */
    private void resetAuthorization() {
        sourceLocationRequest++;
        authorizationVersion++; cancelSuggestions(); searchHistory.clear();
        backToLibraryList.setVisibility(GONE); covers.evictAll();
        loadingCovers.clear(); dismissPlayerDialogs(); folderNavigation.reset(); audibleScreen.resetAuthorization(); selectedTrack = null;
        player.clear(); hasPage = false; replaceItems(new ArrayList<>()); pager();
    }

    private void finishSearchInput() {
        getContext().getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
    }

    /**
     * Fills free cover slots, up to two loads at once. The selected track's cover comes first even
     * when the window is hidden, since the player needs it. After that, only visible Audible
     * covers or rows bound to the current list are loaded. It also returns while audibleScreen is
     * still unassigned during construction.
     */
    private void loadVisibleCovers() {
        if (closed || activeCovers >= 2 || audibleScreen == null) return;
        CoverSession session = coverSession.get(); if (session == null) return;
        if (selectedTrack != null) loadCover(selectedTrack.cover, session);
        if (getWindowVisibility() != VISIBLE) return;
        if (audibleMode) {
            audibleScreen.visibleCovers(cover -> { if (activeCovers < 2) loadCover(cover, session); });
            return;
        }
        for (int index = 0; index < list.getChildCount() && activeCovers < 2; index++) {
            if (!(list.getChildAt(index) instanceof LibraryRow)) continue;
            LibraryRow row = (LibraryRow) list.getChildAt(index);
            // Nur Zeilen der aktuellen Datenmenge laden ihr Cover.
            if (row.boundVersion == coverVersion) loadCover(row.track.cover, session);
        }
    }

    /**
     * Starts one thumbnail load unless the key is empty, cached, marked failed or already loading.
     * The result is applied only under the same authorizationVersion. activeCovers is decremented
     * before the closed check, so the count stays right. Each finished load calls
     * loadVisibleCovers again, so the next waiting cover takes the freed slot.
     */
    private void loadCover(String cover, CoverSession session) {
        if (cover.isEmpty() || covers.get(cover) != null || failedCovers.contains(cover)
                || !loadingCovers.add(cover)) return;
        int owner = authorizationVersion; activeCovers++;
        images.execute(() -> {
            // Any exception from the request is treated like a missing bitmap, so the key ends up
            // in failedCovers instead of being retried on every scroll.
            Bitmap bitmap = null; try { bitmap = requestCover(cover, session, thumbnailLoader); } catch (Exception ignored) { }
            Bitmap loaded = bitmap;
            main.post(() -> {
                activeCovers--;
                if (closed) return;
                if (owner == authorizationVersion) {
                    loadingCovers.remove(cover);
                    if (loaded == null) failedCovers.add(cover);
                    else showLoadedCover(cover, loaded);
                }
                loadVisibleCovers();
            });
        });
    }

    /**
     * Loads with the current token, retrying once on HTTP 401. The session is handed the rejected
     * token and asked for another; the retry happens only if it returns a different non-null
     * token. Example: token A gets 401 and the session returns B, so the load is repeated with B;
     * if it returns A or null, the result is null. Other API failures propagate.
     */
    private static <T> T requestCover(String cover, CoverSession session,
                                      CoverLoader<T> request) throws Exception {
        String token = session.accessToken(null); if (token == null) return null;
        try { return request.load(cover, token); }
        catch (GalladexApi.ApiFailure failure) {
            if (failure.status != 401) throw failure;
            String fresh = session.accessToken(token);
            return fresh == null || fresh.equals(token) ? null : request.load(cover, fresh);
        }
    }

    /**
     * Caches the bitmap and repaints every place that shows this key: the player for the selected
     * track, the Audible screen, and visible rows bound to the current list.
     */
    private void showLoadedCover(String cover, Bitmap loaded) {
        covers.put(cover, loaded);
        if (selectedTrack != null && cover.equals(selectedTrack.cover)) paintCover(player.cover, loaded);
        audibleScreen.coverLoaded(cover);
        for (int index = 0; index < list.getChildCount(); index++) {
            if (!(list.getChildAt(index) instanceof LibraryRow)) continue;
            LibraryRow row = (LibraryRow) list.getChildAt(index);
            if (row.boundVersion == coverVersion && cover.equals(row.track.cover)) row.paintCover();
        }
    }

    /**
     * Paging is enabled only when nothing is loading, a page is shown and it belongs to the
     * current query. Example: page 1 of 3 disables previous and enables next. Disabled buttons are
     * drawn at 35 % opacity.
     */
    private void pager() {
        pages.setText(hasPage ? getResources().getString(R.string.track_pages, page, totalPages) : "");
        boolean observed = !loading && hasPage && query.equals(loadedQuery);
        previous.setEnabled(observed && page > 1); next.setEnabled(observed && page < totalPages);
        previous.setAlpha(previous.isEnabled() ? 1 : .35f);
        next.setAlpha(next.isEnabled() ? 1 : .35f);
    }

    /**
     * A zero message hides the status line but leaves its old text in place; the retry button is
     * shown or hidden independently.
     */
    private void feedback(int message, boolean offerRetry) {
        status.setVisibility(message == 0 ? GONE : VISIBLE);
        if (message != 0) status.setText(message);
        retry.setVisibility(offerRetry ? VISIBLE : GONE);
    }

    /**
     * Opens the account drawer as a focusable popup anchored 12 dp from the start edge and 6 dp
     * below this view's top padding. Its width is min(280 dp, view width − 24 dp), so a 1080 px
     * wide view at density 3 gets 840 px. A second call while it is showing is ignored, and each
     * entry dismisses the drawer before acting.
     */
    private void openDrawer() {
        if (drawer != null && drawer.isShowing()) return;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(10));
        content.setBackground(box(PANEL, 14, LINE));

        ImageView monogram = new ImageView(getContext());
        monogram.setImageResource(R.drawable.galladex_logo_green);
        monogram.setScaleType(ImageView.ScaleType.FIT_CENTER);
        monogram.setContentDescription(getResources().getString(R.string.app_name));
        content.addView(monogram, new LinearLayout.LayoutParams(-1, dp(40)));
        TextView account = label(18, TEXT);
        account.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        account.setText(displayName);
        addSpaced(content, account, 12);
        Button playlists = button("Playlists", 16);
        playlists.setOnClickListener(view -> { drawer.dismiss();
            playlistBrowser.open(new PlaylistBrowser.Playlist(PlaylistBrowser.ALL_ID, "Alle Playlists")); });
        addSpaced(content, playlists, 10);
        Button settings = button(getResources().getString(R.string.app_settings), 16);
        settings.setOnClickListener(view -> {
            drawer.dismiss(); openSettings();
        });
        addSpaced(content, settings, 10);
        Button credits = button(getResources().getString(R.string.credits), 16);
        credits.setMinHeight(dp(48));
        credits.setOnClickListener(view -> {
            drawer.dismiss();
            getContext().startActivity(new Intent(getContext(), CreditsActivity.class));
        });
        addSpaced(content, credits, 10);
        TextView version = label(13, MUTED); version.setText(getResources().getString(R.string.apk_version, BuildConfig.VERSION_NAME));
        addSpaced(content, version, 10);
        Button exit = button(getResources().getString(R.string.sign_out), 16); exit.setMinHeight(dp(48));
        exit.setTextColor(GREEN); addSpaced(content, exit, 10);

        drawer = new PopupWindow(content, Math.min(dp(280), getWidth() - dp(24)), -2, true);
        drawer.setBackgroundDrawable(box(PANEL, 14, LINE)); drawer.setOutsideTouchable(true);
        drawer.setElevation(dp(12)); exit.setOnClickListener(view -> {
            drawer.dismiss(); signOut.run();
        });
        int[] location = new int[2]; getLocationInWindow(location);
        drawer.showAtLocation(LibraryScreen.this, Gravity.TOP | Gravity.START,
                dp(12), location[1] + getPaddingTop() + dp(6));
    }

    /**
     * Opens at most one settings dialog; each switch writes its setting as soon as it is toggled.
     * The dismiss listener clears the field only if it still refers to this dialog.
     */
    private void openSettings() {
        if (closed || settingsDialog != null) return;
        LinearLayout options = new LinearLayout(getContext()); options.setOrientation(VERTICAL);
        Switch autoResume = settingsSwitch(R.string.playback_auto_resume,
                playback.autoResumeOnOpen());
        autoResume.setOnCheckedChangeListener((button, enabled) ->
                playback.setAutoResumeOnOpen(enabled));
        options.addView(autoResume);
        Switch keepScreenOn = settingsSwitch(R.string.keep_screen_on, getKeepScreenOn());
        keepScreenOn.setOnCheckedChangeListener((button, enabled) ->
                ScreenOnPreference.save(this, enabled));
        options.addView(keepScreenOn);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_settings).setView(options)
                .setPositiveButton(R.string.credits_close, null).create();
        settingsDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (settingsDialog == dialog) settingsDialog = null;
        });
        dialog.show();
    }

    private Switch settingsSwitch(int label, boolean checked) {
        Switch value = new Switch(getContext());
        value.setText(label);
        value.setPadding(dp(24), dp(10), dp(24), dp(10));
        value.setMinHeight(dp(56));
        value.setChecked(checked);
        return value;
    }

    /**
     * Opens the output picker dialog with the local volume in percent. Confirming switches to the
     * rooms picked when Sonos is wanted, or returns to local output when Sonos was active. The
     * dialog's volume keys control the music stream.
     */
    private void showOutputMenu() {
        if (outputDialog != null || closed) return;
        if (search.hasFocus()) finishSearchInput();
        AudioManager audio = getContext().getSystemService(AudioManager.class);
        OutputPicker picker = new OutputPicker(getContext(), sonos, canRate, () -> getLocalVolume(audio),
                volume -> setLocalVolume(audio, volume), audio != null && !audio.isVolumeFixed());
        outputPicker = picker;
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.player_output_title).setView(picker)
                .setNegativeButton(R.string.player_cover_close, null)
                .setPositiveButton(R.string.sonos_use_rooms, (value, selected) -> {
                    if (picker.wantsSonos()) useSonosOutput(picker.selectedRooms(),
                            picker.startVolume(), picker.startVolumeConfirmed());
                    else if (sonos.enabled()) useLocalOutput();
                })
                .create();
        outputDialog = dialog;
        picker.onSelectionChanged(this::updateOutputPicker);
        // Volume keys are not consumed, so the system still changes the volume; the picker
        // re-renders 75 ms later to show the new level.
        dialog.setOnKeyListener((value, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || (keyCode != KeyEvent.KEYCODE_VOLUME_UP
                    && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE)) return false;
            picker.postDelayed(this::updateOutputPicker, 75);
            return false;
        });
        dialog.setOnDismissListener(value -> {
            if (outputDialog == dialog) { outputPicker = null;
                outputDialog = null; }
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        updateOutputPicker();
    }

    /**
     * Re-renders an open picker. Confirm is disabled while Sonos is busy, or when Sonos is chosen
     * without any room. A room discovery result is shown only if the same picker is still open.
     */
    private void updateOutputPicker() {
        if (outputDialog == null || !outputDialog.isShowing()) return;
        OutputPicker picker = outputPicker; picker.render();
        outputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!sonos.busy()
                && (!picker.wantsSonos() || !picker.selectedRooms().isEmpty()));
        if (picker.requestRooms()) sonos.discover(rooms -> {
            if (outputPicker == picker) picker.showRooms(rooms);
        });
    }

    /**
     * Moves playback to the chosen Sonos rooms. An audiobook keeps its mode and playing state;
     * when coming from local output, local Audible playback is suspended first, with a toast if
     * that fails. Empty rooms or a busy Sonos do nothing.
     */
    private void useSonosOutput(List<String> rooms, int startVolume, boolean volumeConfirmed) {
        if (rooms.isEmpty() || sonos.busy()) return;
        AudibleBook audible = audibleBook();
        if (audible != null) {
            LocalPlayback.State state = sonos.enabled() ? sonos.state() : playback.state();
            LocalPlayback.Mode audibleMode = sonos.enabled() ? sonos.mode() : playback.mode();
            Runnable select = () -> sonos.selectAudibleRooms(
                    rooms, audible, audibleMode, state == LocalPlayback.State.PLAYING
                            || state == LocalPlayback.State.LOADING, startVolume, volumeConfirmed);
            if (sonos.enabled()) select.run();
            else playback.suspendAudibleForOutput(select, () ->
                    Toast.makeText(getContext(), R.string.audible_playback_error, Toast.LENGTH_SHORT).show());
            return;
        }
        int sonosStartVolume = startVolume;
        LibraryItem track = playback.track();
        boolean asFolder = playback.isFolder();
        JSONObject source = playback.sourceContext();
        // A local track without its own source context gets one built from the current flow, so
        // Sonos can continue in the same scope.
        if (source == null && track != null) {
            source = sourceContext(asFolder, track);
        }
        if (source != null && track != null && asFolder && !track.relativePath.isEmpty()) {
            // The copy made through toString keeps the playback's own context object unchanged
            // while filePath is replaced with the track's relative path.
            try { source = new JSONObject(source.toString()).put("filePath", track.relativePath); }
            catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        }
        // Playing state and position are taken over only when coming from local output; switching
        // rooms within Sonos starts at position 0 and as not playing.
        boolean wasPlaying = !sonos.enabled() && (playback.state() == LocalPlayback.State.PLAYING
                || playback.state() == LocalPlayback.State.LOADING);
        int position = sonos.enabled() ? 0 : playback.suspendForOutput();
        sonos.selectRooms(rooms, track, asFolder, source, playback.mode(), position,
                wasPlaying, sonosStartVolume, volumeConfirmed);
    }

    /**
     * Returns the music stream volume in percent, 0 when muted and 100 when no AudioManager or no
     * maximum exists. Example: level 7 of 15 gives round(46.67) = 47.
     */
    private int getLocalVolume(AudioManager audio) {
        int maximum = audio == null ? 0 : audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maximum == 0) return 100;
        return audio.isStreamMute(AudioManager.STREAM_MUSIC) ? 0 : Math.round(
                audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / maximum);
    }

    /**
     * Converts a percent back to a stream level, never below the platform minimum. Example: 47 %
     * of 15 gives round(7.05) = 7. The call is skipped when the level is unchanged, unless the
     * stream is muted and the target is above zero. A SecurityException from the system shows a
     * toast instead of propagating.
     */
    private void setLocalVolume(AudioManager audio, int value) {
        if (audio == null || audio.isVolumeFixed()) return;
        int minimum = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? audio.getStreamMinVolume(AudioManager.STREAM_MUSIC) : 0;
        int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int target = Math.max(minimum, Math.round(value * maximum / 100f));
        if (target != audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                || target > 0 && audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
            try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0); }
            catch (SecurityException blockedByDnd) {
                Toast.makeText(getContext(), R.string.local_volume_unavailable,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Leaves Sonos and resumes locally once leaving completes. An audiobook resumes with Sonos's
     * mode, position and playing state. A track resumes as follows: with a scoped continuation,
     * alone with a sequence continuation. Otherwise, when it matches the current flow and is in
     * the list, with the whole list. In all other cases, alone.
     */
    private void useLocalOutput() {
        sonos.leave(() -> {
            AudibleBook audible = sonos.audible();
            if (audible != null) {
                playback.returnAudible(audible, sonos.mode(), sonos.position(),
                        sonos.state() == LocalPlayback.State.PLAYING); return;
            }
            LibraryItem track = sonos.track();
            if (track == null) return;
            boolean asFolder = sonos.isFolder();
            JSONObject source = sonos.sourceContext();
            List<LibraryItem> queue = new ArrayList<>(); LocalPlayback.Continuation continuation = null;
            LibraryItem resumed = track;
            if (LocalPlayback.scopedContinuation(asFolder, source) != null) { queue.add(track); try {
                    continuation = LocalPlayback.Continuation.sequence(new JSONObject()
                            .put("trackId", track.trackId)
                            .put("sourceKind", asFolder ? "folder" : "library").put("sourceContext", source));
                } catch (JSONException impossible) { throw new IllegalStateException(impossible); } } else if (folderMode == asFolder) {
                for (LibraryItem item : items) if (track.trackId.equals(item.trackId)) {
                    resumed = item; queue.addAll(items); continuation = continuation(); break; } } if (queue.isEmpty()) queue.add(resumed);
            // Ein beendeter Titel beginnt lokal wieder am Anfang.
            playback.returnFromOutput(resumed, queue, continuation, asFolder,
                    sonos.state() == LocalPlayback.State.ENDED ? 0 : sonos.position(),
                    sonos.state() == LocalPlayback.State.PLAYING, source);
        });
    }

    /**
     * The menu is offered only when rating is allowed, no save is running and there is a track to
     * rate.
     */
    private void showRatingMenu(View anchor, LibraryItem item) {
        if (item == null || !canRate || savingRating) return;
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        addStarChoices(menu.getMenu(), item);
        menu.show();
    }

    /**
     * Adds six choices for 0 to 5 stars with ids 1 to 6 in group 1. The group is made exclusively
     * checkable, so the current star count shows as the single checked choice.
     */
    private void addStarChoices(Menu menu, LibraryItem item) {
        for (int stars = 0; stars <= 5; stars++) {
            final int value = stars;
            MenuItem star = menu.add(1, value + 1, 0, getResources().getQuantityString(
                    R.plurals.player_rate_stars, value, value));
            star.setCheckable(true).setChecked(value == item.rating.stars)
                    .setOnMenuItemClickListener(selected -> {
                saveRating(item, "stars", value); return true;
            });
        }
        menu.setGroupCheckable(1, true, true);
    }

    /**
     * Shows the cover of a track in a dialog, replacing an earlier one. The cached thumbnail or
     * placeholder shows first, while the full artwork loads in the background. The image height is
     * max(150 dp, min(420 dp, screen height − 200 dp)): at density 2.5 and 2000 px that is
     * min(1050, 1500) = 1050 px.
     */
    private void showPlayerCover(LibraryItem item) {
        if (item == null || closed) return;
        if (coverDialog != null) coverDialog.dismiss();
        Context context = getContext();
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(item.title);
        paintCover(image, covers.get(item.cover));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(VERTICAL);
        box.setPadding(dp(18), dp(10), dp(18), dp(4));
        int height = Math.max(dp(150), Math.min(dp(420),
                getResources().getDisplayMetrics().heightPixels - dp(200)));
        box.addView(image, new LinearLayout.LayoutParams(-1, height));
        TextView message = label(13, MUTED);
        if (item.cover.isEmpty()) message.setVisibility(GONE);
        else message.setText(R.string.player_cover_loading);
        box.addView(message, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(item.title).setView(box)
                .setNegativeButton(R.string.player_cover_close, null)
                .setPositiveButton(R.string.player_cover_download, null)
                .create();
        coverDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (coverDialog == dialog) coverDialog = null;
        });
        dialog.show();
        // Download stays disabled until the artwork has arrived. Setting the button's own click
        // listener later replaces the dialog's dismissing handler, so saving keeps the dialog
        // open.
        Button download = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        download.setEnabled(false);
        if (item.cover.isEmpty()) return;
        CoverSession session = coverSession.get();
        if (session == null) {
            message.setText(R.string.player_cover_error);
            return;
        }
        int owner = authorizationVersion;
        images.execute(() -> {
            GalladexApi.Artwork loaded = null;
            try { loaded = requestCover(item.cover, session, GalladexApi::coverDetail); }
            catch (Exception ignored) { }
            GalladexApi.Artwork artwork = loaded;
            main.post(() -> {
                // The artwork is applied only if the screen is open, the authorization is
                // unchanged and this dialog is still the current one.
                if (closed || owner != authorizationVersion || coverDialog != dialog) return;
                if (artwork == null) {
                    message.setText(R.string.player_cover_error);
                } else {
                    image.setImageBitmap(artwork.image);
                    message.setVisibility(GONE);
                    download.setEnabled(true);
                    download.setOnClickListener(view -> artworkSaver.save(item.title, artwork));
                }
            });
        });
    }

    /**
     * Closes every open player dialog and sheet and forgets them. The settings field is cleared by
     * its own dismiss listener.
     */
    private void dismissPlayerDialogs() {
        if (settingsDialog != null) settingsDialog.dismiss();
        if (outputDialog != null) {
            outputDialog.dismiss(); outputDialog = null; outputPicker = null;
        }
        if (coverDialog != null) { coverDialog.dismiss(); coverDialog = null; }
        if (listeningStatsSheet != null) { listeningStatsSheet.dismiss(); listeningStatsSheet = null; }
        if (trackInformationSheet != null) { trackInformationSheet.dismiss(); trackInformationSheet = null; }
    }

    /**
     * Shows the listening statistics sheet at once with the local completion percent. Server data
     * is rendered later, only if the sheet is still the current one under the same authorization.
     */
    private void showListeningStats(LibraryItem item) { if (playlistLoader == null || closed) return;
        if (listeningStatsSheet != null) listeningStatsSheet.dismiss();
        ListeningStatsSheet stats = new ListeningStatsSheet(getContext(), item.title, item.subtitle,
                playback.completionPercent());
        listeningStatsSheet = stats; stats.setOnDismissListener(value -> {
            if (listeningStatsSheet == stats) listeningStatsSheet = null; }); stats.show();
        int owner = authorizationVersion;
        playlistLoader.request("/library/tracks/" + item.trackId + "/listening-stats", null,
                (payload, authorizationChanged) -> {
                    if (!closed && !authorizationChanged && owner == authorizationVersion
                            && listeningStatsSheet == stats) stats.render(payload);
                });
    }

    /**
     * Shows the track information sheet at once and fills it from the server. For a folder-flow
     * source, rootId and filePath go along as query parameters when non-empty. After rendering, a
     * cover URL from the payload is loaded in the background, and any failure simply leaves the
     * sheet without a cover.
     */
    private void showTrackInformation(LibraryItem item, JSONObject source) { if (playlistLoader == null || closed) return;
        if (trackInformationSheet != null) trackInformationSheet.dismiss();
        TrackInformationSheet information = new TrackInformationSheet(getContext(), item.title, item.subtitle);
        trackInformationSheet = information; information.setOnDismissListener(value -> {
            if (trackInformationSheet == information) trackInformationSheet = null; }); information.show();
        int owner = authorizationVersion;
        Uri.Builder path = Uri.parse("/library/tracks/" + Uri.encode(item.trackId) +
                "/information").buildUpon();
        if (source != null && "folder-flow".equals(source.optString("flow"))) {
            String rootId = source.optString("rootId");
            String filePath = source.optString("filePath");
            if (!rootId.isEmpty()) path.appendQueryParameter("rootId", rootId);
            if (!filePath.isEmpty()) path.appendQueryParameter("filePath", filePath);
        }
        playlistLoader.request(path.build().toString(), null, (payload, authorizationChanged) -> {
            // Stale answers, or answers under a changed authorization, are dropped without
            // rendering anything.
            if (closed || authorizationChanged || owner != authorizationVersion
                    || trackInformationSheet != information) return;
            // render receives the payload even when it is null, so the sheet can show its own
            // failure state.
            information.render(payload);
            if (payload == null) return;
            String cover = payload.optString("coverUrl", "");
            CoverSession session = coverSession.get();
            if (cover.isEmpty() || session == null) return;
            images.execute(() -> {
                Bitmap bitmap; try { bitmap = requestCover(cover, session, thumbnailLoader); }
                catch (Exception ignored) { return; }

                main.post(() -> {
                    if (!closed && owner == authorizationVersion
                            && trackInformationSheet == information && bitmap != null)
                        information.setCover(bitmap);
                });
            });
        });
    }

    /**
     * Rows without a trackId (artist and album rows) get no menu.
     */
    private void showTrackMenu(View anchor, LibraryItem item, boolean fromPlayer) {
        if (item == null || item.trackId == null) return;
        trackMenu(anchor, item, fromPlayer).show();
    }

    /**
     * Builds, but does not show, the track menu, so the playlist browser can reuse it. The source
     * for reveal and information is the active output's context when opened from the player,
     * otherwise the row's own playback context.
     */
    PopupMenu trackMenu(View anchor, LibraryItem item, boolean fromPlayer) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        JSONObject source = fromPlayer ? (sonos.enabled() ? sonos.sourceContext() : playback.sourceContext())
                : item.playbackContext;
        // Zeilen der Ordneransicht erhalten ihren Ordnerkontext als Quelle.
        if (!fromPlayer && source == null && folderMode && items.contains(item)) {
            source = sourceContext(true, item);
        }
        JSONObject menuSource = source;
        // Reveal and information use the source captured when the menu was built, not the context
        // at the time of the tap.
        menu.getMenu().add(0, R.string.player_reveal_source, 0, R.string.player_reveal_source)
                .setOnMenuItemClickListener(selected -> {
                    revealTrackSource(item, menuSource);
                    return true;
                });
        menu.getMenu().add(R.string.track_information).setOnMenuItemClickListener(selected -> {
            showTrackInformation(item, menuSource); return true;
        });
        // This entry, which opens PlaylistBrowser.LIVE, is added only to the player's menu.
        if (fromPlayer) {
            menu.getMenu().add("Cava Live").setIcon(R.drawable.cava_live_icon)
                    .setOnMenuItemClickListener(selected -> { playlistBrowser.open(PlaylistBrowser.LIVE);
                        return true; });
        }
        menu.getMenu().add("Hörstatistik").setOnMenuItemClickListener(selected -> { showListeningStats(item);
            return true; });
        if (canRate) menu.getMenu().add("Playlists für diesen Titel …")
                .setOnMenuItemClickListener(selected -> { playlistBrowser.pick(item.trackId);
                    return true; });
        menu.getMenu().add(R.string.copy_track).setOnMenuItemClickListener(selected -> {
            ClipboardManager clipboard = getContext().getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText(item.title,
                    item.title + "\n" + item.subtitle));
            return true;
        });
        // Rating availability is captured when the menu is built; saveRating still checks it again
        // when an entry is chosen.
        boolean ratingAvailable = canRate && !savingRating;
        SubMenu rating = menu.getMenu().addSubMenu(0, R.string.player_rate_track, 0, R.string.player_rate_track);
        addStarChoices(rating, item);
        rating.getItem().setEnabled(ratingAvailable);
        // Label, icon and saved value all follow the current flag, so the same entry adds or
        // removes it.
        int nineties = item.rating.is90s ? R.string.track_remove_90s : R.string.track_add_90s;
        menu.getMenu().add(0, nineties, 0, nineties).setIcon(ratingIcon(R.drawable.track_nineties,
                item.rating.is90s ? GREEN : Color.WHITE)).setEnabled(ratingAvailable)
                .setOnMenuItemClickListener(selected -> {
                    saveRating(item, "is90s", !item.rating.is90s); return true;
                });
        int favourite = item.rating.favourite ? R.string.player_unfavourite : R.string.player_favourite;
        menu.getMenu().add(0, favourite, 0, favourite)
                .setIcon(ratingIcon(item.rating.favourite ? R.drawable.player_heart_filled
                        : R.drawable.player_heart, item.rating.favourite ? GREEN : Color.WHITE))
                .setEnabled(ratingAvailable)
                .setOnMenuItemClickListener(selected -> {
                    toggleTrackFlag(item, true);
                    return true;
                });
        int hidden = item.rating.hidden ? R.string.player_unhide : R.string.player_hide;
        menu.getMenu().add(0, hidden, 0, hidden)
                .setIcon(ratingIcon(R.drawable.track_skip,
                        item.rating.hidden ? HIDDEN_TRACK_ICON : Color.WHITE))
                .setEnabled(ratingAvailable)
                .setOnMenuItemClickListener(selected -> {
                    toggleTrackFlag(item, false);
                    return true;
                });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // PopupMenu zeigt die Symbole sonst nicht an.
            menu.setForceShowIcon(true);
        }
        return menu;
    }

    /**
     * mutate gives this drawable its own state, so the tint does not spread to other users of the
     * same resource.
     */
    private Drawable ratingIcon(int resource, int color) {
        Drawable drawable = getContext().getDrawable(resource).mutate();
        drawable.setTint(color);
        return drawable;
    }

    /**
     * Shows one status icon for a track: hidden takes precedence over favourite, and neither flag
     * hides the icon.
     */
    static void paintTrackStatusIcon(ImageView icon, boolean hidden, boolean favourite) {
        icon.setVisibility(hidden || favourite ? VISIBLE : GONE);
        if (!hidden && !favourite) return;
        icon.setImageResource(hidden ? R.drawable.track_skip : R.drawable.player_heart_filled);
        icon.setImageTintList(ColorStateList.valueOf(hidden ? HIDDEN_TRACK_ICON : GREEN));
        icon.setContentDescription(icon.getContext().getString(
                hidden ? R.string.track_hidden : R.string.track_favourite));
    }

    // Die ersten drei Einträge erscheinen als Kacheln, dazu „Alle Playlists“.
    private void renderPlaylistShortcuts(List<PlaylistBrowser.Playlist> playlists) {
        playlistShortcuts.removeAllViews();
        List<PlaylistBrowser.Playlist> shortcuts = new ArrayList<>(playlists.subList(
                0, Math.min(3, playlists.size())));
        shortcuts.add(new PlaylistBrowser.Playlist(PlaylistBrowser.ALL_ID, "Alle Playlists"));
        for (int index = 0; index < shortcuts.size(); index += 2) {
            LinearLayout pair = row();
            playlistTile(pair, shortcuts.get(index));
            if (index + 1 < shortcuts.size()) playlistTile(pair, shortcuts.get(index + 1));
            else pair.addView(new View(getContext()),
                    new LinearLayout.LayoutParams(0, 1, 1));
            addSpaced(playlistShortcuts, pair, index == 0 ? 8 : 8);
        }
    }

    /**
     * A playlist with an icon resource shows that icon, otherwise a text glyph that differs for
     * the all-playlists entry. Tapping a tile opens that playlist in the browser.
     */
    private void playlistTile(LinearLayout parent, PlaylistBrowser.Playlist playlist) {
        LinearLayout tile = row();
        tile.setPadding(0, 0, dp(8), 0);
        tile.setBackground(box(PANEL, 6, 0));
        tile.setClipToOutline(true);
        View artwork;
        if (playlist.iconResource != 0) {
            ImageView image = new ImageView(getContext()); artwork = image;
            image.setImageResource(playlist.iconResource);
            image.setPadding(dp(10), dp(10), dp(10), dp(10));
        } else {
            TextView glyph = label(16, MUTED);
            artwork = glyph; glyph.setText(PlaylistBrowser.ALL_ID.equals(playlist.id) ? "≡" : "♫");
            glyph.setGravity(Gravity.CENTER);
        }
        artwork.setBackgroundColor(LINE);
        artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(artwork, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = label(14, TEXT); title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END); title.setText(playlist.name);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, -2, 1);
        text.setMarginStart(dp(8)); tile.addView(title, text); tile.setFocusable(true);
        tile.setOnClickListener(view -> playlistBrowser.open(playlist));
        addEqualWidth(parent, tile, 48, 8);
    }

    /**
     * Creates a pill and appends it with equal width; pills that start unselected are disabled, so
     * callers re-enable those meant to be tappable.
     */
    private TextView pill(LinearLayout parent, int label, boolean selected, int activeColor) {
        TextView pill = label(14, TEXT); pill.setGravity(Gravity.CENTER); pill.setText(label);
        stylePill(pill, selected, activeColor);
        if (!selected) pill.setEnabled(false); addEqualWidth(parent, pill, PILL_HEIGHT_DP, 6); return pill;
    }

    private void stylePill(TextView pill, boolean selected, int activeColor) {
        pill.setTextColor(selected ? BACKGROUND : TEXT);
        pill.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        pill.setBackground(box(selected ? activeColor : PANEL, 18, 0)); pill.setSelected(selected);
    }

    /**
     * Children share the width equally; every child after the first gets a start margin of the
     * given gap.
     */
    private void addEqualWidth(LinearLayout parent, View child, int height, int gap) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(height), 1);
        if (parent.getChildCount() > 0) layout.setMarginStart(dp(gap)); parent.addView(child, layout);
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(getContext()); value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    private void addSpaced(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(topDp); parent.addView(child, layout);
    }

    private Button iconButton(String value, int description) {
        Button item = button(value, 24); item.setContentDescription(getResources().getString(description));
        return item;
    }

    private Button button(String label, int textSize) {
        Button value = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        value.setText(label); value.setTextSize(textSize); value.setTextColor(TEXT); value.setAllCaps(false);
        value.setPadding(0, 0, 0, 0);
        return value;
    }

    private TextView label(int textSize, int colour) {
        TextView value = new TextView(getContext()); value.setTextSize(textSize); value.setTextColor(colour); return value;
    }

    /**
     * Rounded rectangle background; a stroke colour of 0 means no border.
     */
    private GradientDrawable box(int fill, int radiusDp, int stroke) {
        GradientDrawable value = new GradientDrawable(); value.setColor(fill);
        value.setCornerRadius(dp(radiusDp)); if (stroke != 0) value.setStroke(dp(1), stroke); return value;
    }

    /**
     * Converts dp to pixels with rounding; for example, 48 dp at density 2.625 gives 126 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void paintCover(ImageView target, Bitmap image) {
        if (image == null) target.setImageResource(R.drawable.cover_placeholder); else target.setImageBitmap(image);
    }

    /**
     * result.finish gets the page payload, or null on failure. authorizationChanged is set when the
     * account's authorization changed meanwhile.
     */
    interface Loader {
        void load(Section section, LibrarySearch.Criteria query, int page, Result result);
    }

    /**
     * exactOnly is true for the first attempt of a confirmed lookup; scope holds the already
     * confirmed filters that narrow the suggestions.
     */
    interface SuggestionsLoader {
        void load(String field, String value, boolean exactOnly, LibrarySearch.Criteria scope,
                  Result result);
    }

    /**
     * field is one of "stars", "isAllTime", "hidden" or "is90s" as used here; a successful result
     * carries the new rating object.
     */
    interface RatingSaver {
        void save(String trackId, String field, Object value, Result result);
    }

    /**
     * rootId and filePath are empty strings outside a folder context; a usable answer holds a
     * "location" object with rootId, folderPath and filePath.
     */
    interface SourceLocationLoader {
        void load(String trackId, String rootId, String filePath,
                  Result result);
    }

    /**
     * accessToken(null) asks for the current token; passing a rejected token asks for a different
     * one. A null return means no token is available and the load gives up.
     */
    interface CoverSession {
        String accessToken(String rejectedToken) throws Exception;
    }

    interface ArtworkSaver { void save(String title, GalladexApi.Artwork artwork); }

    /**
     * Generic so that the same token retry in requestCover serves both thumbnail bitmaps and full
     * artwork details.
     */
    interface CoverLoader<T> { T load(String cover, String token) throws Exception; }
    /**
     * A null payload means the call failed; authorizationChanged means the account's
     * authorization changed meanwhile.
     */
    interface Result { void finish(JSONObject payload, boolean authorizationChanged); }

    enum Section {
        TRACKS("tracks", R.string.library_tracks, R.string.track_search_hint, R.string.no_tracks),
        ARTISTS("artists", R.string.library_artists, R.string.artist_search_hint, R.string.no_artists),
        ALBUMS("albums", R.string.library_albums, R.string.album_search_hint, R.string.no_albums);

        final String path; final int label, hint, emptyMessage;
        Section(String path, int label, int hint, int emptyMessage) {
            this.path = path; this.label = label; this.hint = hint; this.emptyMessage = emptyMessage;
        }

        /**
         * Tracks can be filtered on every LibrarySearch field; artists and albums only on Artist.
         */
        List<String> fields() { return this == TRACKS ? LibrarySearch.FIELDS : List.of("Artist"); }
    }

    // Momentaufnahme der Suche für den Rücksprung.
    private final class SearchLocation {
        final Section section = LibraryScreen.this.section;
        final String input = LibraryScreen.this.search.getText().toString();
        final LibrarySearch.Criteria criteria = LibraryScreen.this.query;
        final LibrarySearch.Choice artist = LibraryScreen.this.confirmedArtist;
        final Map<String, LibrarySearch.Choice> choices = new LinkedHashMap<>(LibraryScreen.this.searchChoices);
        final String freeText = LibraryScreen.this.searchTexts.getOrDefault(section, "");
        final int page = LibraryScreen.this.page;
        final int position = LibraryScreen.this.list.getFirstVisiblePosition();
        final int offset = LibraryScreen.this.list.getChildCount() != 0
                ? LibraryScreen.this.list.getChildAt(0).getTop() : 0;
    }

    /**
     * One list row: a track, or, with a null trackId, an artist or album entry whose group and
     * groupField scope the tracks opened from it.
     */
    static final class LibraryItem {
        final String trackId;
        String relativePath = "";
        final String title;
        final String subtitle;
        final String cover;
        final long durationMs;
        TrackRating rating;
        LibrarySearch.Choice group;
        String groupField;
        String playlistEntryKey;
        JSONObject playbackContext;
        boolean missing;

        LibraryItem(String trackId, String title, String subtitle, String cover, long durationMs,
                    TrackRating rating) {
            this.trackId = trackId; this.title = title; this.subtitle = subtitle;
            this.cover = cover; this.durationMs = durationMs; this.rating = rating;
        }
    }

    static final class TrackRating {
        final int stars; final boolean favourite; final boolean hidden; final boolean is90s;

        /**
         * Stars are clamped to 0–5, so 7 becomes 5 and −1 becomes 0; a null object gives zero
         * stars and all flags off.
         */
        TrackRating(JSONObject value) {
            stars = value == null ? 0 : Math.max(0, Math.min(5, value.optInt("stars")));
            favourite = value != null && value.optBoolean("isAllTime");
            hidden = value != null && value.optBoolean("hidden");
            is90s = value != null && value.optBoolean("is90s");
        }
    }

    /**
     * Item ids are positions, and rows are recycled when the convert view is a LibraryRow.
     */
    private final class LibraryAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public LibraryItem getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LibraryRow row = convertView instanceof LibraryRow ? (LibraryRow) convertView : new LibraryRow();
            row.bind(getItem(position));
            return row;
        }
    }

    private final class LibraryRow extends LinearLayout {
        private final ImageView cover;
        private static final int MIN_HEIGHT_DP = 56;
        private final TextView title;
        private final TextView subtitle;
        private final ImageView statusIcon;
        private final Button more;
        private LibraryItem track;
        private int boundVersion;

        LibraryRow() {
            super(LibraryScreen.this.getContext());
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), dp(5), dp(5), dp(5));
            setMinimumHeight(dp(MIN_HEIGHT_DP));
            cover = new ImageView(getContext()); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackground(box(PANEL, 7, LINE)); cover.setClipToOutline(true);
            addView(cover, new LinearLayout.LayoutParams(dp(46), dp(46)));

            LinearLayout text = new LinearLayout(getContext()); text.setOrientation(VERTICAL);
            LayoutParams textParams = new LayoutParams(0, -2, 1); textParams.setMarginStart(dp(11));
            addView(text, textParams);
            title = label(15, TEXT); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            subtitle = label(13, MUTED);
            for (TextView line : new TextView[]{title, subtitle}) {
                line.setSingleLine(true); line.setEllipsize(TextUtils.TruncateAt.END); text.addView(line);
            }
            statusIcon = new ImageView(getContext());
            addView(statusIcon, new LayoutParams(dp(20), dp(20)));
            more = iconButton("⋮", R.string.track_menu);
            addView(more, new LayoutParams(dp(48), dp(48)));
            more.setOnClickListener(view -> showTrackMenu(view, track, false));
        }

        /**
         * Binds a row and stamps it with the current coverVersion. Track rows start playback when
         * tapped. Group rows open the tracks section scoped to the group unless a page is loading.
         * Other rows are not clickable.
         */
        void bind(LibraryItem value) {
            this.track = value; boundVersion = coverVersion;
            // A group row whose name matches another group row's name shows its distinguishing
            // label; this scans the whole list on every bind.
            boolean duplicateLabel = value.group != null && items.stream().anyMatch(other ->
                    other != value && other.group != null && LibrarySearch.sameName(other.title, value.title));
            title.setText(duplicateLabel ? value.group.label(true) : value.title);
            subtitle.setText(value.subtitle);
            subtitle.setVisibility(value.subtitle.isEmpty() ? GONE : VISIBLE);
            cover.setVisibility(value.trackId == null ? GONE : VISIBLE);
            more.setVisibility(value.trackId == null ? GONE : VISIBLE);
            if (value.trackId != null) setOnClickListener(view -> selectTrack(track));
            else if (value.group != null) setOnClickListener(view -> {
                if (!loading) openLibrarySection(Section.TRACKS, value.groupField, value.group);
            }); else setOnClickListener(null);
            setClickable(value.trackId != null || value.group != null);
            paintSelection();
            paintCover();
        }

        void paintSelection() {
            // Selection is matched by trackId; group rows have a null trackId and never match.
            boolean selected = selectedTrack != null && selectedTrack.trackId.equals(track.trackId);
            boolean hidden = track.rating != null && track.rating.hidden;
            setSelected(selected);
            setBackgroundColor(hidden ? HIDDEN_TRACK_BACKGROUND : Color.TRANSPARENT);
            LibraryScreen.paintTrackStatusIcon(
                    statusIcon, hidden, track.rating != null && track.rating.favourite);
            title.setTextColor(selected ? GREEN : hidden ? HIDDEN_TRACK_TEXT : TEXT);
        }

        void paintCover() { LibraryScreen.this.paintCover(cover, covers.get(track.cover)); }
    }

    /**
     * SeekBar that also marks the completion share with two short vertical strokes, 2 dp either
     * side of the point. Example: width 500 px with 20 px padding each side at 40 % puts the point
     * at 20 + 460 × 0.4 = 204 px; in right-to-left layouts it is mirrored to 60 %.
     */
    private final class PlaybackTimeline extends SeekBar {
        private int percent; private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
        PlaybackTimeline(Context context) {
            super(context); marker.setColor(GREEN); marker.setAlpha(204); marker.setStrokeWidth(dp(1));
        }

        void setCompletionPercent(int value) {
            if (percent == value) return; percent = value; invalidate();
        }

        @Override protected synchronized void onDraw(Canvas canvas) {
            // Zwei kurze Striche markieren den Abschlussanteil auf der Zeitleiste.
            if (percent > 0) {
                float progress = percent / 100f;
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) progress = 1 - progress;
                float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * progress;
                float y = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
                float length = dp(2), half = dp(4);
                canvas.drawLine(x - length, y - half, x - length, y + half, marker);
                canvas.drawLine(x + length, y - half, x + length, y + half, marker);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Mini player for the selected track or audiobook. The shown* fields remember what was last
     * rendered, so showPlayback only rebuilds labels, icons and visibility when output, mode,
     * folder, Audible or continuation actually changed.
     */
    private final class Player extends LinearLayout {
        private final ImageView cover; private final TextView title; private final TextView artist;
        private final TextView output; private final TextView routeIndicator; private LocalPlayback.Route shownRoute = LocalPlayback.Route.NONE; private final LinearLayout stars;
        private final ImageView starGlyph; private final TextView starCount; private final ImageButton favourite;
        private final ImageButton back; private final ImageButton playPause; private final ImageButton forward;
        private final ImageButton more;
        private final ImageButton mode; private final TextView elapsed; private final PlaybackTimeline progress;
        private final TextView remaining; private final TextView playbackMessage;
        private String shownContinuation; private boolean shownSonos;
        private boolean dragging; private boolean showingPause; private LocalPlayback.Mode shownMode;
        private boolean shownFolder; private boolean shownAudible;
        Player() {
            super(LibraryScreen.this.getContext()); setOrientation(VERTICAL);
            setBackgroundColor(PANEL); setPadding(0, 0, 0, dp(12)); setVisibility(GONE);
            View divider = new View(getContext()); divider.setBackgroundColor(LINE);
            addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

            LinearLayout info = row(); info.setPadding(dp(16), 0, dp(16), 0);
            cover = new ImageView(getContext()); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackground(box(LINE, 6, 0)); cover.setClipToOutline(true);
            cover.setContentDescription(getResources().getString(R.string.player_cover_open));
            cover.setOnClickListener(view -> showPlayerCover(selectedTrack));
            cover.setFocusable(true);
            info.addView(cover, new LinearLayout.LayoutParams(dp(46), dp(46)));
            LinearLayout textBox = new LinearLayout(getContext()); textBox.setOrientation(VERTICAL);
            textBox.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LayoutParams textParams = new LayoutParams(0, -2, 1);
            textParams.setMarginStart(dp(10)); textParams.setMarginEnd(dp(10));
            info.addView(textBox, textParams);
            title = label(15, TEXT); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setOnClickListener(view -> revealTrackSource());
            artist = label(13, MUTED);
            for (TextView line : new TextView[]{title, artist}) {
                line.setSingleLine(); line.setEllipsize(TextUtils.TruncateAt.END); textBox.addView(line);
            }
            // Die Ausgabe zeigt Symbol und Namen des aktuellen Geräts.
            output = label(11, GREEN); output.setText(R.string.local_playback_output);
            output.setContentDescription(getResources().getString(
                    R.string.player_output_current,
                    getResources().getString(R.string.local_playback_output)));
            output.setGravity(Gravity.CENTER); output.setSingleLine();
            output.setIncludeFontPadding(false);
            output.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, R.drawable.player_headphones, 0, 0);
            output.setCompoundDrawableTintList(ColorStateList.valueOf(GREEN));
            output.setCompoundDrawablePadding(dp(2)); output.setBackground(box(LINE, 8, 0));
            output.setPadding(dp(2), dp(5), dp(2), dp(4));
            output.setTooltipText(getResources().getString(R.string.player_choose_output));
            output.setOnClickListener(view -> showOutputMenu());
            output.setFocusable(true);
            LinearLayout outputColumn = new LinearLayout(getContext()); outputColumn.setOrientation(VERTICAL);
            outputColumn.addView(output, new LinearLayout.LayoutParams(dp(OUTPUT_WIDTH), dp(46)));
            int routeColor = getContext().getColor(R.color.galladex_brand_yellow);
            routeIndicator = label(10, routeColor); routeIndicator.setGravity(Gravity.CENTER);
            routeIndicator.setIncludeFontPadding(false);
            routeIndicator.setCompoundDrawablePadding(dp(2)); routeIndicator.setText(R.string.player_route_vps_short);
            routeIndicator.setContentDescription(getResources().getString(R.string.player_route_vps));
            routeIndicator.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.player_route_globe,0,0,0);
            routeIndicator.setCompoundDrawableTintList(ColorStateList.valueOf(routeColor));
            routeIndicator.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            routeIndicator.setVisibility(GONE);
            outputColumn.addView(routeIndicator, new LinearLayout.LayoutParams(dp(OUTPUT_WIDTH), dp(19)));
            info.addView(outputColumn, new LinearLayout.LayoutParams(dp(OUTPUT_WIDTH), -2));
            addSpaced(this, info, 10);

            LinearLayout transport = row(); transport.setGravity(Gravity.CENTER);
            transport.setPadding(dp(16), 0, dp(16), 0);
            stars = row(); stars.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            stars.setOnClickListener(view -> showRatingMenu(view, selectedTrack));
            stars.setFocusable(true); stars.setTooltipText(getResources().getString(R.string.player_rate_track));
            starGlyph = new ImageView(getContext());
            starGlyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            stars.addView(starGlyph, new LinearLayout.LayoutParams(dp(24), dp(24)));
            starCount = label(14, TEXT); starCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams starCountParams = new LayoutParams(-2, -2);
            starCountParams.setMarginStart(dp(3));
            stars.addView(starCount, starCountParams);
            transport.addView(stars, new LinearLayout.LayoutParams(dp(48), dp(48)));
            favourite = control(R.drawable.player_heart, R.string.player_favourite);
            favourite.setOnClickListener(view -> toggleTrackFlag(selectedTrack, true));
            addTransportControl(transport, favourite);
            back = control(R.drawable.player_skip_back, R.string.player_previous_track);
            // Each transport control calls Sonos when it is enabled and local playback otherwise.
            back.setOnClickListener(view -> {
                if (sonos.enabled()) sonos.navigate(false); else playback.previous();
            });
            addTransportControl(transport, back);
            playPause = control(R.drawable.player_play, R.string.player_play);
            playPause.setEnabled(true);
            playPause.setOnClickListener(view -> {
                if (sonos.enabled()) sonos.toggle();
                else playback.toggle();
            });
            showPlayPause(false);
            transport.addView(playPause, new LinearLayout.LayoutParams(dp(48), dp(48)));
            // Reuses the skip-back icon, mirrored horizontally, as the next-track control.
            forward = control(R.drawable.player_skip_back, R.string.player_next_track);
            forward.setScaleX(-1);
            forward.setOnClickListener(view -> {
                if (sonos.enabled()) sonos.navigate(true); else playback.next();
            });
            addTransportControl(transport, forward);
            more = control(R.drawable.player_more, R.string.track_menu);
            more.setEnabled(true);
            more.setOnClickListener(view -> {
                AudibleBook book = audibleBook();
                if (book != null) audibleScreen.showMenu(view, book.key);
                else showTrackMenu(view, selectedTrack, true);
            });
            addTransportControl(transport, more);
            mode = control(R.drawable.player_mode_list, R.string.player_mode);
            mode.setEnabled(true); mode.setBackground(box(LINE, 8, 0));
            mode.setOnClickListener(this::showModeMenu);
            transport.addView(mode, new LinearLayout.LayoutParams(dp(48), dp(44)));
            addSpaced(this, transport, 6);

            LinearLayout timeline = row();
            timeline.setPadding(dp(16), 0, dp(16), 0);
            elapsed = label(11, MUTED); elapsed.setText(R.string.player_start_time);
            timeline.addView(elapsed);
            progress = new PlaybackTimeline(getContext()); progress.setContentDescription(
                    getResources().getString(R.string.local_playback_seek));
            progress.setProgressTintList(ColorStateList.valueOf(TEXT));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
            progress.setThumbTintList(ColorStateList.valueOf(TEXT));
            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar seek) { dragging = true; }
                // During a drag only the time labels follow the thumb and the seek is sent on
                // release; changes made without touching, such as key input, seek immediately.
                @Override public void onProgressChanged(SeekBar seek, int value, boolean userChanged) {
                    if (!userChanged) return;
                    showTimes(value, seek.getMax());
                    if (!dragging) seek(value);
                }
                @Override public void onStopTrackingTouch(SeekBar seek) {
                    dragging = false;
                    seek(seek.getProgress());
                }
            });
            LayoutParams progressParams = new LayoutParams(0, dp(30), 1);
            timeline.addView(progress, progressParams);
            remaining = label(11, MUTED); timeline.addView(remaining);
            addSpaced(this, timeline, 6);
            playbackMessage = label(12, MUTED); playbackMessage.setPadding(dp(16), 0, dp(16), 0);
            playbackMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addSpaced(this, playbackMessage, 0);
        }

        private static final int OUTPUT_WIDTH = 48;

        private void seek(int position) {
            if (sonos.enabled()) sonos.seek(position); else playback.seek(position);
        }

        private void addTransportControl(LinearLayout parent, View view) {
            parent.addView(view, new LinearLayout.LayoutParams(0, dp(48), 1));
        }

        /**
         * Controls start disabled; the ones that should always be usable are enabled explicitly
         * after creation.
         */
        private ImageButton control(int iconId, int labelId) {
            ImageButton value = new ImageButton(getContext()); value.setImageResource(iconId);
            value.setContentDescription(getResources().getString(labelId));
            value.setScaleType(ImageView.ScaleType.CENTER);
            value.setPadding(0, 0, 0, 0); value.setBackgroundColor(Color.TRANSPARENT); value.setEnabled(false);
            return value;
        }

        /**
         * Audiobooks show no rating, do not make the title a reveal link, and wrap the subtitle in
         * the Audible source text.
         */
        void showTrack(LibraryItem item, Bitmap image) {
            AudibleBook book = audibleBook();
            boolean audible = book != null;
            title.setText(item.title);
            title.setContentDescription(audible ? null : getResources().getString(
                    R.string.player_reveal_source_title, item.title));
            title.setClickable(!audible && item.trackId != null);
            title.setFocusable(!audible && item.trackId != null);
            artist.setText(audible ? getResources().getString(R.string.audible_player_source,
                    item.subtitle) : item.subtitle);
            paintCover(cover, image);
            if (!audible) showRating(item.rating); setVisibility(VISIBLE);
        }
        /**
         * Brings the player in line with the active output: output label and icon, the route hint
         * for local playback, mode icon and description, music-only controls, play/pause,
         * previous/next, timeline and status message. Loading counts as playing for the play/pause
         * icon.
         */
        void showPlayback() {
            boolean sonosActive = sonos.enabled(), audible = audibleBook() != null; if (sonosActive != shownSonos) {
                shownSonos = sonosActive; int label = sonosActive ? R.string.sonos_playback_output
                        : R.string.local_playback_output; output.setText(label); output.setContentDescription(
                        getResources().getString(R.string.player_output_current,
                                getResources().getString(label)));
                output.setCompoundDrawablesRelativeWithIntrinsicBounds(0, sonosActive
                        ? R.drawable.player_speaker : R.drawable.player_headphones,0,0);
                int color = sonosActive ? getContext().getColor(R.color.galladex_brand_yellow) : GREEN;
                output.setTextColor(color); output.setCompoundDrawableTintList(ColorStateList.valueOf(color)); }
            output.setEnabled(!sonosActive || !sonos.busy());
            // Nur die lokale Wiedergabe über den VPS-Pfad zeigt den Routenhinweis.
            LocalPlayback.Route route = sonosActive ? LocalPlayback.Route.NONE : playback.route();
            if (route != shownRoute) { shownRoute=route; routeIndicator.setVisibility(route==LocalPlayback.Route.VPS?VISIBLE:GONE); }
            mode.setEnabled(!sonosActive || !sonos.busy());
            LocalPlayback.Mode newMode = sonosActive ? sonos.mode() : playback.mode();
            boolean inFolder = sonosActive ? sonos.isFolder() : playback.isFolder();
            // Eine gewählte Fortsetzung ersetzt Symbol und Beschreibung des Modus, außer der
            // Ordnerfortsetzung im Ordnerfluss.
            String newContinuation = sonosActive ? sonos.continuationChoice() : playback.continuationChoice();
            if (shownMode != newMode || shownFolder != inFolder || shownAudible != audible
                    || !Objects.equals(shownContinuation, newContinuation)) {
                shownMode = newMode; shownFolder = inFolder; shownAudible = audible;
                shownContinuation = newContinuation;
                // A continuation takes over the mode icon, except with no continuation or the
                // plain folder continuation in the folder flow; audiobooks always show the plain
                // mode icon.
                boolean singleModeIcon = newContinuation == null || (inFolder && "folder".equals(newContinuation));
                mode.setImageResource(audible||singleModeIcon ? modeIcon(newMode, inFolder)
                        : continuationIcon(newContinuation)); String modeDescription = getResources().getString(
                        R.string.player_mode_current, getResources().getString(audible ? audibleModeLabel(newMode)
                                : singleModeIcon ? modeLabel(newMode, inFolder) : continuationLabel(newContinuation)));
                mode.setContentDescription(modeDescription);
                mode.setTooltipText(modeDescription);
                int musicControls = audible ? GONE : VISIBLE;
                stars.setVisibility(musicControls); favourite.setVisibility(musicControls);
                back.setVisibility(musicControls); forward.setVisibility(musicControls);
                more.setContentDescription(getResources().getString(
                        audible ? R.string.audible_menu : R.string.track_menu));
            }
            LocalPlayback.State state = sonosActive ? sonos.state() : playback.state();
            boolean playing = state == LocalPlayback.State.PLAYING || state == LocalPlayback.State.LOADING;
            if (showingPause != playing) showPlayPause(playing);
            playPause.setEnabled(!sonosActive || !sonos.busy());
            back.setEnabled(sonosActive ? sonos.canPrevious() : playback.hasPrevious()); back.setAlpha(back.isEnabled() ? 1 : .35f);
            forward.setEnabled(sonosActive ? sonos.canNext() : playback.hasNext()); forward.setAlpha(forward.isEnabled() ? 1 : .35f);

            int newDuration = sonosActive ? sonos.duration() : playback.duration();
            // The completion marker is shown only for music with a known duration.
            progress.setCompletionPercent(!audible && newDuration > 0
                    ? playback.completionPercent() : 0);
            // While dragging, position updates are skipped so the thumb and labels stay where the
            // user holds them.
            if (!dragging) {
                int value = sonosActive ? sonos.position() : playback.position();
                if (progress.getMax() != newDuration) progress.setMax(newDuration); progress.setProgress(value); showTimes(value, newDuration);
            }
            // Seeking is enabled for a positive duration while dragging, or when the active output
            // allows control or seeking.
            progress.setEnabled(newDuration > 0 && (dragging || (sonosActive ? sonos.canControl() : playback.canSeek())));
            boolean error = state == LocalPlayback.State.ERROR || (sonosActive && sonos.error());
            playbackMessage.setVisibility(state == LocalPlayback.State.LOADING || error ? VISIBLE : GONE);
            if (state == LocalPlayback.State.LOADING) {
                playbackMessage.setText(sonosActive ? R.string.sonos_playback_loading : R.string.local_playback_loading);
            } else if (error) {
                playbackMessage.setText(audible ? R.string.audible_playback_error
                        : sonosActive ? R.string.sonos_playback_error : R.string.local_playback_error);
            }
        }
        /**
         * Elapsed time is rounded down and remaining time rounded up. Example: duration 200,000 ms
         * at 61,500 ms shows 1:01 elapsed and (138,500 + 999) / 1000 = 139 s, so 2:19 remaining. A
         * duration of zero or less shows the unknown-time text.
         */
        private void showTimes(int value, int duration) {
            elapsed.setText(DateUtils.formatElapsedTime(value / 1000));
            if (duration <= 0) { remaining.setText(R.string.player_unknown_time); remaining.setContentDescription(null); return; }
            long seconds = (Math.max(0, (long) duration - value) + 999) / 1000; String time = DateUtils.formatElapsedTime(seconds);
            remaining.setText(getResources().getString(R.string.player_remaining_time, time));
            remaining.setContentDescription(getResources().getString(R.string.player_remaining_description, time));
        }
        private void showPlayPause(boolean pause) { showingPause = pause;
            playPause.setImageResource(pause ? R.drawable.player_pause : R.drawable.player_play);
            playPause.setContentDescription(getResources().getString(pause ? R.string.player_pause : R.string.player_play));
            playPause.setBackground(box(pause ? getContext().getColor(R.color.galladex_brand_yellow) : GREEN, 24, 0));
        }

        /**
         * The star count appears only for ratings above zero; the favourite control's icon, tint
         * and description follow the favourite flag.
         */
        void showRating(TrackRating value) {
            boolean rated = value.stars > 0;
            int color = rated ? GREEN : MUTED;
            starGlyph.setImageResource(rated ? R.drawable.player_star_filled : R.drawable.player_star);
            starGlyph.setImageTintList(ColorStateList.valueOf(color));
            starCount.setTextColor(color);
            starCount.setText(String.format(Locale.getDefault(), "%d", value.stars));
            starCount.setVisibility(rated ? VISIBLE : GONE);
            stars.setContentDescription(getResources().getString(R.string.player_rating_current,
                    getResources().getQuantityString(R.plurals.player_stars_description, value.stars, value.stars)));
            favourite.setSelected(value.favourite);
            favourite.setImageResource(value.favourite ? R.drawable.player_heart_filled : R.drawable.player_heart);
            favourite.setImageTintList(ColorStateList.valueOf(value.favourite ? GREEN : Color.WHITE));
            favourite.setContentDescription(getResources().getString(value.favourite
                    ? R.string.player_unfavourite : R.string.player_favourite));
        }

        void setRatingActionsEnabled(boolean enabled) {
            favourite.setEnabled(enabled);
            stars.setEnabled(enabled);
        }

        /**
         * Builds the playback mode menu for the active output. Audiobooks only offer single and
         * repeat. Music offers every mode plus the continuations that fit the context; further
         * album or folder continuations reported later are appended while the same output is
         * active and the anchor is still attached.
         */
        private void showModeMenu(View anchor) {
            PopupMenu menu = new PopupMenu(getContext(), anchor);
            boolean sonosActive = sonos.enabled();
            LocalPlayback.Mode active = sonosActive ? sonos.mode() : playback.mode();
            if (audibleBook() != null) {
                for (LocalPlayback.Mode option : List.of(LocalPlayback.Mode.SINGLE,
                        LocalPlayback.Mode.REPEAT_TRACK)) {
                    MenuItem item = menu.getMenu().add(1, option.ordinal() + 1, 0,
                            audibleModeLabel(option)).setIcon(modeIcon(option, false))
                            .setCheckable(true);
                    item.setChecked(active == option).setOnMenuItemClickListener(menuItem -> {
                        if (sonosActive) sonos.setMode(option);
                        else playback.setMode(option); return true;
                    });
                }
                menu.getMenu().setGroupCheckable(1, true, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) menu.setForceShowIcon(true);
                menu.show(); return;
            }
            boolean folder = sonosActive ? sonos.isFolder() : playback.isFolder();
            boolean search = sonosActive ? sonos.hasSearch() : playback.hasSearch();
            String active2 = sonosActive ? sonos.continuationChoice() : playback.continuationChoice();
            String continuationContext = sonosActive ? sonos.continuationContext() : playback.continuationContext();
            boolean scopedFolder = "folder_once".equals(continuationContext)
                    || "folder_repeat".equals(continuationContext);
            for (LocalPlayback.Mode option : LocalPlayback.Mode.values()) {
                boolean sequence = option == LocalPlayback.Mode.SEQUENCE;
                // In the library, the sequence mode is left out while a continuation context
                // exists; in a folder it is ordered last at 90.
                if (sequence && !folder && continuationContext != null) continue;
                int order = sequence && folder ? 90 : option.ordinal() * 10;
                MenuItem item = menu.getMenu().add(1, option.ordinal() + 1, order,
                        modeLabel(option, folder)).setIcon(modeIcon(option, folder))
                        .setCheckable(true).setChecked(option == active && (!sequence || !scopedFolder));
                item.setOnMenuItemClickListener(menuItem -> {
                    if (sequence && scopedFolder) changeContinuation("folder", sonosActive);
                    else if (sonosActive) sonos.setMode(option); else playback.setMode(option);
                    return true;
                });
            }
            if (search) addContinuationItem(menu, "search", sonosActive, active2, 25);
            if (folder) {
                addContinuationItem(menu, "folder_once", sonosActive, active2, 30);
                addContinuationItem(menu, "folder_repeat", sonosActive, active2, 40);
            } else {
                boolean album = "album".equals(continuationContext) || "album_repeat".equals(continuationContext);
                boolean endless = "album_endless".equals(continuationContext);
                if (album) addAlbumModes(menu, sonosActive, active2);
                if (endless) addContinuationItem(menu, "album_endless", sonosActive, active2, 50);
                boolean usedSonos = sonosActive;
                PopupMenu audioMenu = menu;
                // Weitere Fortsetzungen werden nachträglich ergänzt, solange Ausgabe und Menü bestehen.
                Consumer<JSONObject> addAvailable = modes -> {
                    if (usedSonos != sonos.enabled() || !anchor.isAttachedToWindow()) return;
                    if (modes.optBoolean("album") && !album) addAlbumModes(audioMenu, usedSonos, active2);
                    if (modes.optBoolean("albumEndless") && !endless)
                        addContinuationItem(audioMenu, "album_endless", usedSonos, active2, 50);
                    if (modes.optBoolean("folder"))
                        addContinuationItem(audioMenu, "folder", usedSonos, active2, 90);
                    // Items added later join group 1, so exclusive checking is applied again after
                    // each addition.
                    audioMenu.getMenu().setGroupCheckable(1, true, true);
                };
                if (sonosActive) sonos.continuationOptions(addAvailable);
                else playback.continuationOptions(addAvailable);
            }
            menu.getMenu().setGroupCheckable(1, true, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                menu.setForceShowIcon(true);
            }
            menu.show();
        }

        private int audibleModeLabel(LocalPlayback.Mode option) {
            return option == LocalPlayback.Mode.REPEAT_TRACK ? R.string.audible_repeat
                    : R.string.audible_once;
        }

        private void addAlbumModes(PopupMenu menu, boolean sonosActive, String active) {
            addContinuationItem(menu, "album", sonosActive, active, 30);
            addContinuationItem(menu, "album_repeat", sonosActive, active, 40);
        }

        /**
         * Continuation items share id 0 and are told apart by their listener; their order value
         * places them among the mode entries.
         */
        private void addContinuationItem(PopupMenu menu, String choice, boolean sonosActive,
                                        String active, int order) {
            menu.getMenu().add(1, 0, order, continuationLabel(choice))
                    .setIcon(continuationIcon(choice)).setCheckable(true)
                    .setChecked(choice.equals(active)).setOnMenuItemClickListener(menuItem -> {
                changeContinuation(choice, sonosActive);
                return true;
            });
        }

        private void changeContinuation(String choice, boolean sonosActive) {
            if (sonosActive) {
                sonos.setContinuation(choice);
            } else {
                playback.setContinuation(
                        choice, () -> Toast.makeText(getContext(),
                                R.string.player_mode_continuation_failed, Toast.LENGTH_SHORT).show());
            }
        }

        /**
         * Unknown choices, including "search", fall back to the list label.
         */
        private int continuationLabel(String choice) {
            switch (choice) {
                case "album": return R.string.player_mode_album;
                case "album_repeat": return R.string.player_mode_album_repeat;
                case "album_endless": return R.string.player_mode_album_endless;
                case "folder": return R.string.player_mode_folder_continue;
                case "folder_once": return R.string.player_mode_folder_once;
                case "folder_repeat": return R.string.player_mode_folder_repeat;
                default: return R.string.player_mode_list;
            }
        }

        private int continuationIcon(String choice) {
            switch (choice) {
                case "album_repeat": return R.drawable.player_mode_album_repeat;
                case "folder": case "album_endless": return R.drawable.player_mode_folder;
                case "folder_once": return R.drawable.player_mode_folder_once;
                case "folder_repeat": return R.drawable.player_mode_folder_repeat;
                default: return R.drawable.player_mode_list;
            }
        }
        private int modeLabel(LocalPlayback.Mode option, boolean folder) {
            if (option == LocalPlayback.Mode.SINGLE) return R.string.player_mode_single;
            if (option == LocalPlayback.Mode.REPEAT_TRACK) return R.string.player_mode_repeat;
            return folder ? R.string.player_mode_folder : R.string.player_mode_list;
        }

        /**
         * Modes other than single and repeat show the folder or list icon, depending on the flow.
         */
        private int modeIcon(LocalPlayback.Mode option, boolean folder) {
            if (option == LocalPlayback.Mode.SINGLE) return R.drawable.player_mode_single;
            if (option == LocalPlayback.Mode.REPEAT_TRACK) return R.drawable.player_mode_repeat;
            return folder ? R.drawable.player_mode_folder : R.drawable.player_mode_list;
        }
        /**
         * Hides the player and empties its texts and cover; showTrack makes it visible again.
         */
        void clear() {
            setVisibility(GONE); title.setText(null); title.setContentDescription(null);
            title.setClickable(false); title.setFocusable(false); artist.setText(null);
            remaining.setText(null); remaining.setContentDescription(null);
            cover.setImageDrawable(null);
        }
    }
}
