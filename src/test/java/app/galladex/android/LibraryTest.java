/*
 * Tests the main library screen: paging and retrying a failed page, text and @field search, artist
 * views, the track menu, ratings and hidden tracks, covers, settings and credits. signedIn() is
 * the entry point the other test classes share, and the test server is reset after each test. The
 * last test calls LibrarySearch.parse directly to check its parsing and errors.
 */
package app.galladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing, search, track menus, ratings, covers, settings and credits through the library screen, and the search rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  @After public void resetServer() throws Exception {
    Phone.server().reset();
  }

  /**
   * Returns only once the first library page shows "Abfahrt", so callers start on a loaded screen.
   */
  static Phone signedIn() throws Exception {
    Phone phone = new Phone();
    phone.tap("Anmelden");
    phone.see("Abfahrt");
    return phone;
  }

  @Test public void sectionsPagesAndRetryAfterAFailedPage() throws Exception {
    // Five items per page gives three pages in this fixture.
    Phone.server().pageLimit = 5;
    Phone phone = signedIn();
    phone.see("Seite 1 von 3");
    phone.tap("›");
    assertTrue(phone.see("Seite 2 von 3").contains("Flut"));
    // The server is restarted in finally, so a failed check here cannot leave it down for the rest
    // of the run.
    Phone.server().stop();
    try {
      phone.tap("›");
      phone.see("Die Bibliothek konnte nicht geladen werden.");
    } finally {
      Phone.server().restart();
    }
    phone.tap("Erneut versuchen");
    assertTrue(phone.see("Seite 3 von 3").contains("Schlafwagen"));
    phone.tap("Künstler");
    phone.see("Kiesel Quartett");
    phone.tap("Alben");
    phone.see("Signal");
  }

  @Test public void searchTextFilterSuggestionsYearChipsAndClear() throws Exception {
    Phone phone = signedIn();
    int search = phone.find("Titel suchen oder @Feld: filtern");
    phone.type(search, "sch");
    // Gives the typed search time to take effect before the screen is read.
    phone.waitSeconds(0.5);
    String screen = phone.see("Schlafwagen");
    assertFalse(screen, screen.contains("Abfahrt"));
    // A field prefix with partial text offers suggestions, and tapping one turns it into a
    // removable "@Artist ×" chip.
    phone.type(search, "@Artist: nor");
    phone.waitSeconds(0.5);
    phone.tap("Nora Brandt");
    screen = phone.see("@Artist ×");
    assertTrue(screen, screen.contains("Bahnsteig") && !screen.contains("Ebbe"));
    phone.tap("@Artist ×");
    phone.type(search, "@Year: 2019");
    phone.waitSeconds(0.5);
    screen = phone.see("Rauschen");
    assertFalse(screen, screen.contains("Abfahrt"));
    phone.tap("×");
    phone.see("Abfahrt");
  }

  @Test public void anArtistsTracksThenBack() throws Exception {
    Phone phone = signedIn();
    phone.tap("Künstler");
    phone.tap("Lumen");
    String screen = phone.see("Funkstille");
    assertFalse(screen, screen.contains("Abfahrt"));
    phone.back();
    phone.see("Kiesel Quartett");
  }

  @Test public void trackMenuCopiesAndShowsInformationAndStatistics() throws Exception {
    Phone phone = signedIn();
    phone.tap(phone.find("Abfahrt") + 1);
    phone.tap("Titel kopieren");
    ClipboardManager clipboard = phone.activity().getSystemService(ClipboardManager.class);
    assertEquals("Abfahrt\nNora Brandt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    phone.tap(phone.find("Abfahrt") + 1);
    phone.tap("Titelinformationen");
    String sheet = phone.see("Nachtzug");
    assertTrue(sheet, sheet.contains("Keller-NAS") && sheet.contains("01 Abfahrt.flac"));
    phone.back();
    phone.tap(phone.find("Abfahrt") + 1);
    phone.tap("Hörstatistik");
    phone.see("Noch keine gewerteten Hörvorgänge.");
  }

  @Test public void ratingsAreSavedAndShown() throws Exception {
    Phone phone = signedIn();
    phone.tap(phone.find("Abfahrt") + 1);
    phone.tap("Bewerten");
    phone.tap("4 Sterne");
    phone.tap(phone.find("Abfahrt") + 1);
    phone.tap("Als Favorit markieren");
    phone.tap(phone.find("Bahnsteig") + 1);
    phone.tap("Ausblenden");
    phone.tap(phone.find("Bahnsteig") + 1);
    assertTrue(phone.see("Wieder einblenden").contains("Zu 90s hinzufügen"));
    phone.back();
    // Closing and opening a new Phone reloads from the server, so the checks below see stored
    // state, not state kept on screen.
    phone.close();
    // A fresh page shows what the server stored.
    Phone again = new Phone();
    String screen = again.see("Abfahrt");
    assertTrue(screen, screen.contains("Abfahrt Nora Brandt Favorit"));
    assertTrue(screen, screen.contains("Bahnsteig Nora Brandt Ausgeblendet"));
    again.tap(again.find("Abfahrt") + 1);
    assertTrue(again.screen().contains("Favorit entfernen"));
    again.tap("Bewerten");
    assertTrue(again.screen().contains("4 Sterne ✓"));
  }

  @Test public void coversShowInRowsAndThePlayerAndSaveToADocument() throws Exception {
    Phone phone = signedIn();
    // Waits up to about ten seconds for at least ten 96 px row covers to load.
    for (int round = 0; round < 100 && covers(phone.activity().getWindow().getDecorView()) < 10; round++) phone.waitSeconds(0.1);
    assertTrue(covers(phone.activity().getWindow().getDecorView()) >= 10);
    PlaybackTest.playing(phone, "Abfahrt");
    phone.tap("Cover anzeigen");
    phone.see("] Speichern\n");
    phone.tap("Speichern");
    phone.see("Toast: Cover gespeichert.");
    // Takes the last document written, the one this save produced.
    java.io.File saved = phone.documents.get(phone.documents.size() - 1);
    assertEquals("Abfahrt-Cover.png", saved.getName());
    byte[] bytes = java.nio.file.Files.readAllBytes(saved.toPath());
    // The saved cover must decode at 480 px wide, larger than the 96 px row thumbnails.
    assertEquals(480, android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
  }

  /**
   * Counts, through the whole view tree, the ImageViews that show a bitmap exactly 96 px wide. Any
   * other width counts as zero.
   */
  private static int covers(View view) {
    if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
        && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() == 96) return 1;
    int found = 0;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) found += covers(((ViewGroup) view).getChildAt(index));
    }
    return found;
  }

  @Test public void settingsKeepTheScreenOnAndResumePlaybackOnOpen() throws Exception {
    Phone phone = signedIn();
    phone.tap("Konto und Einstellungen");
    phone.tap("Einstellungen");
    phone.tap("Wiedergabe beim Öffnen fortsetzen");
    phone.tap("Bildschirm eingeschaltet lassen");
    phone.tap("Schließen");
    assertTrue(LocalPlayback.get(phone.activity()).autoResumeOnOpen());
    phone.close();
    // A new Phone after close() checks that keep-screen-on was stored, not just set on the old
    // window.
    View screen = ((ViewGroup) new Phone().activity().findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(screen.getKeepScreenOn());
  }

  @Test public void creditsOpenTheBundledPage() throws Exception {
    Phone phone = signedIn();
    phone.tap("Konto und Einstellungen");
    phone.tap("Danksagungen");
    assertTrue(phone.see("Danksagungen").contains("(web page file:///android_asset/credits/credits.html#app)"));
    phone.back();
    phone.see("Abfahrt");
  }

  @Test public void searchTermsParseIntoTextFiltersAndErrors() {
    List<String> fields = LibrarySearch.FIELDS;
    LibrarySearch.Parsed parsed = LibrarySearch.parse("blue @artist: Miles @ye", fields);
    assertEquals("blue", parsed.text);
    assertEquals(Map.of("Artist", "Miles"), parsed.terms);
    // A trailing "@ye" is an unfinished field name and is kept as the prefix for suggestions.
    assertEquals("ye", parsed.prefix);
    // The Artist term has no chosen value in the empty map, so no criteria are built.
    assertNull(parsed.criteria(Map.of()));
    assertEquals("Unknown filter: @mood", LibrarySearch.parse("x @mood: calm", fields).error);
    // The same field given twice, in any case, is an error.
    assertEquals("Choose one Artist.", LibrarySearch.parse("@Artist: a @artist: b", fields).error);
    LibrarySearch.Parsed year = LibrarySearch.parse("@Year: 1998 @Artist: Nora", fields);
    LibrarySearch.Criteria criteria = year.criteria(Map.of("Artist", new LibrarySearch.Choice(null, "nora", "")));
    // The year becomes an int filter and the chosen artist's text becomes artistTag.
    assertEquals(Map.of("year", 1998, "artistTag", "nora"), criteria.filters);
    assertNull(LibrarySearch.parse("@Year: 0199", fields).criteria(Map.of()));
    // A choice that carries an id yields no criteria here.
    assertNull(year.criteria(Map.of("Artist", new LibrarySearch.Choice("a1", "Lumen", ""))));
  }
}
