/*
 * Drives CloudSync the way the profile tab does, against the stub cloud service that Stubs starts
 * and the system property points at. Each test signs a fresh Settings in by e-mail, using the code
 * the stub hands back, so no mail is read. The tests check the cabinet link and premium state, a
 * sign-out that clears the stored link and profile id, a name change reaching the account page
 * after a requested sync, and refused sign-ins. All tests share one temporary root set through
 * Dirs, so saved settings and the cloud link land there.
 */
package renvotor.core.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.stats.Sessions;
import renvotor.util.Http;
import stubs.Stubs;

/** The «Профіль» tab (the e-mail sign-in is CloudSyncTest). */
class ProfileJobsTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
        // Points CloudSync at the stub's address; it must be set before the first CloudSync is
        // built.
        System.setProperty("renvotor.cloud", Stubs.cloudUrl());
    }

    /**
     * Builds a CloudSync over freshly loaded sessions, friends, inbox and profiles, then completes
     * the e-mail sign-in with the devCode that sendCode returns. Log lines go to the given list,
     * and the sign-in fills in the given settings.
     */
    private static CloudSync signedIn(Settings settings, String email, List<String> log) throws IOException {
        CloudSync sync = new CloudSync(settings, Sessions.load(), Friends.load(), Inbox.load(), Profiles.load(), log::add);
        sync.signIn(email, sync.sendCode(email).devCode());
        return sync;
    }

    private static String account(String code) throws IOException {
        // Reads the stub's account page; the first character of the profile code is dropped before
        // it goes into the query.
        return Http.get(Stubs.cloudUrl() + "/account?code=" + code.substring(1));
    }

    /** The cabinet link opens this profile's page; premium stays off; sign-out drops the link. */
    @Test
    void cabinetPremiumAndSignOut() throws Exception {
        Settings settings = new Settings();
        List<String> log = new CopyOnWriteArrayList<>();
        CloudSync sync = signedIn(settings, "cab@example.org", log);
        String url = sync.openUrl();
        // The cabinet page must mention this profile's id, which the sign-in wrote into
        // settings.profileId.
        assertTrue(Http.get(url).contains(settings.profileId), url);

        // the first sync runs on the worker after sign-in and brings the site address
        for (int i = 0; i < 50 && sync.siteUrl().isBlank(); i++) Thread.sleep(100);
        // The poll above gives up after 50 rounds of 100 ms, about five seconds, and this
        // assertion then fails.
        assertFalse(sync.siteUrl().isBlank());
        assertTrue(Http.get(sync.siteUrl() + "/index.html#support").contains("id=support"));
        assertFalse(sync.premium());
        assertEquals(0, sync.premiumUntil());
        // premiumOnDisk reads the state from the saved settings, so the stored side is checked as
        // well as the live object.
        assertFalse(CloudSync.premiumOnDisk(settings));

        // After sign-out, both the live settings and a fresh load from disk have an empty profile
        // id and the stored link is gone; openUrl then throws IOException.
        sync.signOut();
        assertFalse(sync.signedIn());
        assertEquals("", settings.profileId);
        assertFalse(CloudLink.load().linked());
        assertEquals("", Settings.load().profileId);
        assertThrows(IOException.class, sync::openUrl);
        sync.shutdown();
    }

    /** A new public name reaches the cabinet on the next sync. */
    @Test
    void publicNameReachesTheCabinet() throws Exception {
        Settings settings = new Settings();
        CloudSync sync = signedIn(settings, "name@example.org", new CopyOnWriteArrayList<>());
        // The code is captured before the change; it is the key for the account page polled below.
        String code = settings.profileId;
        // what ProfilePanel.saveName does
        settings.profileName = "Оксана";
        settings.profileNameChanged = System.currentTimeMillis();
        settings.save();
        // requestSync returns before the upload, so the page is polled below for up to about five
        // seconds.
        sync.requestSync();
        String page = "";
        for (int i = 0; i < 50 && !page.contains("Оксана"); i++) {
            Thread.sleep(100);
            page = account(code);
        }
        // The page shows the new name followed by the profile code in brackets.
        assertTrue(page.contains("Оксана (" + code + ")"), page);
        sync.shutdown();
    }

    /** Sign-in error paths: a malformed address, a wrong code; neither links the device. */
    @Test
    void wrongAddressOrCodeKeepsSignedOut() throws Exception {
        Settings settings = new Settings();
        // A CloudSync that is not signed in, with a log sink that discards every line.
        CloudSync sync = new CloudSync(settings, Sessions.load(), Friends.load(), Inbox.load(), Profiles.load(), s -> { });
        // A string that is not an e-mail address makes sendCode throw.
        assertThrows(IOException.class, () -> sync.sendCode("not-an-address"));
        String code = sync.sendCode("wrong@example.org").devCode();
        // Picks a six-digit code that is sure to differ from the one issued, so the sign-in must
        // fail.
        String wrong = code.equals("000000") ? "111111" : "000000";
        IOException e = assertThrows(IOException.class, () -> sync.signIn("wrong@example.org", wrong));
        // message turns the failure into text that is not blank.
        assertFalse(CloudSync.message(e).isBlank());
        assertFalse(sync.signedIn());
        // a second code within the minute is refused
        assertThrows(IOException.class, () -> sync.sendCode("wrong@example.org"));
        sync.shutdown();
    }
}
