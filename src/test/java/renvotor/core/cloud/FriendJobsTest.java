/*
 * Walks the friend-card jobs against the cabinet. A profile number exists only after sign-in, and
 * a request accepted by the other account turns into presence that CloudSync reads back. A code
 * edited and saved is found again regardless of case, and removal on this side also clears the
 * friendship in the cabinet. OtherDevice acts as the other account through its own CloudLink and
 * direct Cloud calls. Waits go through waitFor, which retries a check every 100 ms up to 50 times
 * and otherwise fails with its message.
 */
package renvotor.core.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.stats.Sessions;
import stubs.Stubs;

/**
 * Friends as FriendsPanel drives Friends and CloudSync against the cabinet stand-in; adding a
 * friend (the request reaches the other side) is CloudSyncTest.
 */
class FriendJobsTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
        System.setProperty("renvotor.cloud", Stubs.cloudUrl());
    }

    @AfterAll
    static void down() {
        System.clearProperty("renvotor.cloud");
    }

    /** My number, a friendship accepted on the other side, its status, change and removal. */
    @Test
    void numberStatusChangeAndRemove() throws Exception {
        OtherDevice other = OtherDevice.signIn("pal@example.org", "Pal");
        CloudLink otherLink = other.link();
        String palCode = other.code();

        Settings settings = new Settings();
        Friends friends = Friends.load();
        // Log lines are dropped; shutdown in finally stops the sync even when an assertion fails.
        CloudSync sync = new CloudSync(settings, Sessions.load(), friends, Inbox.load(), Profiles.load(), s -> { });
        try {
            // no number before the sign-in («Номера ще немає»), a valid one after
            assertEquals("", ProfileId.current(settings));
            assertFalse(sync.signedIn());
            sync.signIn("owner@example.org", sync.sendCode("owner@example.org").devCode());
            String me = ProfileId.current(settings);
            assertTrue(ProfileId.valid(me), me);

            // the friend accepts, then plays; the card reads the presence from the cloud
            friends.add(me, new Friend(palCode, "", "", ""));
            sync.friendAdded(palCode);
            waitFor(() -> pending(otherLink, me), "request never reached the other side");
            // The other account accepts, then posts a playing presence with version and loader.
            Cloud.answerFriend(otherLink, me, true);
            Cloud.presence(otherLink, "playing", "1.21.1", "FABRIC", "Збірка", System.currentTimeMillis());
            // requestSync asks for a fresh pull instead of waiting for the next one.
            sync.requestSync();
            // Both the lower-case and the original code have to find the presence, so presenceOf
            // ignores case.
            waitFor(() -> sync.presenceOf(palCode.toLowerCase()) != null
                    && sync.presenceOf(palCode).playing(), "no presence");
            Cloud.Presence seen = sync.presenceOf(palCode);
            assertEquals("1.21.1", seen.version());
            assertEquals("FABRIC", seen.loader());
            // An unknown code gives null.
            assertNull(sync.presenceOf("#Z99999Z"));

            // change the number (FriendsPanel.editFriend), then remove on both sides
            Friend card = friends.of(me).get(0);
            // Changing the code on the card and saving persists it; has then finds it in lower
            // case.
            card.code = "#B12345K";
            friends.save();
            assertTrue(Friends.load().has(me, "#b12345k"));
            // The real code goes back so remove and friendRemoved act on the actual friend.
            card.code = palCode;
            friends.save();
            friends.remove(me, card);
            sync.friendRemoved(palCode);
            assertFalse(Friends.load().has(me, palCode));
            waitFor(() -> Cloud.sync(otherLink).friends().isEmpty(), "still friends in the cabinet");
        } finally {
            sync.shutdown();
        }
    }

    /**
     * True once the code is among the incoming requests; a failed cloud call counts as not yet, so
     * waitFor keeps retrying.
     */
    private static boolean pending(CloudLink link, String code) {
        try {
            List<Cloud.Person> in = Cloud.sync(link).incoming();
            return in.stream().anyMatch(p -> p.code().equalsIgnoreCase(code));
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * The check may throw so lambdas can call Cloud directly; an exception from it ends waitFor at
     * once.
     */
    interface Check { boolean ok() throws Exception; }

    /**
     * Up to 50 checks 100 ms apart, about 5 seconds, then fails the test with why.
     */
    private static void waitFor(Check check, String why) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (check.ok()) return;
            Thread.sleep(100);
        }
        fail(why);
    }
}
