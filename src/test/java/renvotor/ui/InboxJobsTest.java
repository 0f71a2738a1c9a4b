/*
 * Exercises InboxPanel against a real Inbox and Friends kept in a fresh temp folder for each test.
 * Notices are filed under one profile number, the panel is built and its buttons are clicked
 * through UiProbe. Results are checked in memory and also by loading Inbox again from disk, which
 * shows that clicks are saved. The last test calls ServerNotices parsing and the inbox's limit of
 * 300 notices directly, without a panel.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.inbox.ServerNotices;

/** The Notifications tab as MainWindow builds it, clicked as a user does. */
class InboxJobsTest {

    /**
     * Profile number every notice here is filed under; up() also stores it as the settings'
     * profileId.
     */
    private static final String ME = "#B63309L";

    @TempDir Path root;
    private Settings settings;
    private Inbox inbox;
    private Friends friends;
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void up() {
        // Set before any load so that Inbox and Friends read and write inside this test's own
        // folder; @TempDir gives a new one for each test.
        Dirs.setRoot(root);
        settings = new Settings();
        settings.profileId = ME;
        inbox = Inbox.load();
        friends = Friends.load();
    }

    @Test
    void readNoticeAndJumpToItsTarget() {
        // goTo("calendar") sets the target that reaches onOpen when the notice's link is clicked.
        inbox.add(ME, Notice.message("Wipe: Sky", "in 29 min").goTo("calendar"));
        InboxPanel panel = new InboxPanel(inbox, friends, settings, log::add);
        List<Notice> opened = new ArrayList<>();
        panel.onOpen = opened::add;
        assertEquals(1, inbox.unread(ME));

        UiProbe.clickLabel(panel, "До календаря");
        assertEquals(1, opened.size());
        assertEquals("calendar", opened.get(0).target);
        // Opening the notice also marks it read, taking the unread count from 1 to 0.
        assertEquals(0, inbox.unread(ME));
        assertTrue(Inbox.load().of(ME).get(0).read);   // kept on disk
    }

    @Test
    void answerFriendRequestsFromServerChat() {
        // Alex's code is lowercase and has no '#', yet the accept below stores "#A12345K", so the
        // parsed code is upper-cased and prefixed. Bob's line uses the other command word and is
        // added only later.
        Notice alex = ServerNotices.of("Sky", "[12:00:00] [Server thread/INFO]: <Alex> !friend a12345k");
        Notice bob = ServerNotices.of("Sky", "[12:00:01] [Server thread/INFO]: <Bob> !друг #C54321Y");
        inbox.add(ME, alex);
        InboxPanel panel = new InboxPanel(inbox, friends, settings, log::add);
        List<String> replies = new ArrayList<>();
        panel.onReply = (nick, line) -> replies.add(nick + " " + line);

        UiProbe.click(panel, "Прийняти");
        assertTrue(friends.has(ME, "#A12345K"));
        assertEquals(Notice.Answer.ACCEPTED, inbox.of(ME).get(0).answer);
        assertTrue(UiProbe.shows(panel, renvotor.util.Lang.t("прийнято")));
        // Accepting sends exactly one chat reply to the requester's nick, the line replyLine
        // builds for ACCEPTED with an empty third argument.
        assertEquals(List.of("Alex " + ServerNotices.replyLine(ServerNotices.Reply.ACCEPTED, ME, "")), replies);

        inbox.add(ME, bob);
        // Needed because bob was added after the panel was built.
        panel.reload();
        UiProbe.click(panel, "Відхилити");
        assertFalse(friends.has(ME, "#C54321Y"));
        // The answer is set on the same Notice object that was added, so bob shows it directly.
        assertEquals(Notice.Answer.DECLINED, bob.answer);
        assertTrue(replies.get(1).startsWith("Bob [TCL] friend-no " + ME));
        // Both requests are answered now, so no accept button is left.
        assertTrue(UiProbe.buttons(panel, "Прийняти").isEmpty());
    }

    @Test
    void markAllReadThenClearKeepsOnlyUnansweredRequests() {
        inbox.add(ME, Notice.message("Server up", "Sky"));
        inbox.add(ME, Notice.sent("#C11111K", "Sent", "waiting"));
        inbox.add(ME, Notice.request("#A22222L", "Zed", "Request", "Zed asks"));
        InboxPanel panel = new InboxPanel(inbox, friends, settings, log::add);
        assertEquals(3, inbox.unread(ME));

        // Before this click all three notices count as unread, the sent notice and the request
        // included.
        UiProbe.click(panel, "Позначити прочитаними");
        assertEquals(0, inbox.unread(ME));
        UiProbe.click(panel, "Очистити");
        // Clearing drops the read message and the sent notice but keeps the unanswered request
        // from #A22222L; loading from disk again shows the removal was saved.
        List<Notice> left = Inbox.load().of(ME);
        assertEquals(1, left.size());
        assertEquals("#A22222L", left.get(0).code);
        assertTrue(Inbox.load().of("#OTHER").isEmpty());   // each profile number has its own inbox
    }

    @Test
    void chatRulesForRequestsAndAnswers() {
        // a code that is no profile number, a nick that is too long, or other lines: no request
        assertNull(ServerNotices.of("Sky", "[Server thread/INFO]: <Alex> !friend #Z12345K"));
        assertNull(ServerNotices.of("Sky", "[Server thread/INFO]: <ThisNickIsTooLong17> !friend #A12345K"));
        // A line with no friend command still becomes a notice, here one whose target is "server".
        assertEquals("server", ServerNotices.of("Sky", "[Server thread/INFO]: Done (1.2s)! For help, type \"help\"").target);
        // answers: a service line is read, the same text typed by a player in chat is not
        ServerNotices.Answer ok = ServerNotices.answerIn("[Server thread/INFO]: [TCL] friend-ok #A12345K Ann_Lee");
        assertEquals(new ServerNotices.Answer(ServerNotices.Reply.ACCEPTED, "#A12345K", "Ann Lee"), ok);
        // The same text behind a player's chat nick is ignored, so typing it in chat does not
        // count as an answer.
        assertNull(ServerNotices.answerIn("[Server thread/INFO]: <Eve> [TCL] friend-ok #A12345K"));
        // sentIn reads this client's own outgoing request from a chat line and upper-cases and
        // prefixes the code in the same way.
        assertEquals("#A12345K", ServerNotices.sentIn("[CHAT] <Tester> !friend a12345k"));

        // a repeated request is recognised as already waiting; the oldest notices go past 300
        Inbox box = Inbox.load();
        box.add(ME, Notice.request("#A12345K", "Alex", "R", "r"));
        // The lookup ignores the case of the code.
        assertTrue(box.hasWaitingRequest(ME, "#a12345k"));
        // After 300 more notices the request is gone: each profile keeps only the newest 300, so
        // the request no longer counts as waiting.
        for (int i = 0; i < 300; i++) box.add(ME, Notice.message("n" + i, ""));
        assertEquals(300, box.of(ME).size());
        assertFalse(box.hasWaitingRequest(ME, "#A12345K"));
    }
}
