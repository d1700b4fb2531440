/*
 * Drives Sonos output, playlists, a track's playlists and Cava Live through Phone, and checks
 * SonosPlayback's static helpers on a topology built here. toRooms moves output from the phone to
 * the chosen rooms and waits until the Sonos session is enabled and idle. whileBusy is the wait
 * after each later control, so assertions see the settled session. Several tests then compare the
 * app with the server's own view, read through sonosSession() or through
 * GalladexApi.playlistRequest with tokens from SessionVault. resetServer runs reset() after each
 * test.
 */
package app.galladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sonos output, playlists, their editing, a track's playlists and Cava Live. */
@RunWith(RobolectricTestRunner.class)
public class SonosPlaylistTest {
  @After public void resetServer() throws Exception {
    Phone.server().reset();
  }

  /**
   * The output button is labelled "Handy" while the phone plays, so this only works from local
   * output; it opens a chooser listing rooms such as Wohnzimmer.
   */
  static SonosPlayback toRooms(Phone phone, String... rooms) throws Exception {
    phone.tap("Handy");
    phone.see("Wohnzimmer");
    phone.tap("Sonos");
    for (String room : rooms) phone.tap(room);
    phone.tap("Übernehmen");
    SonosPlayback sonos = SonosPlayback.get(phone.activity());
    // Polls up to 100 rounds of 0.1 s until the session is enabled and no request is pending, and
    // returns the object even if that never happens.
    for (int round = 0; round < 100 && (sonos.busy() || !sonos.enabled()); round++) phone.waitSeconds(0.1);
    return sonos;
  }

  private static void whileBusy(Phone phone, SonosPlayback sonos) throws Exception {
    // Up to 100 rounds of 0.05 s (5 s); it returns quietly on timeout, so the assertion that
    // follows reports the failure.
    for (int round = 0; round < 100 && sonos.busy(); round++) phone.waitSeconds(0.05);
  }

  @Test public void roomsTakeThePlayingTrackAndTheSessionFollowsTheControls() throws Exception {
    Phone phone = LibraryTest.signedIn();
    LocalPlayback local = PlaybackTest.playing(phone, "Abfahrt");
    SonosPlayback sonos = toRooms(phone, "Wohnzimmer");
    // Rooms come back as "room:" followed by the room name.
    assertEquals(List.of("room:Wohnzimmer"), sonos.rooms());
    assertEquals(LocalPlayback.State.PLAYING, sonos.state());
    // Once the rooms take the track, the local player must no longer be PLAYING.
    assertFalse(local.state() == LocalPlayback.State.PLAYING);
    phone.tap("Pause");
    whileBusy(phone, sonos);
    assertEquals(LocalPlayback.State.PAUSED, sonos.state());
    // The same position slider now seeks the Sonos session to at least 100000 ms.
    phone.type(phone.find("Wiedergabeposition"), "100000");
    whileBusy(phone, sonos);
    assertTrue(sonos.position() >= 100000);
    phone.tap("Abspielen");
    whileBusy(phone, sonos);
    phone.tap("Sonos");
    // The Sonos dialog has its own volume slider, and the session has to report the 40 it was set
    // to.
    phone.type(phone.find("Sonos-Lautstärke"), "40");
    whileBusy(phone, sonos);
    assertEquals(40, sonos.volume());
    phone.tap("Schließen");
    phone.tap("Nächster Titel");
    phone.see("Antenne\nLumen");
    phone.tap("Wiedergabemodus: Liste");
    phone.tap("Album wiederholen");
    whileBusy(phone, sonos);
    // The session reports the album-repeat mode as the continuation choice "album_repeat".
    assertEquals("album_repeat", sonos.continuationChoice());
    phone.tap("Nächster Titel");
    // The album Signal ends with Antenne, so the repeated album starts over.
    phone.see("Funkstille\nLumen");
    phone.tap("Wiedergabemodus: Album wiederholen");
    phone.tap("Titel wiederholen");
    whileBusy(phone, sonos);
    assertEquals(LocalPlayback.Mode.REPEAT_TRACK, sonos.mode());
    phone.tap("Sonos");
    // Choosing "Handy" again hands playback back, so the local player plays, the output is
    // disabled and the server's session is stopped.
    phone.tap("Handy");
    phone.tap("Übernehmen");
    PlaybackTest.untilPlaying(phone);
    assertFalse(sonos.enabled());
    assertEquals(LocalPlayback.State.PLAYING, local.state());
    assertTrue(Phone.server().sonosSession().getJSONObject("session").getString("state").equals("stopped"));
  }

  @Test public void aSessionAlreadyPlayingOnSonosIsAdoptedOnOpen() throws Exception {
    Phone phone = LibraryTest.signedIn();
    PlaybackTest.playing(phone, "Ebbe");
    // Two rooms are chosen before close, and the next phone has to take over the session with
    // both.
    toRooms(phone, "Küche", "Bad");
    phone.close();
    Phone again = new Phone();
    again.see("Ebbe\nKiesel Quartett");
    SonosPlayback sonos = SonosPlayback.get(again.activity());
    assertTrue(sonos.enabled());
    // The rooms are compared as sets because the adopted order is not fixed.
    assertEquals(java.util.Set.of("room:Küche", "room:Bad"), new java.util.HashSet<>(sonos.rooms()));
  }

  @Test public void playlistsOpenPageFilterAndPlayLocallyAndOnSonos() throws Exception {
    // With three rows a page, Unterwegs shows Funkstille on page one and Glut on page two.
    Phone.server().pageLimit = 3;
    Phone phone = LibraryTest.signedIn();
    phone.tap("≡ Alle Playlists");
    String catalog = phone.see("Unterwegs");
    // Cava Charts is listed before the user's playlists.
    assertTrue(catalog, catalog.indexOf("Cava Charts") < catalog.indexOf("Sonntagmorgen"));
    phone.tap("Unterwegs");
    phone.see("Funkstille");
    phone.tap("Nächste Seite");
    phone.see("Glut");
    phone.tap("Playlist-Optionen");
    // The filtered view still holds Glut but not Eisen.
    phone.tap("Fehlende Titel");
    String missing = phone.see("Glut");
    assertFalse(missing, missing.contains("Eisen"));
    phone.tap("Playlist-Optionen");
    phone.tap("Alle Titel");
    phone.tap("Liste abspielen");
    LocalPlayback local = LocalPlayback.get(phone.activity());
    phone.see("Abfahrt\nNora Brandt");
    // Playing the list records the playlist as the player's source context.
    assertEquals("playlist", local.sourceContext().getString("kind"));
    SonosPlayback sonos = toRooms(phone, "Bad");
    // On Sonos output, tapping a playlist row plays that track on the rooms.
    phone.tap("Funkstille Lumen");
    whileBusy(phone, sonos);
    phone.see("Funkstille\nLumen");
    assertEquals(LocalPlayback.State.PLAYING, sonos.state());
  }

  @Test public void aPlaylistFromAnEntryOnIdleSonosIsPolledAndStoppedOnLeave() throws Exception {
    Phone phone = LibraryTest.signedIn();
    PlaybackTest.playing(phone, "Abfahrt");
    phone.tap("Pause");
    // Sonos is chosen while nothing plays, so the output is enabled but idle.
    SonosPlayback sonos = toRooms(phone, "Bad");
    phone.tap("≡ Alle Playlists");
    phone.tap("Sonntagmorgen");
    phone.tap("Flut Kiesel Quartett");
    whileBusy(phone, sonos);
    // Six seconds give the app's polling of the idle session time to pick up the track.
    phone.waitSeconds(6);
    assertEquals("Flut", sonos.track().title);
    phone.tap("Sonos");
    phone.tap("Handy");
    phone.tap("Übernehmen");
    phone.waitSeconds(1);
    // Leaving Sonos stops the session that the playlist entry started.
    assertEquals("stopped", Phone.server().sonosSession().getJSONObject("session").getString("state"));
  }

  @Test public void createRenameWithIconMoveAndDelete() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("≡ Alle Playlists");
    phone.tap("+ Neue Playlist");
    phone.type(phone.find("Name"), "Abendrunde");
    phone.tap("Speichern");
    phone.see("Abendrunde");
    // "‹" goes back to the playlist catalog.
    phone.tap("‹");
    phone.tap("Sonntagmorgen");
    phone.tap("Playlist-Optionen");
    phone.tap("Playlist bearbeiten");
    phone.type(phone.find("Sonntagmorgen"), "Sonntag");
    phone.tap("Icon");
    phone.tap("90er");
    phone.tap("Speichern");
    phone.see("Sonntag");
    // The server's copy is read directly with the stored tokens, so the rename and the icon are
    // checked apart from the screen.
    JSONObject tokens = new SessionVault(phone.activity()).read(MainActivity.TOKENS);
    JSONObject renamed = GalladexApi.playlistRequest(tokens, GalladexApi.account(tokens),
        "/playlists/5f0c2a9e-7d1b-4c3a-9e8f-1a2b3c4d5e01", "GET", null);
    assertEquals("Sonntag", renamed.getString("name"));
    // The "90er" icon is stored under the key "nineties".
    assertEquals("nineties", renamed.getString("iconKey"));
    phone.tap("Playlist-Optionen");
    phone.tap("Reihenfolge ändern");
    // The tap goes two numbers past the Bahnsteig row, relying on the order in which Phone numbers
    // that row's controls in reorder mode.
    phone.tap(phone.find("Bahnsteig Nora Brandt") + 2);
    phone.tap("Anfang");
    String moved = phone.see("Bahnsteig");
    assertTrue(moved, moved.indexOf("Bahnsteig") < moved.indexOf("Ebbe"));
    phone.tap("Playlist-Optionen");
    phone.tap("Playlist löschen");
    // The second tap confirms the deletion in the dialog the first one opened.
    phone.tap("Playlist löschen");
    String catalog = phone.see("Playlists");
    assertFalse(catalog, catalog.contains("Sonntag"));
  }

  @Test public void aTracksPlaylistsAddRemoveAndUndo() throws Exception {
    Phone phone = LibraryTest.signedIn();
    // The view numbered right after the Eisen row opens that track's menu.
    phone.tap(phone.find("Eisen Ferro") + 1);
    phone.tap("Playlists für diesen Titel …");
    phone.tap("Sonntagmorgen");
    phone.see("Zu «Sonntagmorgen» hinzugefügt.");
    phone.back();
    phone.tap(phone.find("Eisen Ferro") + 1);
    phone.tap("Playlists für diesen Titel …");
    // Removing the entry and then undoing it has to bring the entry back.
    phone.tap("Sonntagmorgen · Entfernen");
    phone.tap("Rückgängig");
    phone.see("Eintrag wiederhergestellt.");
  }

  @Test public void cavaLiveShowsRecentNowAndUpcomingAndJumps() throws Exception {
    Phone phone = LibraryTest.signedIn();
    PlaybackTest.playing(phone, "Abfahrt");
    phone.tap("Nächster Titel");
    phone.see("Antenne\nLumen");
    phone.tap("Cava Live");
    String live = phone.see("Zuletzt gehört");
    // Recent tracks come before "Läuft gerade", the current track after it, then the upcoming
    // ones.
    assertTrue(live, live.indexOf("Abfahrt") < live.indexOf("Läuft gerade"));
    assertTrue(live, live.indexOf("Läuft gerade") < live.indexOf("Antenne") && live.contains("Als Nächstes"));
    // Tapping a recent entry jumps local playback back to it.
    phone.tap("Abfahrt Nora Brandt");
    phone.see("Abfahrt\nNora Brandt");
    phone.back();
    SonosPlayback sonos = toRooms(phone, "Wohnzimmer");
    phone.tap("Cava Live");
    phone.see("Als Nächstes");
    // On Sonos output, tapping an upcoming entry moves the session to that track.
    phone.tap("Ebbe Kiesel Quartett");
    whileBusy(phone, sonos);
    assertEquals("Ebbe", sonos.track().title);
  }

  @Test public void aStaleRevisionIsRefusedAndTheNextTryUsesTheFreshOne() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("≡ Alle Playlists");
    phone.tap("Sonntagmorgen");
    phone.tap("Playlist-Optionen");
    phone.tap("Playlist bearbeiten");
    // Meanwhile the playlist changes elsewhere, through the server's own route.
    JSONObject tokens = new SessionVault(phone.activity()).read(MainActivity.TOKENS);
    JSONObject account = GalladexApi.account(tokens);
    // The POST sends revision 1 with an operationId of its own, so the server's revision moves on
    // while the edit dialog still holds the old one.
    GalladexApi.playlistRequest(tokens, account, "/playlists/5f0c2a9e-7d1b-4c3a-9e8f-1a2b3c4d5e01/entries", "POST",
        new JSONObject().put("operationId", "elsewhere").put("revision", 1).put("trackId", "track-12"));
    phone.type(phone.find("Sonntagmorgen"), "Sonntag");
    phone.tap("Speichern");
    // The save with the stale revision is refused with this message.
    phone.see("Änderung fehlgeschlagen. Aktualisierten Stand prüfen.");
    // The second save has to succeed with the fresh revision, and the name changes.
    phone.tap("Speichern");
    phone.see("Sonntag");
  }

  @Test public void theCatalogPinsLiveAndChartsThenTheLastPlayed() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("≡ Alle Playlists");
    String before = phone.see("Unterwegs");
    assertTrue(before, before.indexOf("Cava Charts") < before.indexOf("Sonntagmorgen")
        && before.indexOf("Sonntagmorgen") < before.indexOf("Unterwegs"));
    phone.tap("Unterwegs");
    // Playing Unterwegs moves it ahead of Sonntagmorgen, though still behind Cava Charts.
    phone.tap("Liste abspielen");
    phone.see("Abfahrt\nNora Brandt");
    phone.tap("‹");
    String after = phone.see("Sonntagmorgen");
    assertTrue(after, after.indexOf("Cava Charts") < after.indexOf("Unterwegs")
        && after.indexOf("Unterwegs") < after.indexOf("Sonntagmorgen"));
  }

  @Test public void reachableRoomsAndPlayVariants() throws Exception {
    // a and e name the same room apart from case and a trailing space, c and d form a stereo pair,
    // b cannot be controlled, and f is invisible in its group.
    JSONObject topology = new JSONObject()
        .put("devices", new JSONArray().put(device("a", "Küche", true)).put(device("b", "Bad", false))
            .put(device("c", "Wohnzimmer", true)).put(device("d", "Wohnzimmer", true)).put(device("e", "küche ", true))
            .put(device("f", "Flur", true)))
        .put("groups", new JSONArray().put(new JSONObject()
            .put("members", new JSONArray().put(member("a", "Küche", false)).put(member("b", "Bad", false))
                .put(member("f", "Flur", true)).put(member("e", "küche ", false)))
            .put("stereoPairs", new JSONArray().put(new JSONObject().put("roomName", "Wohnzimmer")
                .put("memberUuids", new JSONArray().put("c").put("d"))))));
    List<String> names = new java.util.ArrayList<>();
    for (SonosPlayback.Room room : SonosPlayback.reachableRooms(topology)) names.add(room.name);
    // Bad is unreachable, Flur invisible, the pair is one room, and "küche " is Küche again.
    assertEquals(List.of("Küche", "Wohnzimmer"), names);
    // The boolean picks the "folder" or the "library" prefix, and the mode picks the suffix.
    assertEquals("folder.continuous", SonosPlayback.variant(true, LocalPlayback.Mode.SEQUENCE));
    assertEquals("library.repeat_current_track", SonosPlayback.variant(false, LocalPlayback.Mode.REPEAT_TRACK));
    // For a volume of 60, transitionVolume gives 25.
    assertEquals(25, SonosPlayback.transitionVolume(60));
  }

  /**
   * controlReachable decides whether the device's room can be listed.
   */
  private static JSONObject device(String uuid, String room, boolean reachable) throws Exception {
    return new JSONObject().put("uuid", uuid).put("roomName", room).put("controlReachable", reachable);
  }

  /**
   * The invisible flag on a group member hides that room, as Flur shows.
   */
  private static JSONObject member(String uuid, String room, boolean invisible) throws Exception {
    return new JSONObject().put("uuid", uuid).put("roomName", room).put("invisible", invisible);
  }
}
