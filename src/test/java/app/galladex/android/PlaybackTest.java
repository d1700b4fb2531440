/*
 * Drives the app through Phone against the shared server from Phone.server(), and checks
 * LocalPlayback's state, position and route after taps, slider moves, notification actions and
 * restarts. The helpers playing() and untilPlaying() start most tests: they tap a title, wait for
 * a Pause button, then poll the player the activity uses. Several tests change server fields such
 * as pageLimit, unavailable, user settings or the worker, so resetServer runs reset() after each
 * test.
 */
package app.galladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GalladexServer;

/** Local playback, its service, resume, listening reports, preload, the LAN worker and the relay. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * JUnit runs this after every test, passed or failed, so the LAN-worker property set in the last
   * test does not carry into the next one.
   */
  @After public void resetServer() throws Exception {
    System.clearProperty("galladex.stub.lanWorker");
    Phone.server().reset();
  }

  /**
   * Phone.see waits up to 40 seconds for the Pause button, and the assertion fails the test if the
   * player is still not PLAYING after untilPlaying's polling.
   */
  static LocalPlayback playing(Phone phone, String title) throws Exception {
    phone.tap(title);
    phone.see("Pause");
    LocalPlayback playback = untilPlaying(phone);
    assertEquals(LocalPlayback.State.PLAYING, playback.state());
    return playback;
  }

  /** Waits, up to 20 seconds, until the phone's player plays, and returns it. */
  static LocalPlayback untilPlaying(Phone phone) throws Exception {
    LocalPlayback playback = LocalPlayback.get(phone.activity());
    // 200 rounds of 0.1 s give the 20 seconds, and the loop ends early at PLAYING; the player is
    // returned either way, so callers check its state themselves.
    for (int round = 0; round < 200 && playback.state() != LocalPlayback.State.PLAYING; round++) phone.waitSeconds(0.1);
    return playback;
  }

  @Test public void playPauseSeekSkipNextPageModeAndContinuation() throws Exception {
    // With five rows a page, Eisen is the last row of page one, so skipping forward has to fetch
    // page two.
    Phone.server().pageLimit = 5;
    Phone phone = LibraryTest.signedIn();
    LocalPlayback playback = playing(phone, "Eisen");
    // Without the LAN-worker property the stream goes through the relay, which the screen marks as
    // VPS.
    assertTrue(phone.screen().contains("VPS"));
    phone.tap("Pause");
    assertEquals(LocalPlayback.State.PAUSED, playback.state());
    // Typing into the slider runs its start, change and stop-tracking callbacks, so the player has
    // to seek to at least 120000 ms.
    phone.type(phone.find("Wiedergabeposition"), "120000");
    assertTrue(playback.position() >= 120000);
    // Eisen ends the first page of five; the next comes from page two.
    phone.tap("Nächster Titel");
    phone.see("Flut");
    phone.tap("Vorheriger Titel");
    phone.see("Eisen");
    // The mode button carries the current mode in its label, and tapping it opens the list of
    // modes.
    phone.tap("Wiedergabemodus: Liste");
    phone.tap("Titel wiederholen");
    phone.see("Wiedergabemodus: Titel wiederholen");
    phone.tap("Wiedergabemodus: Titel wiederholen");
    phone.tap("Album");
    phone.see("Wiedergabemodus: Album");
    phone.tap("Nächster Titel");
    // The album Rost goes on with Zunder, where the title order had Flut.
    phone.see("Zunder");
  }

  @Test public void theServiceShowsTheNotificationAndItsActionsControlThePlayer() throws Exception {
    Phone phone = LibraryTest.signedIn();
    LocalPlayback playback = playing(phone, "Abfahrt");
    phone.see("--- Notification: Abfahrt · Nora Brandt ---");
    // notification() finds the action by its title and sends its PendingIntent, starting the
    // service when the intent is meant for a service.
    phone.notification("Pause");
    assertEquals(LocalPlayback.State.PAUSED, playback.state());
    phone.notification("Nächster Titel");
    phone.see("--- Notification: Antenne · Lumen ---");
  }

  @Test public void theNextOpenRestoresTheBookmarkAndWithAutoResumePlaysOn() throws Exception {
    Phone phone = LibraryTest.signedIn();
    LocalPlayback playback = playing(phone, "Bahnsteig");
    // A position of 60000 ms and a pause before close give the next open a bookmark, while close
    // drops the players but keeps what the app stored.
    phone.type(phone.find("Wiedergabeposition"), "60000");
    phone.tap("Pause");
    phone.close();
    Phone again = new Phone();
    again.see("Bahnsteig\nNora Brandt");
    LocalPlayback restored = LocalPlayback.get(again.activity());
    // Without auto-resume the restored track is only SELECTED, yet it keeps the bookmarked
    // position.
    assertEquals(LocalPlayback.State.SELECTED, restored.state());
    assertTrue(restored.position() >= 60000);
    again.tap("Konto und Einstellungen");
    again.tap("Einstellungen");
    again.tap("Wiedergabe beim Öffnen fortsetzen");
    again.tap("Schließen");
    again.close();
    Phone third = new Phone();
    third.see("Bahnsteig\nNora Brandt");
    LocalPlayback resumed = untilPlaying(third);
    assertEquals(LocalPlayback.State.PLAYING, resumed.state());
    assertTrue(resumed.position() >= 60000);
  }

  @Test public void aQualifiedListenIsReportedOnceAndKeptUntilItGoesThrough() throws Exception {
    GalladexServer server = Phone.server();
    // A threshold of 5 % keeps the wait for a qualifying listen within the 30-second poll below.
    server.user.put("listeningCompletionPercent", 5);
    Phone phone = LibraryTest.signedIn();
    playing(phone, "Abfahrt");
    // The listening history is down when the run qualifies (5 % of 3:04 is 9.2 s).
    server.unavailable = "/api/listening-history";
    int before = server.requests.size();
    String report = "POST /api/listening-history/android-local";
    // Only requests after `before` count; 300 rounds of 0.1 s allow 30 seconds for the report to
    // be attempted.
    for (int round = 0; round < 300 && !server.requests.subList(before, server.requests.size()).contains(report); round++) {
      phone.waitSeconds(0.1);
    }
    phone.tap("Pause");
    // The report was attempted while its route was down, so it failed and has to be kept.
    assertTrue(server.requests.subList(before, server.requests.size()).contains(report));
    server.unavailable = null;
    // After the outbox's minute of back-off, the next report takes the kept one along.
    phone.waitSeconds(61);
    phone.tap("Nächster Titel");
    phone.tap(phone.find("Abfahrt Nora Brandt") + 1);
    phone.tap("Hörstatistik");
    // A count of exactly 1 shows the kept report arrived once and was not counted twice.
    assertTrue(phone.see("Gewertete Hörvorgänge").contains("Gewertete Hörvorgänge\n1\n"));
  }

  @Test public void theNextTrackIsPreloadedNearTheEndAndPlayedFromThePreload() throws Exception {
    GalladexServer server = Phone.server();
    Phone phone = LibraryTest.signedIn();
    playing(phone, "Abfahrt");
    int before = server.requests.size();
    // 178000 ms leaves about 6 s of Abfahrt's 3:04 (184000 ms), close enough to the end for the
    // next track's options to be requested early.
    phone.type(phone.find("Wiedergabeposition"), "178000");
    String next = "GET /api/library/tracks/track-09/playback-options";
    for (int round = 0; round < 100 && !server.requests.contains(next); round++) phone.waitSeconds(0.1);
    // Abfahrt still showing proves the options request came before the track changed.
    assertTrue(phone.screen().contains("Abfahrt\nNora Brandt"));
    assertTrue(server.requests.contains(next));
    phone.see("Antenne\nLumen");
    phone.waitSeconds(1);
    // Exactly one request for track-09's options since `before` shows that the change to Antenne
    // used the preload and did not ask again.
    assertEquals(1, server.requests.subList(before, server.requests.size()).stream().filter(next::equals).count());
  }

  @Test public void aTrackStreamsFromTheLanWorkerAndMovesToTheRelayWhenTheWorkerStops() throws Exception {
    // The property is set before the server resets and the phone starts, so that setup sees it.
    System.setProperty("galladex.stub.lanWorker", "true");
    GalladexServer server = Phone.server();
    server.reset();
    Phone phone = LibraryTest.signedIn();
    LocalPlayback playback = playing(phone, "Abfahrt");
    phone.waitSeconds(1);
    assertEquals(LocalPlayback.Route.LAN, playback.route());
    assertTrue(playback.position() > 0);
    assertFalse(phone.screen().contains("VPS"));
    // When the worker stops, the player has to move to the relay and keep playing, which the
    // growing position checks.
    server.worker.stop();
    phone.see("VPS");
    assertEquals(LocalPlayback.Route.VPS, untilPlaying(phone).route());
    int position = playback.position();
    phone.waitSeconds(1);
    assertTrue(playback.position() > position);
  }
}
