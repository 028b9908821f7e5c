/*
 * Covers the app's first start up to the terms screen. This includes the language file downloaded
 * from the backend, which is tried again when it could not be saved, and the routing of a user who
 * is already logged in. It also covers the terms and privacy documents shown in WebViewActivity.
 * cutOffTheBackend is shared with RegistrationTest and makes later Parse calls fail. Where a step
 * depends on stored data, restartProcess starts the app again over the same data.
 */
package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cymeria.mydolphin.AppTestBase;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.util.Constants;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TermsTest extends AppTestBase {

    private void openTerms() {
        phone.launch();
        runUntil("the terms", () -> showing(TermsActivity.class), 40);
    }

    private void openDocument(String button, String expected) {
        tap(button);
        runUntil(expected, () -> showing(WebViewActivity.class) && phone.screen().contains(expected), 20);
        assertFalse("the page has loaded", phone.screen().contains("[progress_bar]"));
        phone.back();
    }

    /**
     * The backend becomes unreachable: Parse is initialised again against a port nobody listens
     * on, without retries.
     */
    static void cutOffTheBackend(Context app) throws IOException {
        int closedPort;
        // Port 0 lets the system pick a free port; the socket closes at the end of the block, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Parse's static setup is cleared through reflection before it is initialised again with
        // the new server.
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        Parse.initialize(new Parse.Configuration.Builder(app)
                .applicationId(app.getString(R.string.parse_app_id))
                .server("http://127.0.0.1:" + closedPort + "/parse/")
                .maxRetries(0)
                .build());
    }

    @Test
    public void firstRunDownloadsTheLanguageThenShowsTheTerms() {
        phone.launch();
        // The splash text is read straight after launch, while the download is still running.
        assertEquals("Downloading language...", text(R.id.splash_text));
        runUntil("the terms", () -> showing(TermsActivity.class), 40);
        assertEquals("Terms of Use and Privacy", text(R.id.terms_title));
        // the install referrer is asked once per install
        assertFalse(phone.app().getSharedPreferences(phone.app().getPackageName(), 0).getBoolean("Referrer_key", true));
    }

    @Test
    public void aLanguageDownloadThatFailsIsTriedAgainAtTheNextStart() throws ParseException {
        // The name of the en_US file decides where the download lands in the app's data directory.
        String name = ParseQuery.getQuery("Translations").whereEqualTo("Local", "en_US").getFirst()
                .getParseFile("Android").getName();
        File inTheWay = new File(phone.app().getApplicationInfo().dataDir, name);
        // A directory of the same name makes the write of the file fail.
        assertTrue(inTheWay.mkdirs());   // the downloaded file cannot be written
        openTerms();
        // With the download failed, the title is the shorter one.
        assertEquals("Terms of Use", text(R.id.terms_title));

        assertTrue(inTheWay.delete());
        // The directory is gone, so the next start downloads again and the longer title appears.
        restartProcess();
        openTerms();
        assertEquals("Terms of Use and Privacy", text(R.id.terms_title));
    }

    /** Signs up an account on the backend; it stays logged in on this phone. */
    private static ParseUser signUp(String name) throws ParseException {
        ParseUser user = new ParseUser();
        String email = name + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        // Username, e-mail and password are all the same unique address.
        user.setPassword(email);
        user.put("AcceptTerms", true);
        user.signUp();
        return user;
    }

    @Test
    public void aLoggedInUserWithoutTheLocalFlagIsRoutedByTheirOwnAccount() throws Exception {
        // the session has ended on the backend (a logout elsewhere): the account cannot be read
        HttpURLConnection logout = (HttpURLConnection) new URL(Constants.PARSE_SERVER + "logout").openConnection();
        // The REST logout ends the session on the server while the phone keeps its token.
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", phone.app().getString(R.string.parse_app_id));
        logout.setRequestProperty("X-Parse-Session-Token", signUp("ended").getSessionToken());
        assertEquals(200, logout.getResponseCode());
        // Because the account cannot be read, the user is sent to the terms.
        openTerms();

        restartProcess();
        // A new sign-up with AcceptTerms set must lead to the robot list, even though the phone
        // stores no flag of its own.
        ParseUser.logOut();
        signUp("accepted");
        phone.launch();
        runUntil("the robot list", () -> showing(MainActivity.class), 40);
    }

    @Test
    public void documentsComeInTheDeviceLanguageElseInEnglish() {
        openTerms();
        Locale locale = Locale.getDefault();
        // The locale changes only after the terms screen is open, so just the document lookup sees
        // it; finally restores it so that later tests do not run in French.
        Locale.setDefault(Locale.FRANCE);
        try {
            openDocument("Terms", "Conditions d’utilisation en français.");
            // The privacy policy falls back to English.
            openDocument("Privacy Policy", "English privacy policy.");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDocumentThatCannotBeFetchedShowsAnError() throws IOException {
        openTerms();
        cutOffTheBackend(phone.app());
        tap("Terms");
        runUntil("the error dialog", () -> phone.screen().contains("The page could not be loaded"), 20);
        // The failure leaves the user on the terms screen.
        assertTrue(showing(TermsActivity.class));
    }
}
