/*
 * Tests the rules under local playback with no screen: how listening time builds up and qualifies,
 * how bookmarks are saved and dropped, how continuation cursors must advance, and which LAN stream
 * candidates are refused. LocalListening, LocalPlaybackResume, LocalPlayback.Continuation and
 * LanStream are each called directly.
 */
package app.galladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.UnknownHostException;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that local playback rests on: listening time, bookmarks, page cursors and LAN candidates. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
  /**
   * The samples are anchored at zero, and the same length of 100,000 and last argument of 50 are
   * used throughout.
   */
  @Test public void listeningCountsForwardProgressUpToTheClockAndQualifiesOnce() {
    LocalListening listening = new LocalListening();
    listening.anchor(0, 0);
    assertFalse(listening.sample(40_000, 40_000, 100_000, 50));
    // A jump past the elapsed time plus 1.5 s is a seek and adds nothing.
    assertFalse(listening.sample(90_000, 41_000, 100_000, 50));
    assertEquals(40_000, listening.listenedMs());
    // Progress beyond the clock counts only as the clock.
    assertFalse(listening.sample(91_500, 41_500, 100_000, 50));
    assertEquals(40_500, listening.listenedMs());
    listening.suspend();
    assertFalse(listening.sample(95_000, 60_000, 100_000, 50));
    // Qualifies once. The next sample returns false even though listening goes on.
    assertTrue(listening.sample(105_000, 70_000, 100_000, 50));
    assertFalse(listening.sample(106_000, 71_000, 100_000, 50));
    // With a last argument of 0, nothing qualifies even when the whole length is played.
    LocalListening off = new LocalListening();
    off.anchor(0, 0);
    assertFalse(off.sample(100_000, 100_000, 100_000, 0));
  }

  @Test public void bookmarksRoundTripAndCorruptOnesAreDropped() throws Exception {
    LocalPlaybackResume resume = new LocalPlaybackResume(RuntimeEnvironment.getApplication());
    JSONObject folder = new JSONObject().put("flow", "folder-flow").put("rootId", "r").put("filePath", "a/b.mp3");
    resume.save("u", new LocalPlaybackResume.Bookmark("t1", 5000, 9000, true, false, folder, "7"));
    LocalPlaybackResume.Bookmark read = resume.read("u");
    assertEquals(5000, read.positionMs);
    JSONObject target = read.sequenceTarget();
    assertEquals("folder", target.getString("sourceKind"));
    assertEquals("7", target.getString("entryKey"));
    // An empty user key reads nothing.
    assertNull(resume.read(""));
    // A negative position is not kept, so the earlier bookmark is gone too.
    resume.save("u", new LocalPlaybackResume.Bookmark("t1", -1, 9000, false, false, null, null));
    assertNull(resume.read("u"));
    // With the extra trailing true, the folder flow gives no sequence target, and autoStart stays
    // false.
    resume.save("u", new LocalPlaybackResume.Bookmark("b1", 0, 0, false, false, folder, null, true));
    assertNull(resume.read("u").sequenceTarget());
    assertFalse(resume.autoStart("u"));
  }

  @Test public void continuationPagesMustMoveOn() throws Exception {
    // On the last page there is nothing to continue, so the result is null.
    assertNull(LocalPlayback.Continuation.library(LibrarySearch.Criteria.EMPTY, 3, 3));
    LocalPlayback.Continuation library = LocalPlayback.Continuation.library(LibrarySearch.Criteria.EMPTY, 2, 3);
    assertEquals(3, library.page);
    // A reply whose page does not move past the current one is an error. This stops the same page
    // from being fetched in a loop.
    assertThrows(IllegalStateException.class, () -> library.next(new JSONObject().put("page", 2).put("totalPages", 3)));
    assertNull(library.next(new JSONObject().put("page", 3).put("totalPages", 3)));
    LocalPlayback.Continuation folder = LocalPlayback.Continuation.folder("r", "a", "a/2.mp3");
    // A folder continues only to a different, non-empty next file. A JSON null nextFile ends it,
    // but a missing one is an error.
    assertThrows(IllegalStateException.class, () -> folder.next(new JSONObject().put("nextFile", "a/2.mp3")));
    assertThrows(IllegalStateException.class, () -> folder.next(new JSONObject().put("nextFile", "")));
    assertThrows(IllegalStateException.class, () -> folder.next(new JSONObject()));
    assertNull(folder.next(new JSONObject().put("nextFile", JSONObject.NULL)));
    JSONArray entries = new JSONArray().put(new JSONObject().put("trackId", "t1").put("entryKey", "1"));
    // An explicit mayContinue of false gives no continuation.
    assertNull(LocalPlayback.Continuation.sequencePage(new JSONObject().put("entries", entries).put("mayContinue", false)));
    LocalPlayback.Continuation sequence = LocalPlayback.Continuation.sequencePage(
        new JSONObject().put("entries", entries).put("sequenceOrder", new JSONArray().put("t1")));
    assertEquals("1", sequence.sequenceTarget.getString("entryKey"));
    assertTrue(sequence.sequenceTarget.has("sequenceOrder"));
    // The sequence order is on the target but not on the source entry the test passed in.
    assertFalse(entries.getJSONObject(0).has("sequenceOrder"));
  }

  @Test public void lanCandidatesThatFailAnyCheckLeavePlaybackToTheRelay() throws Exception {
    // The valid path is "/stream/" followed by 43 characters, with a later expiry. Each refused
    // entry below changes one of these, or the scheme, host or certificate.
    String path = "/stream/" + "A".repeat(43);
    String later = "2099-01-01T00:00:00Z";
    JSONArray refused = new JSONArray()
        .put(candidate("http://192.168.1.20:8443" + path, later, "MIIB"))
        .put(candidate("https://8.8.8.8:8443" + path, later, "MIIB"))
        .put(candidate("https://127.0.0.1:8443" + path, later, "MIIB"))
        .put(candidate("https://192.168.1.20:8443/stream/short", later, "MIIB"))
        .put(candidate("https://192.168.1.20:8443" + path + "?x=1", later, "MIIB"))
        .put(candidate("https://192.168.1.20:8443" + path, "2001-01-01T00:00:00Z", "MIIB"))
        .put(candidate("https://192.168.1.20:8443" + path, later, "bm90IGEgY2VydGlmaWNhdGU="));
    assertNull(LanStream.find(refused, new OkHttpClient()));
    // A 10.x address gives a 4-byte IPv4 address.
    assertEquals(4, LanStream.privateAddress("10.0.0.4").getAddress().length);
    // The upper edge of the 172.16/12 range and a 192.168 address are both accepted.
    LanStream.privateAddress("172.31.255.1");
    LanStream.privateAddress("192.168.0.1");
    // Just outside 172.16/12, loopback, a public address, an octet over 255 and a host name are
    // each refused.
    for (String host : new String[] {"172.32.0.1", "127.0.0.1", "8.8.8.8", "192.168.1.256", "worker.local"}) {
      assertThrows(UnknownHostException.class, () -> LanStream.privateAddress(host));
    }
  }

  /**
   * Builds one candidate with its url, expiry and certificate, the three fields the checks read.
   */
  private static JSONObject candidate(String url, String expiresAt, String certificate) throws Exception {
    return new JSONObject().put("url", url).put("expiresAt", expiresAt).put("tlsCertificate", certificate);
  }
}
