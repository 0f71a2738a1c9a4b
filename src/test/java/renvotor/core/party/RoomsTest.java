/*
 * Tests the party feature in three parts. First, invites still decode when pasted inside other
 * text. Second, the Rooms member list changes with game log lines. Third, Joiner.prepare builds a
 * profile from an invite, with mods fetched from a ModShare served over HTTP. The first two tests
 * need no network. The third starts the stubs, points Dirs at a temporary root and shares a folder
 * of host mods, then stops the share so that a join fails with a readable message.
 */
package renvotor.core.party;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import stubs.Stubs;

/** Joining by ID and entering the room's world (the host's loader and mods), and the rules under rooms. */
class RoomsTest {

    @TempDir Path tmp;

    /**
     * A Progress that drops every status, byte count and log line, so prepare runs silently.
     */
    private static final Progress QUIET = new Progress() {
        @Override public void status(String s) { }
        @Override public void bytes(long done, long total) { }
        @Override public void log(String line) { }
    };

    @Test
    void joinByIdPastedWithTextAround() {
        // Asks for 99 players; a fresh room id keeps this invite apart from the others.
        Invite host = new Invite("Build", "1.21.1", "FABRIC", "0.16.5", "203.0.113.5:25565",
                "http://203.0.113.5:4000/mods", List.of("sodium"), "Ann", Invite.newRoomId(), 25565, 99);
        // decode finds the encoded invite even with words before and after it.
        Invite pasted = Invite.decode("join us: " + host.encode() + " — see you");
        assertEquals(host.roomId(), pasted.roomId());
        assertEquals(20, pasted.max());   // clamped to 2..20

        Rooms rooms = new Rooms();
        rooms.join(pasted, "Tester");
        assertTrue(rooms.inRoom());
        assertFalse(rooms.owner());
        assertTrue(rooms.open());
        // The host from the invite comes first and is flagged as owner; the joiner follows,
        // flagged false.
        assertEquals(List.of(new Rooms.Member("Ann", true), new Rooms.Member("Tester", false)), rooms.members());

        // a wrong code, a code without a version, and an invite without address: not open
        assertNull(Invite.decode("hello"));
        assertNull(Invite.decode("TCPARTY:!!!"));
        // An invite with no version and no address does not decode at all.
        assertNull(Invite.decode(new Invite("", "", "VANILLA", "", "", "", List.of(), "").encode()));
        // Joining with an invite that has no address still enters a room, but not an open one; the
        // count is two, host and joiner.
        rooms.join(new Invite("B", "1.21.1", "VANILLA", "", "", "", List.of(), ""), "");
        assertFalse(rooms.open());
        assertEquals(2, rooms.count());
    }

    @Test
    void gameLinesChangeMembersButNeverTheOwner() {
        Rooms rooms = new Rooms();
        // Outside a room, a join line changes nothing and returns false.
        assertFalse(rooms.noteGameLine("[Server thread/INFO]: Alex joined the game"));   // not in a room
        // Creates a room for at most three players, with its owner as the only member.
        rooms.create(new Invite("B", "1.21.1", "VANILLA", "", "", "", List.of(), "Me",
                Invite.newRoomId(), 0, 3), "Me");
        assertTrue(rooms.noteGameLine("[12:00:01] [Server thread/INFO]: Alex joined the game"));
        // The same name in other letter case is not added again.
        assertFalse(rooms.noteGameLine("[12:00:02] [Server thread/INFO]: alex joined the game"));
        // The form without a colon after the thread tag is accepted too.
        assertTrue(rooms.noteGameLine("[Server thread/INFO] Guest_1 joined the game"));   // as LogXml writes it
        // Me, Alex and Guest_1 make three, the room's limit.
        assertTrue(rooms.full());
        assertTrue(rooms.noteGameLine("[Server thread/INFO] Guest_1 left the game"));
        // A 19-character nick is not taken as a player.
        assertFalse(rooms.noteGameLine("[12:00:03] [Server thread/INFO]: ThisNickIsTooLong17 joined the game"));
        assertFalse(rooms.noteGameLine("[Render thread/INFO] something else"));
        assertFalse(rooms.noteGameLine("[12:00:04] [Server thread/INFO]: Me left the game"));   // owner stays
        // A chat-tagged line from the render thread still counts as Alex leaving, which leaves
        // only the owner.
        assertTrue(rooms.noteGameLine("[Render thread/INFO]: [CHAT] Alex left the game"));
        assertEquals(List.of(new Rooms.Member("Me", true)), rooms.members());
        rooms.leave(null);
        assertFalse(rooms.inRoom());
        // Having left, this Rooms owns no room, so openWorld returns an empty string.
        assertEquals("", rooms.openWorld(25565, "h", null));   // not the owner of any room
    }

    @Test
    void enterWorldTakesTheHostsLoaderAndModsAndFailsPlainlyWhenSharingStopped() throws Exception {
        Stubs.start();
        Dirs.setRoot(tmp.resolve("root"));
        Path hostMods = Files.createDirectories(tmp.resolve("host/mods"));
        // The jar body begins with PK, the zip signature; a text file sits beside it, and another
        // jar sits outside the shared folder.
        Files.write(hostMods.resolve("sodium 1+mc1.21.1.jar"), new byte[]{'P', 'K', 1, 2, 3});
        Files.write(hostMods.resolve("notes.txt"), new byte[]{1});
        Files.write(tmp.resolve("host/secret.jar"), new byte[]{9});
        ModShare share = new ModShare(hostMods);
        // start returns the port it listens on; the folder is served under /mods.
        int port = share.start(null);
        String url = "http://127.0.0.1:" + port + "/mods";
        HttpClient http = HttpClient.newHttpClient();
        // A request with an encoded ../ must not reach secret.jar in the parent folder; the share
        // answers 404.
        assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(url + "/..%2Fsecret.jar")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());

        Profiles profiles = Profiles.load();
        Invite invite = new Invite("Party", "fabric-loader-0.16.5-1.21.1", "FABRIC", "0.16.5",
                "203.0.113.5:25565", url, List.of("sodium"), "Ann", Invite.newRoomId(), 25565, 5);
        VersionIndex index = new VersionIndex();
        index.refresh();   // as MainWindow's index is
        Profile joined = Joiner.prepare(invite, profiles, new Settings(), index, QUIET);
        // The invite's host:port is split into the profile's address and port strings.
        assertEquals("203.0.113.5", joined.serverAddress);
        assertEquals("25565", joined.serverPort);
        assertEquals("FABRIC", joined.loader);
        assertTrue(Files.isRegularFile(Dirs.version(joined.versionId).resolve(joined.versionId + ".json")));
        Path mods = Path.of(joined.gameDir, "mods");
        assertArrayEquals(new byte[]{'P', 'K', 1, 2, 3}, Files.readAllBytes(mods.resolve("sodium 1+mc1.21.1.jar")));
        // Only the jar was copied; the text file stayed behind.
        assertFalse(Files.exists(mods.resolve("notes.txt")));
        // the same room again updates the same build instead of making a second one
        assertSame(joined, Joiner.prepare(invite, profiles, new Settings(), index, QUIET));
        assertEquals(1, profiles.all().size());
        // a NeoForge room: the game version comes from the loader's "21.1.77", not from "neoforge-21.1.77"
        Profile neo = Joiner.prepare(new Invite("Neo", "neoforge-21.1.77", "NEOFORGE", "21.1.77", "203.0.113.5:25565",
                url, List.of(), "Ann"), profiles, new Settings(), index, QUIET);
        assertTrue(Files.isRegularFile(Dirs.version(neo.versionId).resolve(neo.versionId + ".json")));

        // With the share stopped, preparing the first room again throws an IOException whose
        // message is not blank.
        share.stop(null);
        IOException gone = assertThrows(IOException.class,
                () -> Joiner.prepare(invite, profiles, new Settings(), index, QUIET));
        assertFalse(gone.getMessage().isBlank());
    }
}
