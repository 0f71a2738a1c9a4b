package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.ServerAdmin;
import renvotor.core.ai.TclAi;
import renvotor.core.inbox.Notice;
import renvotor.core.inbox.ServerNotices;
import renvotor.core.loaders.LoaderKind;
import renvotor.util.Json;
import stubs.Stubs;

/**
 * The Servers tab the way ServersPanel, NewServerDialog, ServerSettingsDialog, ServerInfoDialog,
 * BackupsDialog and MainWindow.tendServers call the core, against the stand-in server jar. The
 * tests share one server and run in order: create, settings, start/console/info/address, backups,
 * AI admin, care, remove.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {

    @TempDir static Path root;
    static VersionIndex index;
    static Settings settings;
    static Servers servers;
    /**
     * Set in createServer; every later test works on this one server.
     */
    static ServerInstance server;
    /**
     * Chosen once in createServer and reused by each later start, ping and check.
     */
    static int port;

    @BeforeAll
    static void stubs() {
        Stubs.start();
        Dirs.setRoot(root);
        index = new VersionIndex();
        index.refresh();
        settings = new Settings();
        // Servers is loaded once from the temporary root and shared by every test.
        servers = Servers.load();
    }

    @AfterAll
    static void down() {
        // Runs after all tests, so a server left running by a failed test is stopped.
        servers.stopAll(10_000);
    }

    /** NewServerDialog.submit → freeDirFor → initialise → install → add. */
    @Test @Order(1)
    void createServer() throws IOException {
        // A free port is found first, because initialise writes it into server.properties.
        port = freePort();
        server = new ServerInstance();
        server.name = "Друзі 1";
        server.versionId = index.latestRelease();
        server.loader = LoaderKind.VANILLA.name();
        server.eulaAccepted = true;
        server.upnp = false;
        server.dnsProvider = DynamicDns.Provider.AUTO.name();
        // cleanName turns the name into the lower-case, hyphenated host checked below.
        server.dnsHost = DynamicDns.cleanName("Mc_Friends");
        // freeDirFor runs after the name is set; the twin check below shows the folder follows the
        // name.
        server.dir = servers.freeDirFor(server).toAbsolutePath().toString();
        ServerRunner.initialise(server, port);
        ServerInstaller.install(server, index, settings, Progress.SILENT);
        // add saves the entry, so a fresh Servers.load finds it with its DNS provider and host.
        servers.add(server);

        assertTrue(Files.isRegularFile(server.jar()));
        assertEquals(port, ServerProperties.read(server.path()).getInt("server-port", 0));
        ServerInstance saved = Servers.load().find(server.id);
        assertEquals(DynamicDns.Provider.AUTO, saved.dnsProviderKind());
        assertEquals("mc-friends", saved.dnsHost);
        // a second server of the same name gets a folder of its own
        ServerInstance twin = new ServerInstance();
        twin.name = server.name;
        // The first server's folder is taken, so the twin gets the same folder name with -2
        // appended.
        assertEquals(server.path().getFileName() + "-2", servers.freeDirFor(twin).getFileName().toString());
    }

    /** The settings dialog writes server.properties and the server's entry. */
    @Test @Order(2)
    void settingsSaved() throws IOException {
        ServerProperties props = ServerProperties.read(server.path());
        // set calls chain, so three keys change before one save.
        props.set("motd", "Привіт усім").set("max-players", 7).set("pvp", false);
        props.save();
        server.ramMb = 1024;
        server.warnBeforeStart = false;
        server.backupKeep = 2;
        // servers.save writes the entry's fields; the properties file was saved on its own above.
        servers.save();

        ServerInstance saved = Servers.load().find(server.id);
        assertEquals(1024, saved.ramMb);
        assertFalse(saved.warnBeforeStart);
        assertEquals(7, ServerProperties.read(server.path()).getInt("max-players", 0));
    }

    /**
     * Start and its notices, a console command, the info dialog's ping,
     * player list, player data and operator action, the three addresses to copy, then stop.
     */
    @Test @Order(3)
    void startCommandInfoAddressesStop() throws Exception {
        // Thread-safe lists, since the callbacks may fire from other threads while the test reads
        // them.
        List<String> lines = new CopyOnWriteArrayList<>();
        List<Notice> notices = new CopyOnWriteArrayList<>();
        List<Boolean> stops = new CopyOnWriteArrayList<>();
        // Each console line is kept, and any line that ServerNotices turns into a notice is
        // collected too.
        servers.onLine((id, line) -> {
            lines.add(line);
            Notice n = ServerNotices.of(servers.find(id).name, line);
            if (n != null) notices.add(n);
        });
        servers.onStopped((s, clean) -> stops.add(clean));

        ServerProcess proc = ServerRunner.start(server, servers, index, settings, Progress.SILENT);
        // A second start of a server that is already running is refused.
        assertThrows(IOException.class, () -> ServerRunner.start(server, servers, index, settings, Progress.SILENT));
        waitFor(proc::ready, 30, lines);
        assertTrue(servers.isRunning(server.id));
        // The pid saved to disk belongs to a live process.
        assertTrue(ProcessHandle.of(Servers.load().find(server.id).runningPid).map(ProcessHandle::isAlive).orElse(false));

        // a console command
        proc.send("say hello");
        // The say command comes back on the console as a line containing [Server] hello.
        waitFor(() -> lines.stream().anyMatch(l -> l.contains("[Server] hello")), 5, lines);

        // ServerInfoDialog
        try (Socket steve = join(port, "Steve")) {
            waitFor(() -> lines.stream().anyMatch(l -> l.endsWith("Steve joined the game")), 5, lines);
            ServerPing.Status ping = ServerPing.query("127.0.0.1", port, 3000);
            assertNotNull(ping);
            assertEquals(1, ping.online());
            // 7 is the max-players value from settingsSaved, and the motd set there comes back as
            // well.
            assertEquals(7, ping.max());
            assertTrue(ping.motd().contains("Привіт усім"), ping.motd());
            assertEquals(List.of("Steve"), OnlinePlayers.query(proc, ping));
            // a friend's nick online on one of your servers
            assertEquals(server.id, servers.stats().onlineNow().get("Steve"));
            proc.send("op Steve");
            // The op command must reach the operator list that PlayerData reads; this is polled
            // for up to five seconds.
            waitFor(() -> PlayerData.operators(server).contains("Steve"), 5, lines);
        }
        waitFor(() -> lines.stream().anyMatch(l -> l.endsWith("Steve left the game")), 5, lines);
        List<PlayerData.Player> players = PlayerData.read(server, List.of());
        assertEquals("Steve", players.get(0).name());
        // Once the socket is closed, Steve is still listed from stored player data, but not as
        // online.
        assertFalse(players.get(0).online());
        assertTrue(PlayerData.worldSize(server) > 0);
        // a player joining is an inbox notice
        assertTrue(notices.stream().anyMatch(n -> n.text.contains("Steve")), notices.toString());

        // localhost, the LAN address and the address for players all answer
        assertNotNull(ServerPing.query("localhost", port, 3000));
        String lan = ServerRunner.localAddress();
        // The LAN address may be absent, and then this check is skipped.
        if (lan != null) assertNotNull(ServerPing.query(lan, port, 3000));
        if (onRouterNet()) {
            waitFor(() -> proc.externalAddress() != null, 10, lines);
            // The external address is built from the cleaned host, the router's external address,
            // sslip.io and the port, and it matches the saved autoAddress.
            assertEquals(server.dnsHost + "." + Stubs.EXTERNAL_IP + ".sslip.io:" + port, proc.externalAddress());
            assertEquals(server.autoAddress + ":" + port, proc.externalAddress());
        }

        // stop
        proc.stop();
        waitFor(() -> !proc.alive() && !stops.isEmpty(), 30, lines);
        // Exactly one stop report, marked clean.
        assertEquals(List.of(true), stops);
        assertFalse(servers.isRunning(server.id));
        assertEquals(0, Servers.load().find(server.id).runningPid);
        proc.send("list"); // a stopped server takes nothing
    }

    /** The reachability check for an address (router namespace only: IP echo + checker). */
    @Test @Order(4)
    void checkFromOutside() throws Exception {
        // Skipped outside the namespace.
        assumeTrue(onRouterNet(), "the IP echo answers inside stubs/netns only");
        String mine = DynamicDns.externalIp();
        assertNotNull(mine);
        // The check fails for a stopped server, for an empty address, and for a port that is not a
        // number.
        assertFalse(AddressCheck.check(mine + ":" + port, port, true).ok()); // stopped: nobody answers
        assertFalse(AddressCheck.check("", port, true).ok());
        assertFalse(AddressCheck.check(mine + ":port", port, true).ok());

        ServerProcess proc = ServerRunner.start(server, servers, index, settings, Progress.SILENT);
        try {
            // proc.history supplies the console lines for the failure message.
            waitFor(proc::ready, 30, proc.history());
            AddressCheck.Result r = AddressCheck.check(mine + ":" + port, port, true);
            assertTrue(r.ok(), r.message());
        } finally {
            // Stopped in finally, so the next test finds the server stopped even if the check
            // fails.
            proc.stopAndWait(20);
        }
    }

    /** BackupsDialog — back up now, restore, delete, prune. */
    @Test @Order(5)
    void worldBackups() throws Exception {
        Path level = PlayerData.worldDir(server).resolve("level.dat");
        byte[] original = Files.readAllBytes(level);
        // The first backup holds the original level.dat; the callback ignores progress text.
        Backups.Backup first = Backups.create(server, s -> { });
        Files.write(level, new byte[]{1, 2, 3});
        Files.writeString(PlayerData.worldDir(server).resolve("junk.txt"), "x");

        // Restoring brings back the old bytes and removes a file the backup did not have.
        Backups.restore(server, first, s -> { });
        assertArrayEquals(original, Files.readAllBytes(level));
        assertFalse(Files.exists(PlayerData.worldDir(server).resolve("junk.txt")));

        // Waits over a second between backups, so each of the three is taken in a different
        // second.
        Thread.sleep(1100);
        Backups.create(server, s -> { });
        Thread.sleep(1100);
        Backups.create(server, s -> { });
        assertEquals(3, Backups.list(server).size());
        // backupKeep is 2 from settingsSaved, so pruning three backups removes one.
        assertEquals(1, Backups.prune(server, server.backupKeep));
        List<Backups.Backup> left = Backups.list(server);
        assertEquals(2, left.size());
        assertTrue(Backups.totalSize(server) > 0);
        // delete reports success, and one backup is left.
        assertTrue(Backups.delete(left.get(1)));
        assertEquals(1, Backups.list(server).size());
    }

    /** The AI admin reads the console and runs a command after asking. */
    @Test @Order(6)
    void aiAdmin() throws Exception {
        ServerProcess proc = ServerRunner.start(server, servers, index, settings, Progress.SILENT);
        try {
            waitFor(proc::ready, 30, proc.history());
            List<String> asked = new ArrayList<>();
            // The confirm callback records the text it is asked and answers yes; add already
            // returns true, and || true keeps the answer true regardless.
            var chat = ServerAdmin.conversation(server, servers, (title, text) -> asked.add(text) || true, () -> { });
            // The user message asks for run_server_command with /list; null and a supplier that
            // always says false fill the other two arguments.
            String answer = chat.send(Json.array().add(TclAi.text("call run_server_command {\"command\":\"/list\"}")),
                    null, () -> false);
            // The admin asked once, the text it asked ends with the command, and the answer
            // carries the server's players-online line.
            assertEquals(1, asked.size());
            assertTrue(asked.get(0).endsWith("list"), asked.toString());
            assertTrue(answer.contains("players online"), answer);

            // A conversation whose confirm always says no: the stop command is declined and the
            // server keeps running.
            var declined = ServerAdmin.conversation(server, servers, (title, text) -> false, () -> { });
            String no = declined.send(Json.array().add(TclAi.text("call run_server_command {\"command\":\"stop\"}")),
                    null, () -> false);
            assertTrue(no.contains("declined"), no);
            assertTrue(proc.alive());

            // a secret written with spaces around '=' is still masked
            Path props = server.path().resolve("server.properties");
            String kept = Files.readString(props, StandardCharsets.ISO_8859_1);
            // A password line with spaces around = is put at the front of the file; ISO-8859-1
            // keeps the other bytes as they were.
            Files.writeString(props, "rcon.password = hunter2\n" + kept, StandardCharsets.ISO_8859_1);
            String read = chat.send(Json.array().add(TclAi.text("call read_server_properties {}")), null, () -> false);
            // The file is restored before the check, so a failed assertion does not leave the
            // extra line behind.
            Files.writeString(props, kept, StandardCharsets.ISO_8859_1);
            assertTrue(read.contains("rcon.password=********") && !read.contains("hunter2"), read);
        } finally {
            proc.stopAndWait(20);
        }
    }

    /** A server that dies on its own is reported as not clean (MainWindow restarts it). */
    @Test @Order(7)
    void crashIsNotACleanStop() throws Exception {
        List<Boolean> stops = new CopyOnWriteArrayList<>();
        // Adds a stop listener of its own, beside the one registered in the start test.
        servers.onStopped((s, clean) -> stops.add(clean));
        ServerProcess proc = ServerRunner.start(server, servers, index, settings, Progress.SILENT);
        waitFor(proc::ready, 30, proc.history());
        stops.clear();   // the clean stop of the previous test's server may be reported late
        // Kills the process by the pid recorded in the instance, without going through
        // ServerRunner.
        ProcessHandle.of(server.runningPid).orElseThrow().destroyForcibly();
        waitFor(() -> !stops.isEmpty(), 10, proc.history());
        // One report, marked not clean.
        assertEquals(List.of(false), stops);
    }

    /** A server left over from an earlier launcher run is found and ended («Сервер уже працює»). */
    @Test @Order(8)
    void leftoverFromEarlierRun() throws Exception {
        ServerProcess proc = ServerRunner.start(server, servers, index, settings, Progress.SILENT);
        waitFor(proc::ready, 30, proc.history());
        // A second Servers read from disk stands for the next launcher run.
        Servers later = Servers.load();   // the next launcher run reads servers.json
        ServerInstance again = later.find(server.id);
        long pid = later.orphanPid(again);
        // orphanPid finds the pid of the server started through the first Servers.
        assertEquals(server.runningPid, pid);
        assertTrue(later.killOrphan(again));
        waitFor(() -> !proc.alive(), 15, proc.history());
        // After the kill, orphanPid gives 0 and the saved pid is cleared.
        assertEquals(0, later.orphanPid(again));
        assertEquals(0, Servers.load().find(server.id).runningPid);
    }

    /** Removing a server leaves its folder; a start without EULA is refused. */
    @Test @Order(9)
    void removeAndRefusals() throws IOException {
        ServerInstance noEula = new ServerInstance();
        noEula.name = "Без EULA";
        // The EULA is never accepted for this instance.
        noEula.dir = servers.freeDirFor(noEula).toString();
        assertThrows(IOException.class, () -> ServerRunner.start(noEula, servers, index, settings, Progress.SILENT));
        // After the refusal, the instance's folder does not exist.
        assertFalse(Files.exists(noEula.path()));

        // Removing drops the entry from the saved list but leaves the server's files, so the jar
        // is still there.
        servers.remove(server);
        assertNull(Servers.load().find(server.id));
        assertTrue(Files.isRegularFile(server.jar()));
    }

    /** «Перевірити зараз» on the «Адреса» page: DuckDNS and No-IP updates and their refusals. */
    @Test @Order(10)
    void dynamicDnsUpdate() throws IOException {
        ServerInstance duck = new ServerInstance();
        duck.dnsProvider = DynamicDns.Provider.DUCKDNS.name();
        duck.dnsHost = "MySrv42";
        duck.dnsToken = "not-a-token";
        // A token not in the expected form is refused.
        assertThrows(IOException.class, () -> DynamicDns.update(duck, "10.77.0.2"));
        duck.dnsToken = "a7c4d0ad-114e-40ef-ba1d-d217904a50f2";
        // With a token of the right form, the update returns the lower-cased host under
        // duckdns.org.
        assertEquals("mysrv42.duckdns.org", DynamicDns.update(duck, "10.77.0.2"));

        ServerInstance noip = new ServerInstance();
        noip.dnsProvider = DynamicDns.Provider.NOIP.name();
        noip.dnsHost = "mysrv.ddns.net";
        noip.dnsToken = "secret";
        assertThrows(IOException.class, () -> DynamicDns.update(noip, "10.77.0.2")); // no user name
        noip.dnsUser = "owner";
        // With a user name set, No-IP returns the full host unchanged.
        assertEquals("mysrv.ddns.net", DynamicDns.update(noip, "10.77.0.2"));

        ServerInstance none = new ServerInstance();
        none.dnsProvider = DynamicDns.Provider.AUTO.name();
        none.dnsHost = "x";
        // The automatic provider has nothing to update, so update throws.
        assertThrows(IOException.class, () -> DynamicDns.update(none, "10.77.0.2"));
        // A name written only in Cyrillic letters gives an empty host.
        assertEquals("", DynamicDns.autoHost("Мій", "10.77.0.2"));
        // The name is lower-cased, its underscore becomes a hyphen and the colon with the port is
        // dropped; the address and sslip.io are then added.
        assertEquals("my-srv.10.77.0.2.sslip.io", DynamicDns.autoHost("My_Srv:25565", "10.77.0.2"));
    }

    /** The advice of «Запуск сервера: …» — tunnel, UPnP through the router, or forwarding by hand. */
    @Test @Order(11)
    void startAdvice() throws IOException {
        ServerInstance s = new ServerInstance();
        s.dir = root.resolve("advice").toString();
        // initialise writes port 25590, which the manual advice reports back.
        ServerRunner.initialise(s, 25590);
        s.upnp = false;
        StartAdvice.Advice manual = StartAdvice.gather(s, "x:25590");
        assertEquals(StartAdvice.Way.MANUAL, manual.way());
        // Manual forwarding needs access to the router.
        assertTrue(manual.needsRouter());
        assertEquals(25590, manual.port());
        s.dnsProvider = DynamicDns.Provider.PLAYIT.name();
        // A tunnel provider gives TUNNEL whatever the address.
        assertEquals(StartAdvice.Way.TUNNEL, StartAdvice.gather(s, "x").way());
        if (onRouterNet()) {
            s.dnsProvider = DynamicDns.Provider.AUTO.name();
            s.upnp = true;
            // Only on the router net does AUTO with UPnP switched on give UPNP, with the stub
            // gateway reported as the gateway.
            StartAdvice.Advice upnp = StartAdvice.gather(s, "x");
            assertEquals(StartAdvice.Way.UPNP, upnp.way());
            assertEquals(Stubs.GATEWAY_IP, upnp.gateway());
        }
    }

    // ------------------------------------------------------------------

    static boolean onRouterNet() throws IOException {
        // True only inside the namespace, where a local interface holds the stub gateway's
        // address.
        return NetworkInterface.getByInetAddress(InetAddress.getByName(Stubs.GATEWAY_IP)) != null;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before returning so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void waitFor(BooleanSupplier done, int seconds, List<String> log) throws InterruptedException {
        // Polls every 100 ms for seconds times ten rounds, so 30 seconds gives up to 300 checks.
        // The final assertion checks once more and only joins the log into the failure message
        // when it fails.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), () -> String.join("\n", log));
    }

    /** A player logging in (handshake + login start), kept online until the socket closes. */
    static Socket join(int port, String nick) throws IOException {
        // The socket is returned open; closing it ends the login, which the server logs as the
        // player leaving.
        Socket s = new Socket("127.0.0.1", port);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        ByteArrayOutputStream hs = new ByteArrayOutputStream();
        // Handshake: packet id 0, protocol number 765, the host string, the port as two big-endian
        // bytes, then next state 2 for login. For port 25565 the two port bytes are 0x63 and 0xDD.
        varInt(hs, 0);
        varInt(hs, 765);
        string(hs, "127.0.0.1");
        hs.write(port >> 8);
        hs.write(port & 0xFF);
        varInt(hs, 2);
        packet(out, hs);
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        // Login start: packet id 0, then the nick as a string.
        varInt(login, 0);
        string(login, nick);
        packet(out, login);
        return s;
    }

    /**
     * Sends the body's length as a VarInt, then the body itself, then flushes.
     */
    private static void packet(DataOutputStream out, ByteArrayOutputStream body) throws IOException {
        ByteArrayOutputStream len = new ByteArrayOutputStream();
        varInt(len, body.size());
        out.write(len.toByteArray());
        out.write(body.toByteArray());
        out.flush();
    }

    /**
     * Writes the UTF-8 byte count as a VarInt, then the bytes; "Steve" gives 05 followed by five
     * bytes.
     */
    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        varInt(out, b.length);
        out.write(b, 0, b.length);
    }

    /**
     * Writes seven bits at a time, lowest group first, with the top bit set on every byte but the
     * last. For 765 (0x2FD) it writes 0x7D|0x80 = 0xFD, then 765>>>7 = 5 as 0x05. The unsigned
     * shift also ends the loop for negative values.
     */
    private static void varInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }
}
