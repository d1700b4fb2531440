/*
 * Builds an Android screen that pages through an Audible library, with filter chips, a search box
 * that waits for typing to pause, previous and next buttons, a worker label with a sync button,
 * and a status line above a list that shows two book cards per row. Every request goes through the
 * injected Loader as a path, an HTTP method and an optional JSON body. Each callback first checks
 * version counters it captured (listVersion, workerStatusVersion, authorizationVersion) and drops
 * answers that arrive after the screen has moved on. While the worker is online and a page is
 * loaded, a repeating poll of "/audible/downloads" keeps the set of books ready on the worker up
 * to date. That set decides whether tapping a cover plays the book and whether the menu offers
 * Play. Cards are repainted in place by walking the visible list rows, so playback, cover and
 * availability changes do not rebuild the adapter.
 */
package app.galladex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudibleScreen extends LinearLayout {
  /**
   * Each keystroke cancels the pending search and posts a new one, so page 1 loads only after 350
   * ms without typing.
   */
  private static final int SEARCH_DELAY_MS = 350;
  /**
   * Delay before the next downloads poll when the last answer parsed; WORKER_STATUS_RETRY_MS is
   * used when AudibleBook.readyAsins returned null.
   */
  private static final int WORKER_STATUS_INTERVAL_MS = 2_500;
  private static final int WORKER_STATUS_RETRY_MS = 10_000;
  private static final int BACKGROUND = 0xff101416;
  private static final int PANEL = 0xff1b2226;
  private static final int LINE = 0xff303b42;
  private static final int TEXT = 0xfff1f5f7;
  private static final int MUTED = 0xffa2adb6;
  private static final int GREEN = 0xff38d16f;

  /**
   * Every call site passes a callback that takes the parsed answer, which may be null, and a flag
   * saying authorization changed; on that flag the screen resets and reloads.
   */
  interface Loader {
    void load(String path, String method, JSONObject body, LibraryScreen.Result result);
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Consumer<AudibleBook> play;
  private final Consumer<String> onReset;
  private final Function<String, Bitmap> artwork;
  private final Runnable loadVisibleCovers;
  private final TextView worker;
  private final Button sync;
  private final EditText search;
  private final Button previous;
  private final Button next;
  private final TextView pages;
  private final TextView status;
  private final Button openWeb;
  private final ListView list;
  /**
   * Books on the current page, in server order; render keeps only objects with a non-empty "key",
   * and the adapter pairs them two per row.
   */
  private final List<JSONObject> books = new ArrayList<>();
  /**
   * Keys with a listening-status PUT in flight; a second change for the same key is refused, and
   * the menu disables reset and finish for it.
   */
  private final Set<String> pendingStatus = new HashSet<>();
  private final EnumMap<Filter, Button> filters = new EnumMap<>(Filter.class);
  private final BooksAdapter adapter = new BooksAdapter();
  /**
   * Always loads page 1 with whatever filter and search text are current when it runs.
   */
  private final Runnable searchRequest = () -> loadPage(1);
  private final Runnable workerStatusRequest = this::refreshWorkerStatus;
  private Loader loader;
  /**
   * Starts on STARTED and returns to it on resetAuthorization; its value is sent as the
   * "listening" query parameter.
   */
  private Filter filter = Filter.STARTED;
  private Runnable openWebAction;
  private AlertDialog dialog;
  private boolean active;
  /**
   * True once a "ready" answer has filled the list. Paging buttons, the page label and worker
   * polling all wait for it.
   */
  private boolean ready;
  private int page = 1;
  private int pageSize = 100;
  private int pageCount = 1;
  /**
   * Raised by every page load, resetPaging, hiding and resetAuthorization. A page answer renders
   * only if it still equals the value its request captured.
   */
  private int listVersion;
  /**
   * Raised by stopWorkerStatus, so a downloads answer already in flight is ignored.
   */
  private int workerStatusVersion;
  /**
   * Raised by resetAuthorization. Callbacks that captured an older value return without touching
   * any state.
   */
  private int authorizationVersion;
  /**
   * Set only when the storage answer has an agentName and status "online"; sync and polling
   * require it.
   */
  private boolean online;
  /**
   * True while a sync POST is in flight; polling and further syncs wait until it clears.
   */
  private boolean refreshing;
  private boolean fetching;
  private boolean checkingWorkerStatus;
  /**
   * A sync tapped while a poll was in flight; the poll's callback starts the sync.
   */
  private boolean syncAfterWorkerStatus;
  private boolean needsLogin;
  /**
   * Replaced as a whole and never mutated, so setReadyOnWorker can compare old and new sets with
   * equals.
   */
  private Set<String> readyOnWorker = Collections.emptySet();
  /**
   * Last playback reported through playbackPosition. For the book with this key, it overrides the
   * stored positionMs while it is above zero.
   */
  private String playbackKey = "";
  private int playbackPosition;

  /**
   * Builds every control once; the screen stays GONE and sends no requests until configure and
   * show(true).
   */
  AudibleScreen(
      Context context,
      Consumer<AudibleBook> play,
      Consumer<String> onReset,
      Function<String, Bitmap> artwork,
      Runnable loadVisibleCovers) {
    super(context);
    this.play = play;
    this.onReset = onReset;
    this.artwork = artwork;
    this.loadVisibleCovers = loadVisibleCovers;
    setOrientation(VERTICAL);
    setVisibility(GONE);

    LinearLayout controls = new LinearLayout(context);
    controls.setOrientation(VERTICAL);
    controls.setPadding(dp(16), dp(8), dp(16), 0);
    LinearLayout source = row();
    worker = label(14, TEXT);
    worker.setSingleLine();
    worker.setEllipsize(TextUtils.TruncateAt.END);
    worker.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    worker.setPadding(dp(12), 0, dp(12), 0);
    worker.setBackground(box(PANEL, 8, LINE));
    worker.setText(R.string.audible_worker);
    // Weight 1 lets the worker label take the width the sync button leaves.
    source.addView(worker, new LayoutParams(0, dp(44), 1));
    sync = button(R.string.audible_sync);
    sync.setBackground(box(PANEL, 8, LINE));
    sync.setMinWidth(dp(68));
    sync.setOnClickListener(view -> synchronize());
    LayoutParams syncLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(44));
    syncLayout.setMarginStart(dp(8));
    source.addView(sync, syncLayout);
    addGroup(controls, source, 0);

    LinearLayout chips = row();
    for (Filter option : Filter.values()) {
      Button pill = button(option.label);
      // Re-tapping the selected chip does nothing; otherwise the list is emptied before page 1 of
      // the new filter is requested.
      pill.setOnClickListener(view -> {
        if (filter == option) return;
        filter = option;
        paintFilters();
        resetPaging();
        loadPage(1);
      });
      LayoutParams chipLayout = new LayoutParams(0, dp(36), 1);
      // The map is still empty for the first chip, so only the chips after it get a start margin.
      if (!filters.isEmpty()) chipLayout.setMarginStart(dp(6));
      chips.addView(pill, chipLayout);
      filters.put(option, pill);
    }
    paintFilters();
    addGroup(controls, chips, 14);

    LinearLayout field = row();
    field.setBackground(box(Color.WHITE, 6, 0));
    search = new EditText(context);
    search.setSingleLine(true);
    search.setTextSize(16);
    search.setTextColor(BACKGROUND);
    search.setHintTextColor(LINE);
    search.setHint(R.string.audible_search);
    search.setPadding(dp(12), 0, 0, 0);
    search.setBackgroundColor(Color.TRANSPARENT);
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(256)});
    field.addView(search, new LayoutParams(0, dp(48), 1));
    Button clear = icon("×", R.string.clear_search);
    clear.setTextSize(18);
    clear.setTextColor(LINE);
    // INVISIBLE rather than GONE keeps the 48 dp slot, so the text field does not change width as
    // text appears.
    clear.setVisibility(INVISIBLE);
    clear.setOnClickListener(view -> search.setText(""));
    field.addView(clear, new LayoutParams(dp(48), dp(48)));
    search.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable value) {}

          @Override
          public void onTextChanged(CharSequence value, int start, int before, int count) {
            // The clear button tracks the text even while the screen is hidden; only the search
            // itself waits for active.
            clear.setVisibility(value.length() > 0 ? VISIBLE : INVISIBLE);
            if (!active) return;
            // resetPaging also removes any earlier searchRequest, so only the last keystroke's
            // delayed request survives.
            resetPaging();
            main.postDelayed(searchRequest, SEARCH_DELAY_MS);
          }
        });
    search.setOnEditorActionListener(
        (view, action, event) -> {
          // Other editor actions return false and keep their default handling.
          if (action != EditorInfo.IME_ACTION_SEARCH) return false;
          finishSearch();
          loadPage(1);
          return true;
        });
    addGroup(controls, field, 14);

    LinearLayout pager = row();
    pager.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    previous = icon("‹", R.string.previous_page);
    next = icon("›", R.string.next_page);
    pages = label(14, TEXT);
    pages.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    // Bounds are enforced only by paintControls disabling the buttons; render then recomputes page
    // from the server's offset.
    previous.setOnClickListener(view -> loadPage(page - 1));
    next.setOnClickListener(view -> loadPage(page + 1));
    pager.addView(previous, new LayoutParams(dp(48), dp(48)));
    pager.addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    pager.addView(next, new LayoutParams(dp(48), dp(48)));
    addGroup(controls, pager, 0);

    status = label(13, MUTED);
    status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    // Tapping the status line retries both the worker status and the current page, which makes
    // error messages retry buttons.
    status.setOnClickListener(view -> {
      loadWorker();
      loadPage(page);
    });
    status.setVisibility(GONE);
    addGroup(controls, status, 0);
    openWeb = button(R.string.audible_open_web);
    openWeb.setTextColor(GREEN);
    openWeb.setOnClickListener(view -> {
      if (openWebAction != null) openWebAction.run();
    });
    openWeb.setVisibility(GONE);
    addGroup(controls, openWeb, 0);

    list = new ListView(context);
    list.setDivider(null);
    list.setSelector(android.R.color.transparent);
    list.setItemsCanFocus(true);
    list.setPadding(dp(16), 0, dp(16), 0);
    // On short screens the controls scroll away with the list.
    if (getResources().getConfiguration().screenHeightDp < 520) {
      // Passing false makes the controls header non-selectable inside the list.
      list.addHeaderView(controls, null, false);
    } else {
      addView(controls, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }
    list.setAdapter(adapter);
    list.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int state) {}

      // Runs on every scroll and layout pass, so cover loading for newly visible cards is left to
      // the supplied callback.
      @Override
      public void onScroll(AbsListView view, int first, int visible, int total) {
        AudibleScreen.this.loadVisibleCovers.run();
      }
    });
    addView(list, new LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
    // All flags are still false here, so the page label is empty and the paging and sync buttons
    // start dimmed.
    paintControls();
  }

  /**
   * Until this supplies a loader, every request method returns early. openWebAction is run by the
   * login button.
   */
  void configure(Loader loader, Runnable openWebAction) {
    this.loader = loader;
    this.openWebAction = openWebAction;
  }

  /**
   * Repeated calls with the same value do nothing. Hiding raises listVersion so an in-flight page
   * answer is dropped, and it cancels the pending search, stops polling, hides the keyboard and
   * closes any details dialog.
   */
  void show(boolean visible) {
    if (this.active == visible) return;
    this.active = visible;
    setVisibility(visible ? VISIBLE : GONE);
    if (visible) {
      reload();
    } else {
      listVersion++;
      main.removeCallbacks(searchRequest);
      stopWorkerStatus();
      finishSearch();
      if (dialog != null) dialog.dismiss();
    }
  }

  /**
   * Ignored while hidden; reloads the page the user was on, not page 1.
   */
  void reload() {
    if (!active) return;
    loadWorker();
    loadPage(page);
  }

  /**
   * Clears all per-account state: counters are raised first so any in-flight answer is discarded,
   * then the list, playback, paging, flags, filter and search text return to their starting
   * values.
   */
  void resetAuthorization() {
    authorizationVersion++;
    listVersion++;
    main.removeCallbacks(searchRequest);
    stopWorkerStatus();
    readyOnWorker = Collections.emptySet();
    pendingStatus.clear();
    books.clear();
    playbackKey = "";
    playbackPosition = 0;
    pageCount = 1;
    page = 1;
    // The chained assignment sets all five flags to false in one statement.
    fetching = refreshing = needsLogin = online = ready = false;
    filter = Filter.STARTED;
    search.setText("");
    worker.setText(R.string.audible_worker);
    if (dialog != null) dialog.dismiss();
    paintFilters();
    paintControls();
    adapter.notifyDataSetChanged();
  }

  /**
   * Asks for the storage worker's name and status. The answer updates the label and either starts
   * polling or empties the ready set.
   */
  private void loadWorker() {
    if (loader == null) return;
    int authorization = authorizationVersion;
    loader.load(
        "/library/audible-storage",
        "GET",
        null,
        (result, authorizationChanged) -> {
          // A stale authorization or a hidden screen means the answer describes a view that no
          // longer exists.
          if (authorization != authorizationVersion || !active) return;
          if (authorizationChanged) {
            reloadAfterAuthorization();
            return;
          }
          // A null answer gives an empty name, which leaves online false and shows the plain
          // worker label.
          String name = result == null ? "" : result.optString("agentName");
          online = !name.isEmpty() && "online".equals(result.optString("status"));
          // For example, agentName "Den" with status "offline" shows the offline string formatted
          // with "Den", and polling stops.
          worker.setText(
              name.isEmpty()
                  ? getResources().getString(R.string.audible_worker)
                  : online
                      ? name
                      : getResources().getString(R.string.audible_worker_offline, name));
          paintControls();
          if (online) {
            refreshWorkerStatus();
          } else {
            stopWorkerStatus();
            setReadyOnWorker(Collections.emptySet());
          }
        });
  }

  /**
   * When the window becomes visible again, the worker check restarts polling if the worker is
   * online; when the window is hidden, polling stops.
   */
  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (!active) return;
    if (visibility == VISIBLE) {
      loadWorker();
    } else {
      stopWorkerStatus();
    }
  }

  /**
   * The version bump makes an in-flight poll return before it can clear checkingWorkerStatus,
   * which is why that flag and any deferred sync are cleared here.
   */
  private void stopWorkerStatus() {
    workerStatusVersion++;
    checkingWorkerStatus = false;
    syncAfterWorkerStatus = false;
    main.removeCallbacks(workerStatusRequest);
  }

  /**
   * Removing the scheduled callback first keeps at most one poll queued. The poll runs only while
   * the screen is shown, the worker is online, a page is loaded, no sync is running, a loader
   * exists and no other poll is in flight.
   */
  private void refreshWorkerStatus() {
    main.removeCallbacks(workerStatusRequest);
    if (!active || !online || !ready || refreshing || loader == null || checkingWorkerStatus) {
      return;
    }
    checkingWorkerStatus = true;
    int request = workerStatusVersion;
    loader.load(
        "/audible/downloads",
        "GET",
        null,
        (result, authorizationChanged) -> {
          if (!active || request != workerStatusVersion) return;
          // Only the current request clears the flag; stale answers were already dropped by the
          // version check.
          checkingWorkerStatus = false;
          if (authorizationChanged) {
            reloadAfterAuthorization();
            return;
          }
          // A null set means the answer could not be read; the previous set is kept and the retry
          // uses the longer delay.
          Set<String> downloads = AudibleBook.readyAsins(result);
          if (downloads != null) setReadyOnWorker(downloads);
          // A sync deferred behind this poll runs now, and it restarts polling when its own answer
          // arrives.
          if (syncAfterWorkerStatus) {
            syncAfterWorkerStatus = false;
            synchronize();
          } else if (getWindowVisibility() == VISIBLE) {
            main.postDelayed(
                workerStatusRequest, downloads == null ? WORKER_STATUS_RETRY_MS : WORKER_STATUS_INTERVAL_MS);
          }
        });
  }

  /**
   * An equal set skips the repaint. Only cards on screen are repainted; other rows read the new
   * set when they are bound.
   */
  private void setReadyOnWorker(Set<String> downloads) {
    if (readyOnWorker.equals(downloads)) return;
    readyOnWorker = downloads;
    forEachVisibleCard(BookCard::paintAvailability);
  }

  private boolean playableOnWorker(JSONObject book) {
    return AudibleBook.canPlayOnWorker(book, readyOnWorker);
  }

  /**
   * Runs before a filter or search change. It drops the pending search, invalidates any in-flight
   * page, empties the list and marks it fetching so paging stays disabled. Clearing ready makes
   * the next "ready" answer count as a first load, which restarts polling.
   */
  private void resetPaging() {
    main.removeCallbacks(searchRequest);
    listVersion++;
    page = 1;
    ready = false;
    fetching = true;
    books.clear();
    adapter.notifyDataSetChanged();
    paintControls();
  }

  /**
   * Builds the library query with Uri, which encodes the parameters. The offset is computed in
   * long, and the query is trimmed. For example, status "started", query " dune ", target 3 and
   * size 100 give listening=started, q=dune and offset=200.
   */
  static String pagePath(String status, String query, int target, int size) {
    return Uri.parse("/audible/library")
        .buildUpon()
        .appendQueryParameter("listening", status)
        .appendQueryParameter("q", query.trim())
        .appendQueryParameter("offset", String.valueOf((target - 1L) * size))
        .build()
        .toString();
  }

  private String pagePath(int target) {
    return pagePath(filter.value, search.getText().toString(), target, pageSize);
  }

  /**
   * The pre-increment claims a new listVersion, so only this request's answer renders; any earlier
   * page answer is dropped.
   */
  private void loadPage(int target) {
    if (!active || loader == null) return;
    main.removeCallbacks(searchRequest);
    int request = ++listVersion;
    fetching = true;
    setStatus(R.string.audible_loading);
    paintControls();
    loader.load(
        pagePath(target),
        "GET",
        null,
        (result, authorizationChanged) -> {
          if (!active || request != listVersion) return;
          // fetching clears only for the latest request, so the buttons stay disabled while a
          // newer load is pending.
          fetching = false;
          if (authorizationChanged) reloadAfterAuthorization();
          else render(result, R.string.audible_load_failed);
        });
  }

  /**
   * Asks the server to refresh the library, sending the first page's path with body
   * {"action":"refresh"}. If a poll is in flight, the sync is deferred and the sync button is
   * disabled until the poll's callback calls back in. Otherwise the scheduled poll is cancelled,
   * and refreshing keeps polls from starting. listVersion is captured without being raised, so a
   * page load made during the sync can be detected.
   */
  private void synchronize() {
    if (!active || loader == null || refreshing || syncAfterWorkerStatus || !online) return;
    if (checkingWorkerStatus) {
      syncAfterWorkerStatus = true;
      paintControls();
      setStatus(R.string.audible_sync_running);
      return;
    }
    main.removeCallbacks(workerStatusRequest);
    refreshing = true;
    int authorization = authorizationVersion;
    int request = listVersion;
    paintControls();
    setStatus(R.string.audible_sync_running);
    loader.load(
        pagePath(1),
        "POST",
        payload("action", "refresh", null, null),
        (result, authorizationChanged) -> {
          // refreshing is cleared even if the screen was hidden meanwhile, so a later sync is not
          // blocked; only a changed authorization skips it.
          if (authorization != authorizationVersion) return;
          refreshing = false;
          if (!active) return;
          if (authorizationChanged) {
            reloadAfterAuthorization();
            return;
          }
          // The list moved on while syncing, so reload the current page instead of showing the first one.
          if (result != null && "ready".equals(result.optString("state")) && request != listVersion) {
            // loadPage raises listVersion again, so a page request still in flight from that
            // change is superseded by this one.
            loadPage(page);
          } else {
            // Otherwise the answer shows page 1 of the filter and search that were current when
            // the sync started, or the sync failure message.
            render(result, R.string.audible_sync_failed);
          }
          // refreshing is now false, so polling can resume; it still returns early if the worker
          // is offline or no page is ready.
          refreshWorkerStatus();
        });
  }

  /**
   * Resets then reloads, so an answer under a changed authorization leads straight to a fresh
   * worker and page request.
   */
  private void reloadAfterAuthorization() {
    resetAuthorization();
    reload();
  }

  /**
   * Applies a library answer. "ready" with a "books" array replaces the list, and any answer
   * flagged needs_login shows the login message and the web button. "storage_required" marks the
   * worker offline and empties the list. Anything else, including null, shows the fallback
   * message.
   */
  private void render(JSONObject result, int fallback) {
    String state = result == null ? "" : result.optString("state");
    needsLogin =
        "needs_login".equals(state)
            || (result != null && "needs_login".equals(result.optString("audibleState")));
    if ("ready".equals(state)) {
      JSONArray values = result.optJSONArray("books");
      if (values != null) {
        books.clear();
        for (int index = 0; index < values.length(); index++) {
          JSONObject value = values.optJSONObject(index);
          if (value != null && !value.optString("key").isEmpty()) books.add(value);
        }
        // pageSize is at least 1, so the divisions below cannot divide by zero; it defaults to 100
        // when the field is missing.
        pageSize = Math.max(1, result.optInt("pageSize", 100));
        // Rounds up in long arithmetic: total 250 with pageSize 100 gives (250 + 99) / 100 = 3
        // pages, and total 0 gives 0, raised to 1.
        pageCount = (int) Math.max(1, (result.optLong("total") + pageSize - 1) / pageSize);
        // The page follows the server's offset rather than the requested target: offset 200 with
        // pageSize 100 gives page 3.
        page = result.optInt("offset") / pageSize + 1;
        // refreshWorkerStatus returns early while not ready, so polling begins with the first
        // loaded page.
        boolean firstLoad = !ready;
        ready = true;
        adapter.notifyDataSetChanged();
        list.setSelection(0);
        // Posting waits for the list to lay out the new rows before covers are requested.
        list.post(loadVisibleCovers);
        if (firstLoad) refreshWorkerStatus();
      }
      // Status 0 hides the line, so a non-empty page without a login problem shows no status.
      setStatus(needsLogin ? R.string.audible_login_required : books.isEmpty() ? R.string.audible_empty : 0);
    } else if (needsLogin) {
      setStatus(R.string.audible_login_required);
    } else if ("storage_required".equals(state)) {
      online = false;
      ready = false;
      books.clear();
      adapter.notifyDataSetChanged();
      setStatus(R.string.audible_storage_required);
    } else {
      setStatus(fallback);
    }
    paintControls();
  }

  /**
   * Paging buttons stay disabled while a load is pending or before the first page, and disabled
   * buttons are dimmed to 38% opacity.
   */
  private void paintControls() {
    pages.setText(ready ? getResources().getString(R.string.track_pages, page, pageCount) : "");
    previous.setEnabled(!fetching && ready && page > 1);
    next.setEnabled(!fetching && ready && page < pageCount);
    sync.setEnabled(online && !refreshing && !syncAfterWorkerStatus);
    for (Button button : List.of(previous, next, sync)) {
      button.setAlpha(button.isEnabled() ? 1 : .38f);
    }
    openWeb.setVisibility(needsLogin ? VISIBLE : GONE);
  }

  /**
   * The selected chip gets a white fill with dark bold text; the others use the panel fill with
   * light normal text.
   */
  private void paintFilters() {
    filters.forEach(
        (option, button) -> {
          boolean selected = option == filter;
          button.setSelected(selected);
          button.setTextColor(selected ? BACKGROUND : TEXT);
          button.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
          button.setBackground(box(selected ? Color.WHITE : PANEL, 18, 0));
        });
  }

  /**
   * 0 means no message and hides the line; any other value is a string resource.
   */
  private void setStatus(int text) {
    status.setVisibility(text == 0 ? GONE : VISIBLE);
    if (text != 0) status.setText(text);
  }

  /**
   * Does nothing unless the search box has focus; otherwise it hides the soft keyboard and drops
   * focus.
   */
  private void finishSearch() {
    if (!search.hasFocus()) return;
    InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
    input.hideSoftInputFromWindow(search.getWindowToken(), 0);
    search.clearFocus();
  }

  void playbackPosition(String key, int positionMs) {
    // Repaint only when the shown minute or the started state changes.
    if (playbackKey.equals(key)
        && playbackPosition / 60_000 == positionMs / 60_000
        && (playbackPosition > 0) == (positionMs > 0)) return;
    // The previous key is kept so its card can drop the live position after playback moves to
    // another book.
    String previous = playbackKey;
    playbackKey = key;
    playbackPosition = positionMs;
    // Values are stored even while hidden, and cards read them when they are next bound.
    if (!active) return;
    forEachVisibleCard(
        card -> {
          String cardKey = card.book.optString("key");
          // Only the cards for the new and previous keys repaint. For example, moving from 119_000
          // ms to 120_000 ms crosses from minute 1 to minute 2 and repaints; 61_000 to 89_000 does
          // not.
          if (key.equals(cardKey) || previous.equals(cardKey)) card.paintHearing();
        });
  }

  /**
   * Any book not marked finished counts as started once its position is above zero. For example,
   * listeningStatus "not_started" with live playback at 30_000 ms gives "started".
   */
  private String hearingStatus(JSONObject book) {
    String value = book.optString("listeningStatus");
    return !"finished".equals(value) && position(book) > 0 ? "started" : value;
  }

  /**
   * The live position wins only for the book being played and only above zero; otherwise the
   * stored positionMs is used.
   */
  private long position(JSONObject book) {
    return playbackKey.equals(book.optString("key")) && playbackPosition > 0
        ? playbackPosition
        : book.optLong("positionMs");
  }

  /**
   * Any status outside the three known values gets the unknown-status label.
   */
  private int hearingLabel(String value) {
    return switch (value) {
      case "started" -> R.string.audible_started;
      case "finished" -> R.string.audible_finished;
      case "not_started" -> R.string.audible_not_started;
      default -> R.string.audible_unknown_status;
    };
  }

  /**
   * Formats minutes as hours and two-digit minutes: 135 gives "2:15".
   */
  private String duration(long minutes) {
    return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
  }

  /**
   * Information is always offered, and Play only when the worker can play the book. Reset and mark
   * finished are disabled while a change for the book is pending or when the book is already in
   * that state.
   */
  private void showMenu(View anchor, JSONObject book) {
    PopupMenu menu = new PopupMenu(getContext(), anchor);
    menu.getMenu().add(R.string.audible_information)
        .setOnMenuItemClickListener(
            item -> {
              showDetails(book);
              return true;
            });
    if (playableOnWorker(book)) {
      menu.getMenu().add(R.string.player_play)
          .setOnMenuItemClickListener(item -> {
            start(book);
            return true;
          });
    }
    String hearing = hearingStatus(book);
    boolean enabled = !pendingStatus.contains(book.optString("key"));
    menu.getMenu().add(R.string.audible_reset)
        .setEnabled(enabled && !"not_started".equals(hearing))
        .setOnMenuItemClickListener(
            item -> {
              changeListening(book, "not_started");
              return true;
            });
    menu.getMenu().add(R.string.audible_mark_finished)
        .setEnabled(enabled && !"finished".equals(hearing))
        .setOnMenuItemClickListener(
            item -> {
              changeListening(book, "finished");
              return true;
            });
    menu.show();
  }

  /**
   * Opens the menu for a book given by key. A book on the current page is used directly; otherwise
   * it is fetched from /audible/library/<key>. The fetched menu appears only if authorization is
   * unchanged and the anchor view is still attached.
   */
  void showMenu(View anchor, String key) {
    for (JSONObject book : books) {
      if (key.equals(book.optString("key"))) {
        showMenu(anchor, book);
        return;
      }
    }
    if (loader == null) return;
    int authorization = authorizationVersion;
    String path = Uri.parse("/audible/library").buildUpon().appendPath(key).build().toString();
    loader.load(
        path,
        "GET",
        null,
        (result, authorizationChanged) -> {
          if (authorization != authorizationVersion || authorizationChanged || !anchor.isAttachedToWindow()) {
            return;
          }
          JSONObject book = result == null ? null : result.optJSONObject("book");
          if (book != null) showMenu(anchor, book);
        });
  }

  /**
   * Reading the book may throw JSONException, which is shown as a short load-failed toast instead
   * of starting playback.
   */
  private void start(JSONObject book) {
    finishSearch();
    try {
      play.accept(AudibleBook.read(getContext(), book, readyOnWorker));
    } catch (JSONException error) {
      Toast.makeText(getContext(), R.string.audible_load_failed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Sends a PUT with {"key": key, "status": status}. Set.add returning false refuses a second
   * change for a key that is already pending.
   */
  private void changeListening(JSONObject book, String status) {
    String key = book.optString("key");
    if (loader == null || key.isEmpty() || !pendingStatus.add(key)) return;
    int authorization = authorizationVersion;
    loader.load(
        "/audible/listening-status",
        "PUT",
        payload("key", key, "status", status),
        (result, authorizationChanged) -> {
          if (authorization != authorizationVersion) return;
          // The key leaves the pending set even if the screen was hidden, so the menu entries
          // become enabled again.
          pendingStatus.remove(key);
          if (authorizationChanged && active) {
            reloadAfterAuthorization();
          } else if (authorizationChanged || result == null || !status.equals(result.optString("status"))) {
            if (active) setStatus(R.string.audible_status_failed);
          } else {
            // A reset tells the owner the key through onReset; the current page then reloads to
            // show the new state.
            if ("not_started".equals(status)) onReset.accept(key);
            if (active) loadPage(page);
          }
        });
  }

  /**
   * Builds the details dialog and keeps a reference so show(false) and resetAuthorization can
   * close it. Opening a new dialog closes the earlier one. Empty fields are skipped, the subtitle
   * appears without a label, and the position is shown as hours and minutes only when it is above
   * zero.
   */
  private void showDetails(JSONObject book) {
    if (dialog != null) dialog.dismiss();
    List<String> lines = new ArrayList<>();
    addDetail(lines, 0, value(book, "subtitle"));
    addDetail(lines, R.string.audible_author, names(book, "authors"));
    addDetail(lines, R.string.audible_narrator, names(book, "narrators"));
    addDetail(lines, R.string.audible_series, names(book, "series"));
    addDetail(lines, R.string.audible_genre, genres(book));
    addDetail(lines, R.string.audible_language, value(book, "language"));
    if (book.optInt("minutes") > 0) {
      addDetail(lines, R.string.audible_duration, duration(book.optInt("minutes")));
    }
    addDetail(lines, R.string.audible_purchased, value(book, "purchaseDate"));
    addDetail(lines, R.string.audible_released, value(book, "releaseDate"));
    addDetail(lines, R.string.audible_hearing, getResources().getString(hearingLabel(hearingStatus(book))));
    if (position(book) > 0) addDetail(lines, R.string.audible_position, duration(position(book) / 60_000));
    addDetail(lines, R.string.audible_finished_at, value(book, "finishedAt"));
    dialog =
        new AlertDialog.Builder(getContext())
            .setTitle(book.optString("title"))
            .setMessage(String.join("\n", lines))
            .setPositiveButton(R.string.credits_close, null)
            .show();
  }

  /**
   * Label 0 adds the bare value; otherwise the line reads the label, " · ", then the value.
   */
  private void addDetail(List<String> lines, int label, String value) {
    if (value.isEmpty()) return;
    lines.add(label == 0 ? value : getResources().getString(label) + " · " + value);
  }

  /**
   * Returns "" both for a missing field and for a JSON null.
   */
  private static String value(JSONObject book, String name) {
    return book.isNull(name) ? "" : book.optString(name);
  }

  /**
   * Joins the non-empty "name" fields of an array of objects with ", ", skipping entries that are
   * not objects.
   */
  private static String names(JSONObject book, String name) {
    JSONArray array = book.optJSONArray(name);
    if (array == null) return "";
    List<String> values = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      JSONObject value = array.optJSONObject(index);
      if (value != null && !value.optString("name").isEmpty()) values.add(value.optString("name"));
    }
    return String.join(", ", values);
  }

  /**
   * Each genre entry is itself an array. For example, [[{"name":"Fiction"},{"name":"Fantasy"}]]
   * gives "Fantasy"; empty or non-array entries are skipped.
   */
  private static String genres(JSONObject book) {
    JSONArray array = book.optJSONArray("genres");
    if (array == null) return "";
    List<String> values = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      JSONArray path = array.optJSONArray(index);
      if (path == null || path.length() == 0) continue;
      // The last entry of a genre path is the most specific one.
      JSONObject value = path.optJSONObject(path.length() - 1);
      if (value != null && !value.optString("name").isEmpty()) values.add(value.optString("name"));
    }
    return String.join(", ", values);
  }

  /**
   * Builds a JSON body with one pair, or two when second is non-null, and turns the checked
   * JSONException into an unchecked one so bodies can be built inline.
   */
  private static JSONObject payload(String first, String firstValue, String second, String secondValue) {
    try {
      JSONObject body = new JSONObject().put(first, firstValue);
      return second == null ? body : body.put(second, secondValue);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Hands the caller each visible card's cover path; cards with no usable asset id pass "".
   */
  void visibleCovers(Consumer<String> visitor) {
    if (active) forEachVisibleCard(card -> visitor.accept(card.coverPath));
  }

  /**
   * Repaints only the visible cards whose cover path matches the loaded path.
   */
  void coverLoaded(String path) {
    if (active) {
      forEachVisibleCard(card -> {
        if (path.equals(card.coverPath)) card.paintCover();
      });
    }
  }

  /**
   * Walks only the rows currently attached to the list. The controls header fails the BookRow
   * check, and the hidden filler card in an odd last row fails the visibility check.
   */
  private void forEachVisibleCard(Consumer<BookCard> visitor) {
    for (int index = 0; index < list.getChildCount(); index++) {
      if (!(list.getChildAt(index) instanceof BookRow row)) continue;
      for (int column = 0; column < row.getChildCount(); column++) {
        View child = row.getChildAt(column);
        if (child instanceof BookCard card && child.getVisibility() == VISIBLE) visitor.accept(card);
      }
    }
  }

  /**
   * Adds a small bold overlay label to the cover at the given corner, on a nearly opaque dark
   * background.
   */
  private TextView badge(FrameLayout parent, int gravity) {
    TextView value = label(11, Color.WHITE);
    value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    value.setSingleLine();
    value.setEllipsize(TextUtils.TruncateAt.END);
    value.setBackground(box(0xea101416, 4, 0xff535a5e));
    value.setPadding(dp(4), dp(2), dp(4), dp(2));
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        gravity);
    layout.setMargins(dp(4), dp(4), dp(4), dp(4));
    parent.addView(value, layout);
    return value;
  }

  private LinearLayout row() {
    LinearLayout value = new LinearLayout(getContext());
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  /**
   * Adds the child at full width with a top margin given in dp.
   */
  private void addGroup(LinearLayout parent, View child, int top) {
    LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(top);
    parent.addView(child, layout);
  }

  /**
   * Creates a TextView with the given text size and color.
   */
  private TextView label(int size, int color) {
    TextView value = new TextView(getContext());
    value.setTextSize(size);
    value.setTextColor(color);
    return value;
  }

  /**
   * Glyph-only button; the content description gives screen readers a spoken name.
   */
  private Button icon(String value, int description) {
    Button button = button(0);
    button.setText(value);
    button.setContentDescription(getResources().getString(description));
    button.setTextSize(24);
    return button;
  }

  /**
   * Borderless button with its minimum width and padding removed, so the layout params alone set
   * its size.
   */
  private Button button(int text) {
    Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTextColor(TEXT);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(0, 0, 0, 0);
    if (text != 0) button.setText(text);
    return button;
  }

  /**
   * Rounded rectangle background; a stroke value of 0 means no border.
   */
  private android.graphics.drawable.GradientDrawable box(int fill, int corners, int stroke) {
    android.graphics.drawable.GradientDrawable value = new android.graphics.drawable.GradientDrawable();
    value.setColor(fill);
    value.setCornerRadius(dp(corners));
    if (stroke != 0) value.setStroke(dp(1), stroke);
    return value;
  }

  /**
   * Converts dp to pixels with the display density, rounded to the nearest pixel.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Declaration order is chip order. value is sent as the "listening" query parameter, and label
   * is shown on the chip.
   */
  private enum Filter {
    STARTED("started", R.string.audible_started),
    UNHEARD("unheard", R.string.audible_unheard),
    FINISHED("finished", R.string.audible_finished);

    final String value;
    final int label;

    Filter(String value, int label) {
      this.value = value;
      this.label = label;
    }
  }

  /** Shows the books two per row. */
  private class BooksAdapter extends android.widget.BaseAdapter {
    /**
     * Rounds up: 5 books give 3 rows.
     */
    @Override
    public int getCount() {
      return (books.size() + 1) / 2;
    }

    /**
     * Returns the first book of the row.
     */
    @Override
    public Object getItem(int index) {
      return books.get(index * 2);
    }

    @Override
    public long getItemId(int index) {
      return index;
    }

    /**
     * Reuses a recycled BookRow when offered, so its two cards are rebound rather than rebuilt.
     */
    @Override
    public View getView(int row, View recycled, ViewGroup parent) {
      BookRow view = recycled instanceof BookRow value ? value : new BookRow();
      view.bind(row);
      return view;
    }
  }

  /**
   * Always holds exactly two equal-width cards.
   */
  private class BookRow extends LinearLayout {
    BookRow() {
      super(AudibleScreen.this.getContext());
      setGravity(Gravity.TOP);
      setPadding(0, 0, 0, dp(8));
      for (int column = 0; column < 2; column++) {
        LayoutParams layout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        if (column > 0) layout.setMarginStart(dp(8));
        addView(new BookCard(), layout);
      }
    }

    /**
     * Card indexes are row * 2 + column. With 5 books, row 2 shows index 4 and hides index 5 as
     * INVISIBLE, so the shown card keeps half the width.
     */
    void bind(int row) {
      for (int column = 0; column < 2; column++) {
        BookCard card = (BookCard) getChildAt(column);
        int index = row * 2 + column;
        if (index < books.size()) {
          card.bind(books.get(index));
          card.setVisibility(VISIBLE);
        } else {
          card.setVisibility(INVISIBLE);
        }
      }
    }
  }

  /**
   * book and coverPath are read by the menu, the cover loader and forEachVisibleCard, so they must
   * match the last bind.
   */
  private class BookCard extends LinearLayout {
    private final FrameLayout cover;
    private final ImageView image;
    private final TextView hearing;
    private final TextView length;
    private final TextView download;
    private final TextView title;
    private final TextView authors;
    private final TextView narrators;
    private JSONObject book = new JSONObject();
    private String coverPath = "";

    BookCard() {
      super(AudibleScreen.this.getContext());
      setOrientation(VERTICAL);
      setPadding(dp(5), dp(5), dp(5), dp(5));
      setBackground(box(PANEL, 10, LINE));
      // Square cover: height follows width.
      cover = new FrameLayout(getContext()) {
        // Passing the width as an exact height makes the cover square.
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
          super.onMeasure(
              widthSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY));
        }
      };
      cover.setBackground(box(BACKGROUND, 6, 0));
      cover.setClipToOutline(true);
      image = new ImageView(getContext());
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      cover.addView(image, new FrameLayout.LayoutParams(-1, -1));
      hearing = badge(cover, Gravity.TOP | Gravity.START);
      length = badge(cover, Gravity.BOTTOM | Gravity.START);
      download = badge(cover, Gravity.BOTTOM | Gravity.END);
      Button menu = icon("⋯", R.string.audible_menu);
      menu.setTextSize(20);
      menu.setBackground(box(0xea101416, 5, 0xff535a5e));
      // The listener reads the book field at click time, so a rebound card opens the menu for its
      // current book.
      menu.setOnClickListener(view -> showMenu(view, book));
      FrameLayout.LayoutParams menuLayout =
          new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.END);
      menuLayout.topMargin = dp(3);
      menuLayout.setMarginEnd(dp(3));
      cover.addView(menu, menuLayout);
      addView(cover, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
      title = cardText(14, TEXT);
      title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      authors = cardText(12, MUTED);
      narrators = cardText(12, MUTED);
      setClipToPadding(false);
    }

    /**
     * The first text view, directly under the cover, gets a 4 dp gap; the ones after it get 1 dp.
     */
    private TextView cardText(int size, int color) {
      TextView output = label(size, color);
      output.setLines(1);
      output.setEllipsize(TextUtils.TruncateAt.END);
      output.setPadding(dp(2), 0, dp(2), 0);
      addGroup(this, output, getChildCount() == 1 ? 4 : 1);
      return output;
    }

    void bind(JSONObject value) {
      book = value;
      String asset = value.optString("coverAssetId");
      // Only an id of 36 hex digits and hyphens yields a thumbnail path; anything else leaves ""
      // and the placeholder image.
      coverPath = asset.matches("[0-9a-fA-F-]{36}") ? "/media-assets/" + asset + "/thumbnail" : "";
      title.setText(value.optString("title"));
      authors.setText(AudibleScreen.names(value, "authors"));
      String narratorNames = AudibleScreen.names(value, "narrators");
      narrators.setText(narratorNames.isEmpty() ? "" : getResources().getString(R.string.audible_read_by, narratorNames));
      int minutes = value.optInt("minutes");
      // Shows a dash when minutes is missing or zero.
      length.setText(minutes > 0 ? duration(minutes) : "–");
      paintAvailability();
      paintCover();
      paintHearing();
      // Keep the top and bottom badges clear of the menu button once the width is known.
      cover.post(
          () -> {
            // Before layout the width is 0, and the limits are skipped; each badge keeps at least
            // 40 dp.
            int width = cover.getWidth();
            if (width <= 0) return;
            hearing.setMaxWidth(Math.max(dp(40), width - dp(51)));
            download.setMaxWidth(Math.max(dp(40), width - dp(47)));
          });
    }

    /**
     * When the book is playable, the download badge hides and the cover becomes a focusable play
     * target with a spoken label. Otherwise the badge shows present, missing or unknown, and the
     * cover's click listener is removed.
     */
    void paintAvailability() {
      String workerStatus = book.optString("workerStatus");
      boolean ready = playableOnWorker(book);
      download.setVisibility(ready ? GONE : VISIBLE);
      download.setText(
          "present".equals(workerStatus)
              ? R.string.audible_downloaded
              : "missing".equals(workerStatus)
                  ? R.string.audible_not_downloaded
                  : R.string.audible_download_unknown);
      cover.setOnClickListener(ready ? view -> start(book) : null);
      cover.setClickable(ready);
      cover.setFocusable(ready);
      cover.setContentDescription(
          ready ? getResources().getString(R.string.audible_play_book, title.getText()) : null);
    }

    /**
     * artwork gives null until the cover is loaded, so the placeholder shows until coverLoaded
     * repaints the card.
     */
    void paintCover() {
      Bitmap value = coverPath.isEmpty() ? null : artwork.apply(coverPath);
      if (value == null) image.setImageResource(R.drawable.cover_placeholder);
      else image.setImageBitmap(value);
    }

    /**
     * A started book with a position shows the position as hours and minutes in green; for
     * example, 4_500_000 ms is 75 minutes, shown as "1:15". A started book without a position
     * shows a dash, and other statuses show their label after a marker.
     */
    void paintHearing() {
      String value = hearingStatus(book);
      String label = getResources().getString(hearingLabel(value));
      long position = position(book);
      boolean started = "started".equals(value);
      String marker =
          started ? "◐" : "finished".equals(value) ? "✓" : "not_started".equals(value) ? "○" : "?";
      String visible = started ? position > 0 ? duration(position / 60_000) : "–" : label;
      hearing.setText(marker + " " + visible);
      hearing.setTextColor(started && position > 0 ? GREEN : Color.WHITE);
      hearing.setContentDescription(started && position > 0 ? label + " " + visible : label);
    }
  }
}
