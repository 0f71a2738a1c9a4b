/*
 * Drives a PartyPanel the way a user clicks it, then checks what it logs, what it shows and what
 * it serves. Each test builds its panel through panel(), which reuses the profile and account
 * earlier tests left under the shared root. The panel's log callback appends to log, and logged()
 * polls that list for a translated prefix and returns the rest of the line. The tests then use
 * that text as a room id, a port or an address. HTTP requests to the mod share, the clipboard and
 * a cat process attached as a running server check the effects outside the panel.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.party.Invite;
import renvotor.core.server.RunningServer;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.util.Lang;
import stubs.Stubs;

/** The Rooms tab as MainWindow builds it, clicked as a user does. */
class PartyJobsTest {

    @TempDir
    static Path root;

    /**
     * A copy-on-write list, so the panel can append from its background jobs while logged()
     * iterates it on the test thread.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    private PartyPanel panel() throws IOException {
        return panel(Servers.load(), Friends.load());
    }

    /**
     * Only an empty profile list gets the "Party" Fabric profile, whose mods folder holds a jar
     * made of just the four zip signature bytes; only a missing active account gets "Tester".
     */
    private PartyPanel panel(Servers servers, Friends friends) throws IOException {
        Profiles profiles = Profiles.load();
        if (profiles.all().isEmpty()) {
            Profile p = new Profile();
            p.name = "Party";
            p.versionId = "fabric-loader-0.16.5-1.21.1";
            p.loader = "FABRIC";
            p.loaderVersion = "0.16.5";
            p.gameDir = root.resolve("profiles/Party").toString();
            Files.createDirectories(Path.of(p.gameDir, "mods"));
            Files.write(Path.of(p.gameDir, "mods", "sodium.jar"), new byte[]{'P', 'K', 3, 4});
            profiles.add(p);
        }
        Accounts accounts = Accounts.load();
        if (accounts.active() == null) {
            Account a = new Account();
            a.name = "Tester";
            accounts.add(a);
            accounts.setActive(a);
        }
        // Settings and VersionIndex are new for every panel, and log::add routes each panel
        // message into log.
        return new PartyPanel(profiles, servers, new Settings(), accounts, friends, new VersionIndex(), log::add);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, scanning from the oldest line, so an
     * earlier line with the same prefix wins. For a line of "Кімнату створено: " followed by
     * "AB12", it returns "AB12". On a miss it fails and prints the whole log.
     */
    private String logged(String key) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String line : log) if (line.startsWith(Lang.t(key))) return line.substring(Lang.t(key).length());
            Thread.sleep(100);
        }
        throw new AssertionError("not logged: " + key + " in " + log);
    }

    /**
     * A refused connection surfaces from send as IOException, which the close check relies on.
     */
    private static String get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void createRoomServesModsAndCloseStopsIt() throws Exception {
        PartyPanel panel = panel();
        UiProbe.click(panel, "Створити кімнату");
        String id = logged("Кімнату створено: ");
        // The id taken from the log must be on screen, with one of five seats filled by the active
        // account.
        assertTrue(UiProbe.shows(panel, id));
        assertTrue(UiProbe.shows(panel, "1 / 5"));
        assertTrue(UiProbe.shows(panel, "Tester"));
        String port = logged("Роздача модів працює на порті ");
        // The port comes from the log line, and the mods listing must name the profile's jar.
        assertTrue(get("http://127.0.0.1:" + port + "/mods").contains("\"sodium.jar\""));

        // closing the room goes back to the list and stops the mod share
        UiProbe.click(panel, "Закрити кімнату");
        assertFalse(UiProbe.buttons(panel, "Створити кімнату").isEmpty());
        // Once the room is closed nothing listens on that port any more, so the request throws.
        assertThrows(IOException.class, () -> get("http://127.0.0.1:" + port + "/mods"));
    }

    @Test
    void openAndCloseWorldAccess() throws Exception {
        PartyPanel panel = panel();
        UiProbe.click(panel, "Створити кімнату");
        UiProbe.click(panel, "Відкрити доступ");
        String address = logged("Світ відкрито: ");
        assertTrue(address.endsWith(":25565"), address);
        // An empty task run with invokeAndWait lets the updates already queued on the EDT by the
        // open-access job finish before the labels are read.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(UiProbe.shows(panel, Lang.t("ВІДКРИТА")));
        assertTrue(UiProbe.shows(panel, address));

        UiProbe.click(panel, "Закрити доступ");
        logged("Доступ до світу закрито.");
        assertTrue(UiProbe.shows(panel, Lang.t("ЗАКРИТА")));
        assertFalse(UiProbe.shows(panel, address));
        // The back button also leaves the room, so the create button appears again.
        UiProbe.click(panel, "← До списку кімнат");   // leaves too
        assertFalse(UiProbe.buttons(panel, "Створити кімнату").isEmpty());
    }

    @Test
    void copyRoomIdPutsTheInviteOnTheClipboard() throws Exception {
        PartyPanel panel = panel();
        UiProbe.click(panel, "Створити кімнату");
        String id = logged("Кімнату створено: ");
        UiProbe.click(panel, "Копіювати ID");
        logged("ID кімнати скопійовано.");
        // The clipboard text must decode to an Invite whose short id is the logged room id and
        // whose mod list is the one jar's name without its extension.
        Invite copied = Invite.decode(renvotor.util.OS.pasteFromClipboard());
        assertNotNull(copied);
        assertEquals(id, copied.shortId());
        assertEquals(List.of("sodium"), copied.mods());
        UiProbe.click(panel, "Закрити кімнату");
    }

    @Test
    void inviteFriendAndKickOnTheRunningServer() throws Exception {
        Servers servers = Servers.load();
        List<String> console = new CopyOnWriteArrayList<>();
        servers.onLine((id, line) -> console.add(line));
        // cat stays alive and accepts whatever the panel sends it as server commands; the finally
        // block destroys it even when an assertion fails.
        Process cat = new ProcessBuilder("cat").start();
        RunningServer.attach(servers, new ServerInstance(), cat);
        Friends friends = Friends.load();
        friends.add("", new Friend("#A12345K", "Ann", "Ann", ""));
        try {
            PartyPanel panel = panel(servers, friends);
            UiProbe.click(panel, "Створити кімнату");
            UiProbe.click(panel, "Запросити");
            logged("Запрошення надіслано в грі: ");
            // The invitation goes to the friend by name as a tell command, and the text of that
            // line must still decode as an Invite.
            String tell = console.stream().filter(l -> l.startsWith("> tell Ann ")).findFirst().orElseThrow();
            assertNotNull(Invite.decode(tell));
            // a member seen in the game log is kicked from the list and from the server
            panel.onGameLine("[Server thread/INFO] Ann joined the game");   // as LogXml writes it
            // Feeding a join line makes the friend a member, so the count goes from one to two of
            // five.
            assertTrue(UiProbe.shows(panel, "2 / 5"));
            UiProbe.click(panel, "Виключити");
            assertEquals("Ann", logged("Учасника виключено: "));
            // Kicking both names the member in the log and sends a kick command to the attached
            // server.
            assertTrue(console.contains("> kick Ann"), console.toString());
            assertTrue(UiProbe.shows(panel, "1 / 5"));
            assertTrue(UiProbe.buttons(panel, "Виключити").isEmpty());
            UiProbe.click(panel, "Закрити кімнату");
        } finally {
            cat.destroy();
        }
    }

    @Test
    void joinFriendsRoomOfferedFromTheGame() throws Exception {
        PartyPanel panel = panel();
        Invite theirs = new Invite("Their build", "1.21.1", "VANILLA", "", "203.0.113.5:25565", "",
                List.of(), "Ann", Invite.newRoomId(), 25565, 5);
        // The offer arrives as a chat line with the sender before the encoded invite; joining then
        // shows the host, the short id and the enter-world button.
        panel.offer("<Ann> " + theirs.encode());
        UiProbe.click(panel, "Увійти");
        assertTrue(UiProbe.shows(panel, "Ann"));
        assertTrue(UiProbe.shows(panel, theirs.shortId()));
        assertFalse(UiProbe.buttons(panel, "Увійти у світ").isEmpty());
        UiProbe.click(panel, "Вийти з кімнати");
        // Leaving must be the very last thing logged.
        assertEquals(Lang.t("Ви вийшли з кімнати."), log.get(log.size() - 1));
    }
}
