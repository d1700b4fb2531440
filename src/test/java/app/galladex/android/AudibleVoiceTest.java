/*
 * Tests the audiobook section, its handover to room playback, its login prompt, the voice search
 * dialog and the rules behind them. They run under Robolectric through the Phone helper against a
 * test server. Each test changes server switches such as pageLimit, unavailable or needsLogin, and
 * the server is reset after each test. The last two tests call VoiceNumber and AudibleBook
 * directly, without any screen.
 */
package app.galladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audible and voice search, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudibleVoiceTest {
  /**
   * Puts back the switches tests change on the shared server, so one test's paging or outage does
   * not leak into the next.
   */
  @After public void resetServer() throws Exception {
    Phone.server().reset();
  }

  @Test public void audibleBrowseFilterSearchSyncPlayMarkAndMoveToSonos() throws Exception {
    // One item per page makes the list span pages, which the "Seite 1 von 2" check relies on.
    Phone.server().pageLimit = 1;
    Phone phone = LibraryTest.signedIn();
    phone.tap("Audible");
    assertTrue(phone.see("Die Lichtung abspielen").contains("Keller-NAS"));
    phone.tap("Ungehört");
    phone.see("Sternenfeuer");
    phone.tap("Synchronisieren");
    phone.see("Seite 1 von 2");
    phone.tap("›");
    phone.see("Nebelhafen");
    phone.type(phone.find("Hörbücher suchen"), "nebel");
    // Gives the typed filter time to take effect before the page count is read.
    phone.waitSeconds(0.5);
    phone.see("Seite 1 von 1");
    phone.tap("Angefangen");
    phone.type(phone.find("nebel"), "");
    phone.waitSeconds(0.5);
    // tap() is given the found position plus one, the element right after the row's title.
    phone.tap(phone.find("Die Lichtung abspielen") + 1);
    phone.tap("Buchinformationen");
    assertTrue(phone.see("Sprecher").contains("Jonas Keil"));
    phone.back();
    phone.tap("Die Lichtung abspielen");
    LocalPlayback local = PlaybackTest.untilPlaying(phone);
    assertEquals(LocalPlayback.State.PLAYING, local.state());
    // Playback must start at or past 600,000 ms, ten minutes in, rather than at the start of the
    // book.
    assertTrue(local.position() >= 600_000);
    SonosPlayback sonos = SonosPlaylistTest.toRooms(phone, "Bad");
    // Polls up to 100 times at 0.1 s, about ten seconds, for the room player to take the book.
    for (int round = 0; round < 100 && sonos.audible() == null; round++) phone.waitSeconds(0.1);
    assertEquals("B0AUDIO001", sonos.audible().key);
    assertEquals(List.of("room:Bad"), sonos.rooms());
    phone.tap(phone.find("Die Lichtung") + 1);
    phone.tap("Als beendet markieren");
    phone.tap("Beendet");
    phone.see("Die Lichtung");
    phone.tap(phone.find("Die Lichtung") + 1);
    phone.tap("Hörstatus zurücksetzen");
    phone.tap("Ungehört");
    phone.see("Die Lichtung");
  }

  @Test public void aBookStaysOnThePhoneWhenItsPausedCheckpointIsNotAcknowledged() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("Audible");
    phone.tap("Die Lichtung abspielen");
    LocalPlayback local = PlaybackTest.untilPlaying(phone);
    // Refusing the playback report leaves the paused checkpoint unacknowledged. The handover must
    // then fail with a toast and leave room playback off.
    Phone.server().unavailable = "/api/audible/playback/report";
    phone.tap("Handy");
    phone.tap("Sonos");
    phone.tap("Bad");
    phone.tap("Übernehmen");
    phone.see("Toast: Das Hörbuch konnte nicht abgespielt werden.");
    assertFalse(SonosPlayback.get(phone.activity()).enabled());
  }

  @Test public void aNeededAudibleLoginShowsItsButton() throws Exception {
    Phone.server().audible.needsLogin = true;
    Phone phone = LibraryTest.signedIn();
    phone.tap("Audible");
    phone.see("Audible-Anmeldung erforderlich.");
    phone.tap("Im Browser anmelden");
    assertTrue(phone.screen().contains("Browser: android.intent.action.VIEW https://music-library.example/audible"));
  }

  /**
   * Covers the full voice path: the query resolves to a track list, the reading begins with the
   * first choice's line, and a spoken number after it plays that track.
   */
  @Test public void spokenWordsResolveAndASpokenNumberPlaysTheTrack() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("Sprachsuche");
    phone.see("Permission granted: android.permission.RECORD_AUDIO");
    phone.see("Ich höre zu …");
    phone.say("spiel Flut");
    String shown = phone.see("1. Flut · Kiesel Quartett");
    assertTrue(shown, phone.heard().startsWith("Eins: Flut von Kiesel Quartett."));
    phone.say("eins");
    phone.see("Flut\nKiesel Quartett");
    LocalPlayback local = PlaybackTest.untilPlaying(phone);
    assertEquals("Flut", local.track().title);
  }

  @Test public void afterSilenceTheDialogListensAgainForTheQuery() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("Sprachsuche");
    phone.see("Ich höre zu …");
    // An empty utterance takes the no-match path, which shows the retry text and listens again
    // without closing.
    phone.say("");
    phone.see("Nichts verstanden. Bitte noch einmal.");
    phone.say("spiel Flut");
    phone.see("1. Flut · Kiesel Quartett");
  }

  /**
   * A name with no track match gives artist choices. Tapping one searches again with that artist
   * selected, and the tracks it returns can be tapped to play.
   */
  @Test public void anArtistChoiceAsksAgainWithTheSelectedArtistAndATapPlays() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("Sprachsuche");
    phone.see("Ich höre zu …");
    phone.say("Lumen");
    phone.see("1. Lumen");
    phone.heard();
    phone.tap("1. Lumen");
    String tracks = phone.see("3. ");
    assertTrue(tracks, tracks.contains("Funkstille · Lumen") && tracks.contains("Antenne · Lumen"));
    phone.tap("2. Rauschen · Lumen");
    phone.see("Rauschen\nLumen");
  }

  /**
   * The first number comes during the reading and picks an artist. Once the track list has been
   * read, an unknown word repeats the prompt up to the highest number, and a cancel word closes
   * the dialog.
   */
  @Test public void aNumberDuringTheReadingChoosesAndAnUnknownAnswerAsksAgainUntilCancel() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("Sprachsuche");
    phone.see("Ich höre zu …");
    phone.say("Nora Brandt");
    phone.see("1. Nora Brandt");
    // Still reading the choices: "Nummer eins" stops the reading and chooses.
    phone.say("Nummer eins");
    phone.see("3. ");
    phone.heard();
    phone.say("banane");
    assertTrue(phone.heard().startsWith("Sag eine Nummer von eins bis drei"));
    phone.say("abbrechen");
    assertFalse(phone.screen().contains("Sprachsuche ---"));
  }

  @Test public void voiceNumbersDuringAndAfterTheReading() {
    // After the reading: ordinals and articles count, conflicting alternatives do not.
    assertEquals(2, VoiceNumber.choose(List.of("die zweite"), 3));
    assertEquals(VoiceNumber.CANCEL, VoiceNumber.choose(List.of("abbrechen"), 3));
    // Two alternatives naming different numbers are refused rather than resolved to either one.
    assertEquals(VoiceNumber.UNRECOGNIZED, VoiceNumber.choose(List.of("zwei", "drei"), 3));
    // "vier" is refused because only three choices exist.
    assertEquals(VoiceNumber.UNRECOGNIZED, VoiceNumber.choose(List.of("vier"), 3));
    assertEquals(VoiceNumber.UNRECOGNIZED, VoiceNumber.choose(List.of("das lied"), 3));
    // During the reading: a bare cardinal or "nummer" with one, decided by the first alternative.
    assertEquals(3, VoiceNumber.chooseDuringAnnouncement(List.of("Nummer 3!", "banane"), 3));
    assertEquals(VoiceNumber.UNRECOGNIZED, VoiceNumber.chooseDuringAnnouncement(List.of("die zwei"), 3));
    assertEquals(VoiceNumber.UNRECOGNIZED, VoiceNumber.chooseDuringAnnouncement(List.of("nummer"), 3));
    assertTrue(VoiceNumber.canInterruptAnnouncement("ein anderes Lied"));
    assertFalse(VoiceNumber.canInterruptAnnouncement("nummer zwei"));
    // The same partial must come twice in a row to count. A different partial right after that is
    // not yet stable.
    VoiceNumber.Interruption interruption = new VoiceNumber.Interruption(3);
    assertFalse(interruption.stablePartial(List.of("zwei")));
    assertTrue(interruption.stablePartial(List.of("zwei")));
    assertFalse(interruption.stablePartial(List.of("drei")));
  }

  /**
   * A key of the expected form is accepted. A cover asset id becomes a thumbnail path, and two
   * minutes become 120,000 ms.
   */
  @Test public void audibleKeysCoversAndReadyDownloads() throws Exception {
    JSONObject entry = new JSONObject().put("key", "B0AUDIO001").put("title", "T").put("asin", "A1")
        .put("coverAssetId", "7c1d2e3f-4a5b-4c6d-8e9f-0a1b2c3d4e01").put("minutes", 2).put("workerStatus", "missing");
    AudibleBook book = AudibleBook.read(RuntimeEnvironment.getApplication(), entry);
    assertEquals("/media-assets/7c1d2e3f-4a5b-4c6d-8e9f-0a1b2c3d4e01/thumbnail", book.item.cover);
    assertEquals(120_000, book.item.durationMs);
    assertEquals("missing", book.workerStatus);
    JSONObject queue = new JSONObject().put("state", "queue").put("jobs", new JSONArray()
        .put(new JSONObject().put("asin", "A1").put("state", "ready")).put(new JSONObject().put("asin", "A2").put("state", "queued")));
    // Only jobs in the "ready" state of a "queue" payload count, and any other state yields null.
    assertEquals(Set.of("A1"), AudibleBook.readyAsins(queue));
    assertNull(AudibleBook.readyAsins(new JSONObject().put("state", "idle")));
    // Passing a set of ready ids overrides the entry's own worker status.
    assertEquals("ready", AudibleBook.read(RuntimeEnvironment.getApplication(), entry, Set.of("A1")).workerStatus);
    // A cover id that is not of the expected form yields an empty cover instead of a path.
    assertEquals("", AudibleBook.read(RuntimeEnvironment.getApplication(), new JSONObject(entry.toString())
        .put("coverAssetId", "../etc")).item.cover);
    // Lower case, a shortened key and a UUID-shaped key are each refused with a JSONException.
    for (String key : new String[] {"b0audio001", "B0AUDIO", "7C1D2E3F-4A5B-4C6D-8E9F-0A1B2C3D4E01"}) {
      assertThrows(JSONException.class, () -> AudibleBook.read(RuntimeEnvironment.getApplication(), new JSONObject(entry.toString()).put("key", key)));
    }
  }
}
