/*
 * Drives a cloud friend request end to end. A second signed-in account asks this profile for
 * friendship through Cloud, and CloudSync pulls the request into the Inbox. Clicking the accept
 * button in InboxPanel then records the friend locally and sends the answer back, so the other
 * account's friend list shows this profile. The cloud address is set in a system property before
 * any CloudSync is built.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudLink;
import renvotor.core.cloud.CloudSync;
import renvotor.core.cloud.OtherDevice;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.stats.Sessions;
import stubs.Stubs;

/** A friend request through the cloud: a request from another profile arrives by sync and is accepted in the tab. */
class InboxCloudJobTest {

    @TempDir static Path root;

    @BeforeAll
    static void up() {
        // Called before the property is set because the property's value comes from
        // Stubs.cloudUrl().
        Stubs.start();
        Dirs.setRoot(root);
        System.setProperty("renvotor.cloud", Stubs.cloudUrl());
    }

    @AfterAll
    static void down() {
        System.clearProperty("renvotor.cloud");
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds in all, then asserts once more so that a
     * timeout fails the test instead of passing unnoticed.
     */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(ok.getAsBoolean());
    }

    @Test
    void acceptCloudFriendRequest() throws Exception {
        Settings settings = new Settings();
        Friends friends = Friends.load();
        Inbox inbox = Inbox.load();
        CloudSync sync = new CloudSync(settings, Sessions.load(), friends, inbox, Profiles.load(), line -> { });
        // The code from sendCode is fed straight back into signIn; after sign-in
        // settings.profileId holds this profile's number, which the next line reads.
        sync.signIn("inbox-me@example.org", sync.sendCode("inbox-me@example.org").devCode());
        String me = settings.profileId;

        OtherDevice ann = OtherDevice.signIn("inbox-ann@example.org", "Ann");
        CloudLink annLink = ann.link();
        String annCode = ann.code();
        Cloud.requestFriend(annLink, me);

        sync.requestSync();
        waitFor(() -> inbox.hasWaitingRequest(me, annCode));
        InboxPanel panel = new InboxPanel(inbox, friends, settings, line -> { });
        // The panel gets the running CloudSync here; the wait below then checks that the
        // acceptance reached Ann's friend list.
        panel.cloud = sync;
        UiProbe.click(panel, "Прийняти");
        assertTrue(friends.has(me, annCode));
        assertEquals(Notice.Answer.ACCEPTED, inbox.of(me).get(0).answer);
        waitFor(() -> {
            try {
                // Any exception while fetching counts as not yet done, so the loop keeps polling
                // instead of aborting.
                List<Cloud.Person> theirs = Cloud.sync(annLink).friends();
                return theirs.size() == 1 && theirs.get(0).code().equals(me);
            } catch (Exception e) {
                return false;
            }
        });
        // let the last exchange finish here, so nothing it writes lands in another test's folder
        waitFor(() -> !sync.busy());
        // Running an empty task on the event thread returns only after every task already queued
        // there has run, so none is left pending at shutdown.
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        sync.shutdown();
    }
}
