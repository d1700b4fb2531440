/*
 * Tests the folder screens: roots, the "Alle" list, breadcrumbs, parent and sibling folders,
 * paging while scrolling and opening a track's folder from its menu. Each test starts signed in,
 * and the test server is reset after it.
 */
package app.galladex.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The folder flow, its paging and revealing a track's folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
  @After public void resetServer() throws Exception {
    Phone.server().reset();
  }

  /**
   * Walks down a folder, back up through the parent and the previous-sibling link, jumps through
   * the breadcrumb, and then switches roots.
   */
  @Test public void rootsFoldersAllDialogUpBreadcrumbAndSiblings() throws Exception {
    Phone phone = LibraryTest.signedIn();
    phone.tap("Ordner");
    phone.see("Musik (Keller-NAS)");
    phone.tap("Alle");
    phone.tap(phone.find("Nora Brandt"));
    phone.see("Ordnerpfad: Musik › Nora Brandt");
    phone.tap("Nachtzug");
    String screen = phone.see("Schlafwagen");
    assertTrue(screen, screen.contains("Abfahrt") && screen.contains("Bahnsteig"));
    phone.tap("Übergeordneter Ordner");
    screen = phone.see("Vorheriger Ordner: Lumen");
    phone.tap("Vorheriger Ordner: Lumen");
    phone.see("Ordnerpfad: Musik › Lumen");
    phone.tap("Signal");
    phone.tap("Ordnerpfad: Musik › Lumen › Signal");
    phone.tap("Musik");
    phone.see("Kiesel Quartett");
    phone.tap("Musik (Keller-NAS)");
    phone.tap("Archiv (Keller-NAS)");
    phone.tap("Konzerte");
    phone.tap("1994");
    screen = phone.see("Zunder");
    // Inside the "1994" folder only that folder's tracks show, so a track from elsewhere must be
    // absent.
    assertFalse(screen, screen.contains("Glut"));
  }

  @Test public void directoriesAndTracksArePagedAsTheyScroll() throws Exception {
    // One entry per page means each "Weitere Ordner laden" tap, and each scroll of the track list,
    // loads exactly one more item.
    Phone.server().pageLimit = 1;
    Phone phone = LibraryTest.signedIn();
    phone.tap("Ordner");
    phone.see("Kiesel Quartett");
    phone.tap("Alle");
    phone.tap("Weitere Ordner laden");
    phone.see("Lumen");
    phone.tap("Weitere Ordner laden");
    phone.tap("Nora Brandt");
    phone.tap("Nachtzug");
    // The list pages on while its end is in view, until the folder's last track.
    phone.see("Schlafwagen");
  }

  @Test public void aTracksSourceFolderIsRevealedFromItsMenu() throws Exception {
    Phone phone = LibraryTest.signedIn();
    // tap() is given the position after the title, as the menu tests elsewhere do.
    phone.tap(phone.find("Eisen") + 1);
    phone.tap("Im Ordner zeigen");
    String screen = phone.see("Ordnerpfad: Archiv › Konzerte › 1994");
    assertTrue(screen, screen.contains("Eisen") && screen.contains("Zunder"));
  }
}
