/*
 * Signs two accounts into the cloud cabinet by e-mail code and checks that a friend added on one
 * side shows up as an incoming request on the other. The renvotor.cloud system property points the
 * cloud client at Stubs.cloudUrl for this class and is cleared afterwards. OtherDevice acts as the
 * second account. The request is not there at once, so the test polls for it, then waits for the
 * sync to go idle before shutting it down.
 */
package renvotor.core.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

/** E-mail sign-in to the cabinet, then a friend request that the other side sees. */
class CloudSyncTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
        // Set before any CloudSync is made, so every cloud call in the class goes to this URL.
        System.setProperty("renvotor.cloud", Stubs.cloudUrl());
    }

    @AfterAll
    static void down() {
        System.clearProperty("renvotor.cloud");
    }

    @Test
    void signInAndRequestFriend() throws Exception {
        // the other person signs in on their own device
        OtherDevice other = OtherDevice.signIn("friend@example.org", "Friend");
        CloudLink otherLink = other.link();
        String friendCode = other.code();

        Settings settings = new Settings();
        Friends friends = Friends.load();
        List<String> log = new CopyOnWriteArrayList<>();
        CloudSync sync = new CloudSync(settings, Sessions.load(), friends, Inbox.load(), Profiles.load(), log::add);
        CloudSync.CodeSent sent = sync.sendCode("me@example.org");
        // sendCode hands back the six-character code in devCode, so sign-in needs no mailbox.
        assertEquals(6, sent.devCode().length());
        sync.signIn("me@example.org", sent.devCode());
        assertTrue(sync.signedIn());
        // Sign-in stores a valid profileId into the settings object passed to CloudSync.
        assertTrue(ProfileId.valid(settings.profileId));
        assertFalse(sync.premium());

        // The friend is added locally first, then friendAdded tells the cabinet.
        friends.add(settings.profileId, new Friend(friendCode, "Friend", "", ""));
        sync.friendAdded(friendCode);
        List<Cloud.Person> incoming = List.of();
        // Polls up to 50 times 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && incoming.isEmpty(); i++) {
            Thread.sleep(100);
            incoming = Cloud.sync(otherLink).incoming();
        }
        assertEquals(1, incoming.size());
        // The other side sees this user under the profileId from sign-in.
        assertEquals(settings.profileId, incoming.get(0).code());
        // the sync's own work ends before the next test takes the launcher folder
        for (int i = 0; i < 50 && sync.busy(); i++) Thread.sleep(100);
        sync.shutdown();
    }
}
