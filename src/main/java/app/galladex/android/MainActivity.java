/*
 * Drives the app's one window: a hand-built sign-in card that is swapped for a LibraryScreen once
 * an account is loaded, plus the session, saved-playback, voice and cover-save flows around it.
 * All vault and API work runs on the shared single-thread IO executor and returns through
 * runOnUiThread, either via work and show for sign-in, restore and sign-out, or via
 * withLibrarySession for every library request. The volatile account and sessionChanging fields
 * are read from both threads, so background steps can drop results that belong to an account that
 * is no longer current, with sameAuthorization as the test. render alone decides which screen is
 * visible and pushes the account into playback, sonos and the library, while restoreSavedPlayback
 * is re-attempted from several lifecycle points until its guards let it run once per open.
 */
package app.galladex.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * ARGB colors for the sign-in card: LINE is the panel stroke, PANEL its fill, TEXT and MUTED the
   * text colors, GREEN the button fill.
   */
  private static final int LINE = 0xFF293037, PANEL = 0xFF15181B, TEXT = 0xFFF1F5F7,
    MUTED = 0xFF98A5AD, GREEN = 0xFF38D16F;
  /**
   * Vault key for the in-flight login record that signIn writes and receiveCallback consumes once;
   * sign-out also clears it.
   */
  private static final String LOGIN = "pending-login";
    /**
     * Vault key for the stored token set, which holds access_token and expires_at in epoch
     * milliseconds as read below.
     */
    static final String TOKENS = "tokens";
    /**
     * Request code that ties onActivityResult to the create-document picker opened by saveCover.
     */
    private static final int SAVE_COVER = 204;
  /**
   * Static, so it outlives activity recreation; with a single thread, tasks run in submission
   * order, so a token refresh that writes the vault finishes before the next queued task reads it.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();

  private SessionVault vault;
  private LocalPlayback playback;
  private SonosPlayback sonos;
  private TextView title, description, status;
  private Button action;
  private LibraryScreen library;
  private ScrollView loginScreen;
  /**
   * Held in a field so the same instance can be passed to removeListener in onDestroy; it reruns
   * restoreSavedPlayback whenever sonos notifies, because that method waits while sonos is busy or
   * its open status is PENDING.
   */
  private final LocalPlayback.Listener sonosOpenListener = this::restoreSavedPlayback;
  /**
   * Volatile because coverSession and onActivityResult read it on the IO thread; it is only
   * assigned on the UI thread.
   */
  private volatile JSONObject account;
  /**
   * Epoch milliseconds copied from the tokens' expires_at; onResume restores the session once it
   * is within 30 seconds of this.
   */
  private long expiresAt;
  /**
   * busy is true from work() until show() runs its update; foreground spans onResume to onPause.
   */
  private boolean busy, foreground;
    /**
     * Set before the login exchange and sign-out, cleared by show; background tasks read it to
     * discard results produced mid-change.
     */
    private volatile boolean sessionChanging;
    /**
     * loadingSavedPlayback marks a saved-track fetch in flight; resumePlaybackOnOpen arms exactly
     * one restore attempt.
     */
    private boolean loadingSavedPlayback, resumePlaybackOnOpen;
    /**
     * Account id last handed to setPlaybackAccount, or "" for none; a change rearms the
     * saved-playback restore.
     */
    private String playbackAccountId;
    /**
     * Generation counter: each restore attempt captures it, and cancelSavedPlaybackLoad bumps it
     * so a late result sees a mismatch and is ignored.
     */
    private int playbackOpenRevision;
    /**
     * Account for which microphone permission was granted while the activity was in the
     * background; onResume opens the dialog once if the authorization still matches.
     */
    private JSONObject grantedVoiceAccount;
    /**
     * Cover bytes waiting on the document picker; while non-null, saveCover refuses a second save.
     */
    private PendingCover pendingCover;

    /**
     * Pairs the bytes with the account that asked, so the write is skipped if the authorization
     * changed before the picker returned.
     */
    private static final class PendingCover {
        final JSONObject account;
        final byte[] bytes;

        PendingCover(JSONObject account, byte[] bytes) {
            this.account = account;
            this.bytes = bytes;
        }
    }

  /**
   * receiveCallback runs after createView and all dependencies exist; restore is only started when
   * the intent was not a login callback, since the callback path starts its own session work.
   */
  @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
    // On API 33+ back first pops the library's own navigation; otherwise it arms a restore for the
    // next open, then a non-root activity finishes, while a task root is moved to the background
    // and only finishes if that move fails.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
      () -> {
                if (library == null || !library.goBackInLibrary()) {
                    resumePlaybackOnOpen = true;
                    if (!isTaskRoot() || !moveTaskToBack(false)) finishAfterTransition();
                }
            });
    voiceDialog = new VoiceDialog(this);
    vault = new SessionVault(this);
        playback = LocalPlayback.get(this);
        sonos = SonosPlayback.get(this);
    playbackAccountId = playback.accountId();
        // A fresh launch always arms a restore; after recreation it is armed only when playback
        // has no loaded track.
        resumePlaybackOnOpen = state == null || playback.track() == null;
        sonos.addListener(sonosOpenListener);
        // A PendingCover retained across a configuration change keeps the picker's bytes available
        // to this new instance's onActivityResult.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof PendingCover) pendingCover = (PendingCover) retained;
        createView();
        // receiveCallback also replaces the intent with an empty one, so recreation does not
        // replay the same callback.
        if (!receiveCallback(getIntent())) restore();
  }

  /**
   * Same back handling as the API 33+ callback, for the older back path.
   */
  @Override public void onBackPressed() {
        if (library == null || !library.goBackInLibrary()) {
            resumePlaybackOnOpen = true;
            super.onBackPressed();
        }
    }

  @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launcher relaunch while in the background counts as a new open, so saved playback gets
        // another restore attempt.
        if (!foreground && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            resumePlaybackOnOpen = true;
        }
        receiveCallback(intent);
    }

  @Override protected void onResume() {
    super.onResume();
    foreground = true;
    // Consumed before the check, so a grant opens the dialog at most once.
    JSONObject permittedAccount = grantedVoiceAccount;
    grantedVoiceAccount = null;
    if (permittedAccount != null && sameAuthorization(permittedAccount, account)) openVoiceDialog();
    playback.setLanPermissionRequester(this::requestLanPermission);
    sonos.setVisible(true);
    // Restores when the session is within 30 seconds of expiry, e.g. expiresAt = now + 20000 ms
    // triggers it; skipped while another work task is running.
    if (account != null && !busy && expiresAt <= System.currentTimeMillis() + 30_000) restore(); if (account != null) playback.flushReports();
    restoreSavedPlayback();
  }

  @Override protected void onPause() {
    foreground = false;
    // Invalidates an in-flight saved-playback fetch and rearms it, so the next onResume retries
    // instead of applying a result while hidden.
    cancelSavedPlaybackLoad();
    voiceDialog.close();
    playback.setLanPermissionRequester(null);
    sonos.setVisible(false);
    super.onPause();
  }

  @Override protected void onStop() {
    // Configuration changes skip rememberPlayback; the flag passed says whether sonos was enabled
    // or busy.
    if (!isChangingConfigurations()) playback.rememberPlayback(sonos.enabled() || sonos.busy());
    super.onStop();
  }

  @Override protected void onDestroy() {
    sonos.removeListener(sonosOpenListener);
        // A pending LAN permission callback is answered false so its caller is not left waiting
        // forever.
        if (lanDecision != null) lanDecision.accept(false);
        lanDecision = null;
        if (library != null) library.close();
        super.onDestroy();
    }

  /**
   * Acts only while a load is in flight: the revision bump makes its result stale, and
   * resumePlaybackOnOpen is set again for a later attempt.
   */
  private void cancelSavedPlaybackLoad() {
    if (!loadingSavedPlayback) return;
    playbackOpenRevision++;
    loadingSavedPlayback = false;
    resumePlaybackOnOpen = true;
  }

  /**
   * Any unmet guard returns while leaving resumePlaybackOnOpen set, so a later call from onResume,
   * render, the sonos listener or a changed-account result can retry.
   */
  private void restoreSavedPlayback() {
    if (!resumePlaybackOnOpen || loadingSavedPlayback || !foreground
      || sessionChanging || busy || account == null || library == null || sonos.busy()) return;
        // Something already playing locally or on sonos wins: the attempt is spent without
        // touching it.
        if (sonos.enabled() || playback.state() == LocalPlayback.State.PLAYING
      || playback.state() == LocalPlayback.State.LOADING) { resumePlaybackOnOpen = false; return; }
    // PENDING waits without disarming; the sonos listener calls back in once it notifies.
    if (sonos.openStatus() == SonosPlayback.OpenStatus.PENDING) return;
    resumePlaybackOnOpen = false;
    final LocalPlaybackResume.Bookmark saved = playback.savedPlayback();
    if (saved == null) return;
    // A track is already loaded, as after recreation: it is only resumed when it matches the
    // bookmark and is never reloaded.
    if (playback.track() != null) {
      if (saved.trackId.equals(playback.track().trackId) && shouldAutoStartPlayback()) playback.resumeLoadedPlayback();
      return;
    }
    final int revision = ++playbackOpenRevision;
    loadingSavedPlayback = true;
    // Bookmarks flagged audible need the account's audibleInternalTest flag; otherwise the attempt
    // ends, already disarmed above.
    if (saved.audible && !account.optBoolean("audibleInternalTest")) {
      loadingSavedPlayback = false;
      return;
    }
    withLibrarySession((tokens, activeAccount) -> saved.audible
      ? loadSavedAudible(tokens, activeAccount, saved.trackId)
        : GalladexApi.libraryTrack(tokens, activeAccount, saved.trackId), (track, changed) -> {
      // Drops a result whose attempt was cancelled or superseded while it was fetched.
      if (revision != playbackOpenRevision) return;
      loadingSavedPlayback = false;
      // withLibrarySession switched to a different authorization, so the restore starts over under
      // the new account.
      if (changed) {
        resumePlaybackOnOpen = true;
        restoreSavedPlayback();
        return;
      }
      // Rechecked after the fetch, because the activity may have gone to the background, the
      // session may be changing, or something may have started playing meanwhile.
      if (!foreground || sessionChanging || sonos.enabled() || sonos.busy() || playback.track() != null || track == null) return;
      try {
        if (saved.audible) {
          // workerQueue exists only when loadSavedAudible fetched it; a null ready set becomes an
          // empty one.
          JSONObject queue = track.optJSONObject("workerQueue");
          Set<String> readyOnWorker = AudibleBook.readyAsins(queue);
          AudibleBook book = AudibleBook.read(this, track.getJSONObject("book"),
            readyOnWorker == null ? Collections.<String>emptySet() : readyOnWorker);
          playback.restoreAudible(book, saved, shouldAutoStartPlayback());
          return;
        }
        // The server must return the same id that was asked for, or nothing is restored.
        if (!saved.trackId.equals(track.optString("id"))) return;
      } catch (JSONException ignored) {
        return;
      }
      // Fills a missing duration from the bookmark, e.g. server durationMs 0 with saved.durationMs
      // 215000 puts 215000.
      if (track.optLong("durationMs") <= 0L && saved.durationMs > 0) try {
        track.put("durationMs", saved.durationMs);
      } catch (JSONException ignored) {
        return;
      }
      try {
        LibraryScreen.LibraryItem item = LibraryScreen.readTrack(this, track, "id");
        playback.restorePlayback(item, saved, shouldAutoStartPlayback());
      } catch (JSONException ignored) {
      }
    });
  }

  /**
   * Fetches the book record; only when it cannot play on the worker with an empty ready set and
   * has a non-empty asin does it also attach the downloads listing as workerQueue for the caller
   * to read.
   */
  private static JSONObject loadSavedAudible(JSONObject tokens, JSONObject activeAccount, String asin)
    throws Exception {
    JSONObject book = GalladexApi.playback(tokens, activeAccount,
      "/audible/library/" + Uri.encode(asin), "GET", null);
    JSONObject bookRecord = book.getJSONObject("book");
    if (!AudibleBook.canPlayOnWorker(bookRecord, Collections.<String>emptySet())
      && !bookRecord.isNull("asin") && !bookRecord.optString("asin").isEmpty()) {
      book.put("workerQueue", GalladexApi.playback(tokens, activeAccount, "/audible/downloads", "GET", null));
    }
    return book;
  }

  /**
   * True only when sonos reports CLEAR, the playback setting allows auto-resume and the role is
   * owner, admin or user; any other role, including an empty one, gets false.
   */
  private boolean shouldAutoStartPlayback() {
    String role = account.optString("role");
    return sonos.openStatus() == SonosPlayback.OpenStatus.CLEAR && playback.autoResumeOnOpen()
      && ("owner".equals(role) || "admin".equals(role) || "user".equals(role));
  }

  private static final int REQUEST_LAN = 205;
  private static final int REQUEST_VOICE = 206;
  private VoiceDialog voiceDialog;
  private JSONObject voicePermissionAccount;
  /**
   * The one callback waiting on the LAN permission dialog; a second request while it is set is
   * answered false.
   */
  private Consumer<Boolean> lanDecision;

  /**
   * While permission is missing, only the first call requests it, recording the account so the
   * grant is later honoured only for the same authorization.
   */
  private void openVoiceDialog() {
    if (!foreground || sessionChanging || busy || account == null || library == null) return;
    if (!VoiceDialog.recognitionAvailable(this)) { Toast.makeText(this, R.string.voice_dialog_unavailable, Toast.LENGTH_LONG).show(); return; }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      if (voicePermissionAccount == null) {
        voicePermissionAccount = account;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_VOICE);
      }
      return;
    }
    // Each recognized query is resolved through withLibrarySession; a recommendation is handed
    // back only if the account did not change during the request, and chosen tracks go to
    // playVoiceTrack.
    voiceDialog.start(library.voiceContext(),
      (alternatives, artist, artistQuery, result) -> withLibrarySession((tokens, loadedAccount) ->
        GalladexApi.resolveVoice(tokens, loadedAccount, alternatives, artist, artistQuery), (recommendation, changed) -> {
          if (!changed) result.accept(recommendation);
        }), this::playVoiceTrack);
  }

  /**
   * On the IO thread fetches the track and its folder location, returning null when the id differs
   * or availabilityStatus is not "available", which the UI step reports as failure.
   */
  private void playVoiceTrack(final String trackId, final BooleanSupplier current, final Consumer<Boolean> result) {
    withLibrarySession((tokens, account) -> {
      JSONObject track = GalladexApi.libraryTrack(tokens, account, trackId);
      if (!trackId.equals(track.optString("id")) || !"available".equals(track.optString("availabilityStatus"))) return null;
      return track.put("folderLocation", GalladexApi.folderTrackLocation(tokens, account, trackId, "", "").optJSONObject("location"));
    }, (track, changed) -> {
      // On an account change, backgrounding, a session change or a superseded request, the outcome
      // is dropped without reporting.
      if (changed || !foreground || sessionChanging || !current.getAsBoolean()) return;
      JSONObject location = track == null ? null : track.optJSONObject("folderLocation");
      // Needs a non-empty rootId and filePath and a non-null folderPath; an empty folderPath
      // string still passes.
      if (location == null || location.optString("rootId").isEmpty() || location.optString("filePath").isEmpty()
        || !location.has("folderPath") || location.isNull("folderPath")) { result.accept(false); return; }
      try {
        LibraryScreen.LibraryItem item = LibraryScreen.readTrack(this, track, "id");
        // Builds the folder-flow queue handed to library.playVoiceTrack, with relativePath set to
        // the same filePath.
        JSONObject queue = new JSONObject().put("flow", "folder-flow").put("rootId", location.getString("rootId"))
          .put("folderPath", location.getString("folderPath")).put("filePath", location.getString("filePath"));
        item.relativePath = queue.getString("filePath");
        result.accept(library.playVoiceTrack(item, queue));
      } catch (JSONException ignored) {
        result.accept(false);
      }
    });
  }

  /**
   * Already granted answers true at once; otherwise the system is asked only once, recorded under
   * lan-requested before the request, so later calls get false.
   */
  private void requestLanPermission(Consumer<Boolean> result) {
    if (playback.hasLanPermission()) {
      result.accept(true);
      return;
    }
    SharedPreferences preferences = getSharedPreferences("network-permissions", MODE_PRIVATE);
    if (lanDecision != null || preferences.getBoolean("lan-requested", false)) {
      result.accept(false);
      return;
    }
    lanDecision = result;
    preferences.edit().putBoolean("lan-requested", true).apply();
    requestPermissions(new String[]{LocalPlayback.LAN_PERMISSION}, REQUEST_LAN);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // The grant counts only if the account that asked still has the same authorization; in the
    // background it is deferred to onResume via grantedVoiceAccount.
    if (requestCode == REQUEST_VOICE) {
      JSONObject requestedAccount = voicePermissionAccount;
      voicePermissionAccount = null;
      if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)
        Toast.makeText(this, R.string.voice_dialog_permission, Toast.LENGTH_LONG).show();
      else if (requestedAccount != null && account != null && sameAuthorization(requestedAccount, account)) {
        if (foreground) openVoiceDialog();
        else grantedVoiceAccount = requestedAccount;
      }
    }
    // The LAN answer uses the live permission state rather than the results array.
    if (requestCode != REQUEST_LAN || lanDecision == null) return;
    Consumer<Boolean> result = lanDecision;
    lanDecision = null;
    result.accept(playback.hasLanPermission());
  }

  /**
   * The login record is stored before the browser opens, so the callback can be matched against
   * it.
   */
  private void signIn() {
    work(R.string.browser_open, () -> {
      JSONObject login = GalladexApi.newLogin(); Uri url = GalladexApi.authorize(login);
      vault.write(LOGIN, login);
      show(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
          render(R.string.browser_open, false);
        } catch (ActivityNotFoundException missingBrowser) {
          render(R.string.browser_missing, false);
        }
      });
    }, R.string.login_failed, false);
  }

  /**
   * Only ACTION_VIEW data is considered; returns true for any callback URI, even one later
   * rejected as expired.
   */
  private boolean receiveCallback(Intent input) {
    Uri callback = Intent.ACTION_VIEW.equals(input.getAction()) ? input.getData() : null;
    setIntent(new Intent());
    if (!GalladexApi.isCallback(callback)) return false;
        // Playback is detached and sessionChanging set before the exchange, so in-flight library
        // results are discarded.
        sessionChanging = true;
        setPlaybackAccount(null);
        work(R.string.checking_session, () -> {
      JSONObject login = vault.read(LOGIN);
      // A callback that does not match the stored login is rejected without exchanging anything.
      if (!GalladexApi.matchesLogin(callback, login)) { show(() -> render(R.string.login_expired, false)); return; }
      // The login record is deleted before the exchange, so the same callback cannot be exchanged
      // twice.
      vault.write(LOGIN, null); JSONObject tokens = GalladexApi.exchange(callback, login); vault.write(TOKENS, tokens);
      showAccount(tokens, GalladexApi.account(tokens));
    }, R.string.login_failed, true);
    return true;
  }

  /**
   * No tokens shows the plain sign-in card. Tokens with over 30 seconds left are tried first, and
   * a 401 there falls through to a refresh; a 401 on refresh wipes the tokens, and other failures
   * reach work's handler with retry allowed.
   */
  private void restore() {
    work(R.string.checking_session, () -> {
      JSONObject tokens = vault.read(TOKENS);
      if (tokens == null) { show(() -> { account = null; render(0, false); }); return; }
      try {
        if (tokens.getLong("expires_at") > System.currentTimeMillis() + 30_000) {
          try { showAccount(tokens, GalladexApi.account(tokens)); return; }
          catch (GalladexApi.ApiFailure expired) { if (expired.status != 401) throw expired; }
        }
        tokens = GalladexApi.refresh(tokens); vault.write(TOKENS, tokens);
        showAccount(tokens, GalladexApi.account(tokens));
      } catch (GalladexApi.ApiFailure rejected) {
        if (rejected.status != 401) throw rejected;
        vault.write(TOKENS, null);
        show(() -> { account = null; render(R.string.session_expired, false); });
      }
    }, R.string.connection_problem, true);
  }

  /**
   * Ignored while busy. If revoke throws, the vault is left untouched and work shows
   * logout_problem.
   */
  private void signOut() {
    if (busy) return;
        sessionChanging = true;
        setPlaybackAccount(null);
    work(R.string.please_wait, () -> {
      JSONObject tokens = vault.read(TOKENS);
      if (tokens != null) GalladexApi.revoke(tokens);
            vault.write(TOKENS, null); vault.write(LOGIN, null);
            show(() -> { account = null; render(0, false); });
    }, R.string.logout_problem, false);
  }

  /**
   * Runs on the IO thread; a different authorization closes the current library so render builds a
   * fresh one for the new account.
   */
  private void showAccount(JSONObject tokens, JSONObject account) throws Exception {
    long timestamp = tokens.getLong("expires_at");
    show(() -> {
      if (library != null && !sameAuthorization(this.account, account)) clearLibrary();
      this.account = account; expiresAt = timestamp; render(0, false);
      playback.flushReports();
    });
  }

  /**
   * A null left side is false; same id with authorizationRevision "3" versus "4" is also false.
   */
  private boolean sameAuthorization(JSONObject left, JSONObject right) {
    return left != null
      && left.optString("id").equals(right.optString("id"))
      && left.optString("authorizationRevision").equals(right.optString("authorizationRevision"));
  }

  /**
   * These loaders all delegate to withLibrarySession, which supplies fresh tokens and the current
   * account.
   */
  private void loadLibrary(LibraryScreen.Section section, LibrarySearch.Criteria search, int page, LibraryScreen.Result result) {
    withLibrarySession((tokens, account) -> GalladexApi.library(tokens, account, section, search, page), result);
  }

  private void loadLibrarySuggestions(String field, String value, boolean exact, LibrarySearch.Criteria context, LibraryScreen.Result result) {
    withLibrarySession((tokens, account) -> GalladexApi.librarySuggestions(tokens, account, field, value, exact, context), result);
  }

  private void loadFolder(String rootId, String folderPath, String kind, String after, LibraryScreen.Result result) {
    withLibrarySession((tokens, account) -> GalladexApi.folder(tokens, account, rootId, folderPath, kind, after), result);
  }

  private void locateFolderTrack(String trackId, String rootId, String filePath, LibraryScreen.Result result) {
    withLibrarySession((tokens, account) -> GalladexApi.folderTrackLocation(tokens, account, trackId, rootId, filePath), result);
  }

  private void saveTrackRating(String trackId, String field, Object value, LibraryScreen.Result result) {
    withLibrarySession((tokens, account) -> GalladexApi.saveTrackRating(tokens, account, trackId, field, value), result);
  }

  /**
   * Null when signed out or mid-change. Otherwise the provider blocks its caller on IO: it reuses
   * the stored access token when it differs from the stale one and has over 30 seconds left, else
   * renews, and returns null if the account changed meanwhile.
   */
  private LibraryScreen.CoverSession coverSession() {
    JSONObject owner = account;
    if (owner == null || sessionChanging) return null;
    return staleToken -> IO.submit(() -> {
            if (sessionChanging || !sameAuthorization(owner, account)) return null;
      JSONObject tokens = vault.read(TOKENS);
      if (tokens == null) return null;
      String current = tokens.getString("access_token");
      if (!current.equals(staleToken) && tokens.getLong("expires_at") > System.currentTimeMillis() + 30_000)
        return sessionChanging || !sameAuthorization(owner, account) ? null : current;
      JSONObject renewed = renew(tokens);
            return sessionChanging || !sameAuthorization(owner, account) ? null : renewed.getString("access_token");
    }).get();
  }

    /**
     * Carries the pending cover across a configuration change while the picker is open.
     */
    @Override public Object onRetainNonConfigurationInstance() { return pendingCover; }

    private void saveCover(String trackTitle, GalladexApi.Artwork artwork) {
        if (account == null || sessionChanging || pendingCover != null) return;
        // Path separators, reserved characters and control characters become underscores; names
        // over 120 chars are cut to 100 code points so surrogate pairs are never split, and an
        // empty result falls back to "Galladex".
        String baseName = trackTitle.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (baseName.length() > 120) {
            int prefixEnd = baseName.offsetByCodePoints(0, Math.min(100, baseName.codePointCount(0, baseName.length())));
            baseName = baseName.substring(0, prefixEnd);
        }
        if (baseName.isEmpty()) baseName = "Galladex";
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(artwork.mime)
            .putExtra(Intent.EXTRA_TITLE, baseName + "-Cover." + artwork.extension);
        // Set before launching so a second call is refused; cleared again if no picker can handle
        // the request.
        pendingCover = new PendingCover(account, artwork.bytes);
        try {
            startActivityForResult(request, SAVE_COVER);
        } catch (ActivityNotFoundException missingPicker) {
            pendingCover = null;
            showCoverSaveResult(false);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SAVE_COVER) return;
        // pendingCover is cleared whatever the outcome; the write happens only for RESULT_OK, a
        // URI and a stable session.
        final PendingCover pending = pendingCover;
        Uri uri = data == null ? null : data.getData();
        pendingCover = null;
        if (resultCode != RESULT_OK || uri == null || pending == null || sessionChanging) return;
        final JSONObject current = account;
        IO.execute(() -> {
            boolean saved = false;
            try {
                // With no account loaded, it is fetched from the stored tokens so the
                // authorization check can still run; any exception leaves saved false.
                JSONObject currentAccount = current != null ? current : GalladexApi.account(vault.read(TOKENS));
                if (sameAuthorization(pending.account, currentAccount)) {
                    try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                        if (output != null) {
                            output.write(pending.bytes);
                            saved = true;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            boolean result = saved;
            runOnUiThread(() -> {
                // The toast is skipped if the activity was destroyed while writing.
                if (!isDestroyed()) showCoverSaveResult(result);
            });
        });
    }

    private void showCoverSaveResult(boolean saved) {
        Toast.makeText(this, saved ? R.string.player_cover_saved : R.string.player_cover_save_failed,
            Toast.LENGTH_SHORT).show();
    }

    /**
     * One background API call, given current tokens and the account to act for.
     */
    private interface LibraryRequest { JSONObject run(JSONObject tokens, JSONObject account) throws Exception; }
    /**
     * Internal signal that the stored tokens are gone or a refresh returned 401.
     */
    private static final class SessionExpired extends Exception {}

    /**
     * Captures the library and account at call time. Tokens within 30 seconds of expiry are
     * renewed first; a 401 with older tokens renews once, while a 401 after a refresh is rethrown;
     * a 409 from the same user id retries once with the fetched account. Any other exception
     * yields null data.
     */
    private void withLibrarySession(LibraryRequest request, LibraryScreen.Result result) {
        LibraryScreen origin = library;
    JSONObject originalAccount = account;
    IO.execute(() -> {
      JSONObject data = null, currentAccount = originalAccount;
      long timestamp = 0; boolean sessionLost = false;
            try {
                JSONObject tokens = vault.read(TOKENS);
                if (tokens == null) throw new SessionExpired();
                timestamp = tokens.getLong("expires_at");
                boolean refreshed = timestamp <= System.currentTimeMillis() + 30_000;
                if (refreshed) { tokens = renew(tokens); timestamp = tokens.getLong("expires_at"); }
                try { data = request.run(tokens, currentAccount); }
                catch (GalladexApi.ApiFailure rejected) {
                    // 409: the account's authorization changed; retry with the current account if it is the same user
                    if (rejected.status == 409) {
                        currentAccount = GalladexApi.account(tokens);
                        if (!originalAccount.getString("id").equals(currentAccount.getString("id"))) throw new SessionExpired();
                    } else if (rejected.status != 401 || refreshed) throw rejected;
                    else { tokens = renew(tokens); timestamp = tokens.getLong("expires_at"); }
                    data = request.run(tokens, currentAccount);
                }
            } catch (SessionExpired expired) {
                // Losing the session wipes the stored tokens; the UI step then shows the
                // signed-out card.
                sessionLost = true;
                try { vault.write(TOKENS, null); } catch (Exception ignored) {}
            } catch (Exception failed) {
            }
      JSONObject finalData = data, finalAccount = currentAccount; long finalExpiry = timestamp;
      boolean lostSession = sessionLost;
      runOnUiThread(() -> {
        // A result for a library screen that was closed or replaced meanwhile is dropped.
        if (isFinishing() || isDestroyed() || origin != library) return;
        if (lostSession) { account = null; render(R.string.session_expired, false); }
                else {
                    // authorizationChanged is true when the 409 path picked up a new authorization;
                    // the voice dialog is closed before the callback sees it.
                    boolean authorizationChanged = !sameAuthorization(account, finalAccount);
                    if (authorizationChanged) voiceDialog.close();
                    account = finalAccount; expiresAt = finalExpiry; setLibraryAccount(); result.finish(finalData, authorizationChanged);
                }
            });
        });
    }


  /**
   * Rating is enabled only for owner, admin and user roles; also passes the audibleInternalTest
   * flag and its loaders to the library.
   */
  private void setLibraryAccount() {
        setPlaybackAccount(sessionChanging ? null : account);
    String role = account.optString("role");
    boolean rates = "owner".equals(role) || "admin".equals(role) || "user".equals(role);
    library.setAccount(account.optString("displayName", "Galladex"), rates);
    library.setAudible(account.optBoolean("audibleInternalTest"),
      this::loadAudible, this::openAudibleWeb);
    }

  private void loadAudible(String path, String method, JSONObject payload,
    LibraryScreen.Result result) {
    withLibrarySession((tokens, activeAccount) ->
      GalladexApi.playback(tokens, activeAccount, path, method, payload), result);
  }

  private void openAudibleWeb() {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music-library.example/audible"))
      .addCategory(Intent.CATEGORY_BROWSABLE));
  }

  /**
   * A changed id cancels any saved-playback load and rearms it; a null account clears voice state;
   * a pending cover is dropped while the session changes or when its authorization differs from
   * the new account.
   */
  private void setPlaybackAccount(JSONObject activeAccount) {
    String id = activeAccount == null ? "" : activeAccount.optString("id");
    if (!id.equals(playbackAccountId)) {
      cancelSavedPlaybackLoad();
      playbackAccountId = id;
      resumePlaybackOnOpen = true;
    }
    if (activeAccount == null && voiceDialog != null) {
      grantedVoiceAccount = null;
      voiceDialog.close();
    }
    if (pendingCover != null && (sessionChanging
      || (activeAccount != null && !sameAuthorization(pendingCover.account, activeAccount)))) pendingCover = null;
    playback.setAccount(activeAccount);
    sonos.setAccount(activeAccount);
  }

    /**
     * Stores refreshed tokens; a 401 becomes SessionExpired so callers sign out, and other
     * failures propagate.
     */
    private JSONObject renew(JSONObject tokens) throws Exception {
        try { tokens = GalladexApi.refresh(tokens); vault.write(TOKENS, tokens); return tokens; }
        catch (GalladexApi.ApiFailure renewal) { if (renewal.status == 401) throw new SessionExpired(); throw renewal; }
    }

    /**
     * Returns to the sign-in card, cancelling the saved-playback load and closing the voice dialog
     * first.
     */
    private void clearLibrary() {
        if (library == null) return;
        cancelSavedPlaybackLoad();
        grantedVoiceAccount = null;
        voiceDialog.close();
        library.close(); library = null;
    ScreenOnPreference.restore(loginScreen);
        setContentView(loginScreen);
    }

  /**
   * 403 shows account_unavailable; an ApiFailure offers retry only for status 404 or 500 and
   * above, e.g. 503 with retry allowed shows Retry while 400 does not, and other exceptions offer
   * retry whenever allowed. On success the task itself must call show to clear busy.
   */
  private void work(int pending, Task task, int failed, boolean retry) {
    busy = true; render(pending, false);
    IO.execute(() -> {
      try { task.run(); }
      catch (GalladexApi.ApiFailure rejected) {
        int message = rejected.status == 403 ? R.string.account_unavailable : failed;
        boolean temporary = retry && (rejected.status >= 500 || rejected.status == 404);
        show(() -> render(message, temporary));
      }
      catch (Exception failure) { show(() -> render(failed, retry)); }
    });
  }

  /**
   * Clears busy and sessionChanging before running the update, so every finished work task ends
   * the session change; dropped when the activity is finishing.
   */
  private void show(Runnable update) {
    runOnUiThread(() -> {
      if (isFinishing() || isDestroyed()) return;
      busy = false; sessionChanging = false; update.run();
    });
  }

  private void render(int notice, boolean retry) {
    // Skipped only while signed out, busy and not changing session, so a startup restore does not
    // detach playback from its remembered account before the result is known.
    if (sessionChanging || account != null || !busy) setPlaybackAccount(sessionChanging ? null : account);
    if (account != null) {
            String displayName = account.optString("displayName", "Galladex");
      // The library is built once per account; GET requests for /playlists or
      // /playlists/targets/... go to the playlists call, everything else to playlistRequest.
      if (library == null) {
        library = new LibraryScreen(this, sonos, displayName,
          this::loadLibrary, this::loadLibrarySuggestions, this::loadFolder, this::locateFolderTrack,
          this::saveTrackRating,
                    this::coverSession, this::signOut, this::saveCover, GalladexApi::thumbnail);
        library.setVoiceAction(this::openVoiceDialog);
        applyInsets(library); setContentView(library);
        library.loadPlaylists((path, method, payload, result) -> withLibrarySession((tokens, scopedAccount) ->
          "GET".equals(method) && ("/playlists".equals(path) || path.startsWith("/playlists/targets/"))
            ? GalladexApi.playlists(tokens, scopedAccount, path)
            : GalladexApi.playlistRequest(tokens, scopedAccount, path, method, payload), result));
      }
            setLibraryAccount();
      library.sessionStatus(notice, busy);
      restoreSavedPlayback();
      return;
    }
        // Signed out: the button reads please_wait while busy, Retry when retry is offered, else
        // sign in, and clicking restores or signs in to match.
        clearLibrary();
    title.setText(R.string.sign_in_title); description.setText(R.string.sign_in_description);
    status.setVisibility(notice == 0 ? View.GONE : View.VISIBLE);
    if (notice != 0) status.setText(notice);
    action.setText(busy ? R.string.please_wait : retry ? R.string.retry : R.string.sign_in);
    action.setEnabled(!busy); action.setAlpha(busy ? 0.55f : 1); action.setOnClickListener(view -> { if (retry) restore(); else signIn(); });
  }

  /**
   * Builds the sign-in card once; render later relies on title, description, status and action
   * assigned here.
   */
  private void createView() {
        ScrollView screen = new ScrollView(this);
        screen.setFillViewport(true);
        ScreenOnPreference.restore(screen);
        screen.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF10231B, 0xFF0B0D0F, 0xFF101216}));
        applyInsets(screen);

    LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER);
    page.setPadding(dp(24), dp(32), dp(24), dp(32)); screen.addView(page);

    LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setPadding(dp(24), dp(24), dp(24), dp(24));
    shell.setBackground(rounded(PANEL, 20, LINE));
    // Caps the card at 440dp and fits it inside the page's 24dp side padding, e.g. a 360dp-wide
    // screen gives 312dp.
    int width = Math.min(dp(440), getResources().getDisplayMetrics().widthPixels - dp(48));
    page.addView(shell, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

    ImageView logo = new ImageView(this); logo.setContentDescription(getString(R.string.app_name));
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setImageResource(R.drawable.galladex_logo);
    shell.addView(logo, new LinearLayout.LayoutParams(dp(74), dp(74)));

    title = text(30, TEXT); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); attach(shell, title, 18);
    description = text(16, MUTED); attach(shell, description, 8);
    status = text(14, TEXT); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); attach(shell, status, 14);
    action = new Button(this); action.setAllCaps(false); action.setTextColor(0xFF0B0D0F); action.setTextSize(16);
    action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    action.setMinHeight(dp(52)); action.setBackground(new RippleDrawable(ColorStateList.valueOf(0x330B0D0F), rounded(GREEN, 12, 0), null));
        attach(shell, action, 22);
        loginScreen = screen;
        setContentView(loginScreen);
  }

    /**
     * On API 35+ pads the view by the system bars and display cutout; older versions get no
     * change.
     */
    static void applyInsets(View screen) {
        if (Build.VERSION.SDK_INT < 35) return;
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            int types = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            Insets spacing = insets.getInsets(types);
            view.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);
            return insets;
        });
    }

  private TextView text(int size, int color) { TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(color); return view; }
  /**
   * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
   */
  private void attach(LinearLayout parent, View child, int margin) { LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.topMargin = dp(margin); parent.addView(child, layout); }
  /**
   * A stroke color of 0 means no border is drawn.
   */
  private GradientDrawable rounded(int fill, int radius, int stroke) { GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(radius)); if (stroke != 0) shape.setStroke(dp(1), stroke); return shape; }
  /**
   * Converts dp to pixels, e.g. 24dp at density 2.75 rounds to 66px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Background step run by work; any exception it throws becomes an on-screen notice.
   */
  private interface Task { void run() throws Exception; }
}
