/*
 * Checks opening, signing in, retry and signing out through Phone screens, and calls GalladexApi's
 * callback checks directly. Signing in follows the browser redirect that Phone carries out and
 * ends on the library, where Abfahrt shows. Several tests close one Phone and open a new one to
 * see what the stored session does on the next start. Server settings such as tokenSeconds change
 * per test, and resetServer runs reset() after each.
 */
package app.galladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GalladexServer;

/** Open, sign in, retry, sign out; and the login and session rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  @After public void resetServer() throws Exception {
    Phone.server().reset();
  }

  @Test public void openWithNoSessionShowsTheSignInCard() throws Exception {
    String screen = new Phone().screen();
    assertTrue(screen, screen.contains("Willkommen bei Galladex"));
    assertTrue(screen.contains("Melde dich im Browser an, um deine Musikbibliothek zu öffnen."));
    // "[1]" means the sign-in button is the first tappable view Phone numbered.
    assertTrue(screen.contains("[1] Anmelden"));
  }

  @Test public void signInThroughTheBrowserOpensTheLibrary() throws Exception {
    Phone phone = new Phone();
    phone.tap("Anmelden");
    String screen = phone.see("Abfahrt");
    // The browser line shows the authorize page redirecting to the app's custom-scheme callback
    // with a code.
    assertTrue(screen, screen.contains("Browser: /api/auth/mobile/authorize -> app.galladex.android:/oauth2redirect?code="));
    assertTrue(screen.contains("Seite 1 von 1"));
  }

  @Test public void aStoredSessionNearExpiryIsRefreshedOnTheNextOpen() throws Exception {
    // Tokens issued with 20 seconds of life are already near expiry when the first phone closes.
    Phone.server().tokenSeconds = 20;
    Phone first = new Phone();
    first.tap("Anmelden");
    first.see("Abfahrt");
    first.close();
    // Tokens the refresh hands out get 900 seconds, a lifetime the other tests use without
    // failing.
    Phone.server().tokenSeconds = 900;
    // The stored access token has under 30 seconds left, so only a refresh can open the library.
    Phone.server().expireAccessTokens();
    new Phone().see("Abfahrt");
  }

  @Test public void retryAfterTheServerWasUnreachableAndAnExpiredSessionShowsTheCard() throws Exception {
    Phone first = new Phone();
    first.tap("Anmelden");
    first.see("Abfahrt");
    first.close();
    GalladexServer server = Phone.server();
    // The finally restarts the server even when see fails, so later tests still find it running.
    server.stop();
    Phone phone;
    try {
      phone = new Phone();
      phone.see("Keine Verbindung zum Server.");
    } finally {
      server.restart();
    }
    phone.tap("Erneut versuchen");
    phone.see("Abfahrt");
    phone.close();
    // After endSessions the stored session no longer works, and the next start has to show the
    // expired-session text above the sign-in button.
    server.endSessions();
    String screen = new Phone().see("Die Sitzung ist abgelaufen. Bitte erneut anmelden.");
    assertTrue(screen, screen.contains("[1] Anmelden"));
  }

  @Test public void signOutReturnsToTheCardAndForgetsTheSession() throws Exception {
    Phone phone = new Phone();
    phone.tap("Anmelden");
    phone.see("Abfahrt");
    phone.tap("Konto und Einstellungen");
    phone.tap("Abmelden");
    assertTrue(phone.see("Willkommen bei Galladex").contains("[1] Anmelden"));
    phone.close();
    // The new phone not showing Abfahrt shows that signing out removed the stored session, not
    // only the screen.
    assertFalse(new Phone().screen().contains("Abfahrt"));
  }

  @Test public void tokensOutsideTheAcceptedLifetimeFailTheLogin() throws Exception {
    // 901 seconds is one more than the 900 that works elsewhere, and the app has to refuse it.
    Phone.server().tokenSeconds = 901;
    Phone phone = new Phone();
    phone.tap("Anmelden");
    phone.see("Die Anmeldung ist fehlgeschlagen.");
  }

  @Test public void aCallbackMustBeTheExactRedirectWithItsOwnUnexpiredState() throws Exception {
    JSONObject login = GalladexApi.newLogin();
    String state = login.getString("state");
    // isCallback accepts only the exact scheme and path, and rejects a fragment or another path.
    assertTrue(GalladexApi.isCallback(Uri.parse("app.galladex.android:/oauth2redirect?code=x&state=" + state)));
    assertFalse(GalladexApi.isCallback(Uri.parse("app.galladex.android:/oauth2redirect?code=x#f")));
    assertFalse(GalladexApi.isCallback(Uri.parse("app.galladex.android:/other?code=x")));
    assertTrue(GalladexApi.matchesLogin(Uri.parse("app.galladex.android:/oauth2redirect?state=" + state), login));
    // The state has to appear exactly once and equal the login's own, so a repeated or different
    // state fails.
    assertFalse(GalladexApi.matchesLogin(Uri.parse("app.galladex.android:/oauth2redirect?state=" + state + "&state=" + state), login));
    assertFalse(GalladexApi.matchesLogin(Uri.parse("app.galladex.android:/oauth2redirect?state=other"), login));
    // An expires_at one millisecond in the past makes the otherwise matching state fail.
    login.put("expires_at", System.currentTimeMillis() - 1);
    assertFalse(GalladexApi.matchesLogin(Uri.parse("app.galladex.android:/oauth2redirect?state=" + state), login));
    try {
      // An error parameter has to make exchange throw ApiFailure with status 401 even with a code
      // present; if it returns, the AssertionError fails the test.
      GalladexApi.exchange(Uri.parse("app.galladex.android:/oauth2redirect?state=" + state + "&error=denied&code=x"), login);
      throw new AssertionError("an error parameter must fail the exchange");
    } catch (GalladexApi.ApiFailure rejected) {
      assertEquals(401, rejected.status);
    }
  }

  @Test public void libraryCallsRefreshOn401AndRetryWithTheNewRevisionOn409() throws Exception {
    Phone phone = new Phone();
    phone.tap("Anmelden");
    phone.see("Abfahrt");
    // With expired access tokens the artists call gets a 401 and has to refresh to show Kiesel
    // Quartett.
    Phone.server().expireAccessTokens();
    phone.tap("Künstler");
    phone.see("Kiesel Quartett");
    // After changeAuthorization the albums call gets a 409, and the retry with the new revision
    // has to load Nachtzug.
    Phone.server().changeAuthorization();
    phone.tap("Alben");
    phone.see("Nachtzug");
  }
}
