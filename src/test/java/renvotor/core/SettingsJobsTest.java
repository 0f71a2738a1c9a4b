/*
 * Exercises each settings job end to end through the core classes that job calls, all under one
 * launcher root in a JUnit temp directory. Most tests fill a Settings, save and reload it, then
 * check the effect where it lands: the launch command from GameRunner, the Java chosen by
 * Installer, options.txt, theme colours, Disk cleanup plans, cloud backup zips, proxy routing, AI
 * model listing, the accounts file and an export archive. Tests that repoint Dirs or change global
 * state such as Theme, Lang, the Http proxy or AiConfig put it back in finally blocks, because
 * every test in the class shares the root and those globals.
 */
package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.ai.AiConfig;
import renvotor.core.ai.TclAi;
import renvotor.core.backup.CloudBackup;
import renvotor.core.look.Look;
import renvotor.core.look.Mood;
import renvotor.core.look.Weather;
import renvotor.core.server.Servers;
import renvotor.core.sys.Forecast;
import renvotor.ui.Theme;
import renvotor.util.Http;
import renvotor.util.Lang;
import renvotor.util.OS;
import stubs.Stubs;
import stubs.game.NbtOut;

/** The «Налаштування» tab, each through the classes its card calls. */
class SettingsJobsTest {

    /**
     * The field is static, so JUnit makes one directory for the whole class; every test writes
     * into it unless it repoints Dirs for a while.
     */
    @TempDir
    static Path root;

    /**
     * Runs once before any test; Dirs.setRoot has to come before anything that reads Dirs, such as
     * Settings.save or Installer.diskUsage.
     */
    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    /**
     * A minimal version in the arguments style: the width and height pair sits behind a
     * has_custom_resolution rule, so it appears in the command only when the settings give a
     * resolution, which memoryAndWindowReachTheGame checks both ways.
     */
    private static final String MODERN = """
            {"id":"t1","type":"release","mainClass":"net.minecraft.client.main.Main","releaseTime":"2024-06-13T08:24:03+00:00",
             "arguments":{"game":["--username","${auth_player_name}","--gameDir","${game_directory}",
               {"rules":[{"action":"allow","features":{"has_custom_resolution":true}}],
                "value":["--width","${resolution_width}","--height","${resolution_height}"]}],
              "jvm":["-cp","${classpath}"]}}""";

    /**
     * Writes the JSON as id/id.json under Dirs.version and loads it back through VersionJson.load,
     * so a later call with the same id overwrites the earlier file.
     */
    private static VersionJson version(String id, String json) throws IOException {
        Dirs.writeString(Dirs.version(id).resolve(id + ".json"), json);
        return VersionJson.load(id, new VersionIndex(), Progress.SILENT);
    }

    /**
     * Builds the launch command for t1 with an offline account and fixed paths, so the only thing
     * that varies between calls is the Settings passed in.
     */
    private static List<String> command(Settings s) throws IOException {
        Installer.Prepared p = new Installer.Prepared(version("t1", MODERN), root.resolve("t1.jar"), List.of(root.resolve("t1.jar")),
                root.resolve("natives"), root.resolve("assets"), "17", null, Path.of("java"));
        return GameRunner.buildCommand(p, Account.offline("Steve"), s);
    }

    /** Memory, window size, fullscreen and «Одразу на сервер» reach the launch command after a restart. */
    @Test
    void memoryAndWindowReachTheGame() throws Exception {
        Settings s = new Settings();
        s.ramMb = 6144;
        s.windowWidth = 1280;
        s.windowHeight = 720;
        s.fullscreen = true;
        s.hideOnLaunch = true;
        s.closeOnLaunch = true;
        // The address is padded with spaces and the port is left empty; the expected tail shows
        // the address trimmed and the port falling back to 25565.
        s.serverAddress = " play.example.org ";
        s.serverPort = "";
        s.save();
        // Reloading from disk shows that each field survives save and load, not just the in-memory
        // object.
        Settings back = Settings.load();
        // 6144 MB is expected to show as 6 GB, that is 6144 / 1024.
        assertEquals("6" + Lang.t(" ГБ"), Forecast.gb(back.ramMb));
        assertTrue(back.hideOnLaunch && back.closeOnLaunch);
        String line = String.join(" ", command(back));
        // The expected minimum heap is a quarter of the maximum: 6144 / 4 = 1536.
        assertTrue(line.contains("-Xmx6144M -Xms1536M"), line);
        assertTrue(line.contains("--width 1280 --height 720"), line);
        assertTrue(line.endsWith("--fullscreen --server play.example.org --port 25565"), line);
        // A height of 0 alone is enough to drop the whole --width/--height pair even though the
        // width stays 1280, and an empty address drops both --server and --port.
        back.windowHeight = 0;
        back.fullscreen = false;
        back.serverAddress = "";
        line = String.join(" ", command(back));
        assertFalse(line.contains("--width") || line.contains("--fullscreen") || line.contains("--server"), line);
    }

    /** A chosen Java wins; a path that is gone falls back to the launcher's own Java without downloading. */
    @Test
    void javaPathAndAutomaticJava() throws Exception {
        version("t1", MODERN);
        Settings s = new Settings();
        // The expected executable is the running JVM's own, built from java.home and the
        // OS-specific executable name.
        Path java = Path.of(System.getProperty("java.home"), "bin", OS.javaExecutableName());
        // javaPath is given as the Java home two levels above the executable, so javaFor has to
        // append bin and the executable name itself.
        s.javaPath = java.getParent().getParent().toString();
        s.autoJava = false;
        s.save();
        assertEquals(java, Installer.javaFor("t1", new VersionIndex(), Settings.load(), Progress.SILENT));
        List<String> said = new ArrayList<>();
        // s is not saved again after this change, so this javaFor call works from the in-memory
        // settings with a path that does not exist.
        s.javaPath = root.resolve("no-java").toString();
        // A Progress that keeps only log lines, so the test can count the messages the fallback
        // produces.
        Path fallback = Installer.javaFor("t1", new VersionIndex(), s, new Progress() {
            @Override public void status(String line) { }
            @Override public void bytes(long done, long total) { }
            @Override public void log(String line) { said.add(line); }
            @Override public boolean cancelled() { return false; }
        });
        assertTrue(Files.isRegularFile(fallback), fallback.toString());
        // The fallback is expected to report itself in exactly one log line.
        assertEquals(1, said.size(), said.toString());
    }

    /** An own game folder is where the game runs; the root's disk use is counted. */
    @Test
    void gameFolderAndDiskUse() throws Exception {
        Settings s = new Settings();
        Path own = Files.createDirectories(root.resolve("own-game"));
        s.gameDir = own.toString();
        s.save();
        // With gameDir set, resolvedGameDir returns that folder unchanged.
        assertEquals(own, Settings.load().resolvedGameDir());
        // The command carries the absolute form of the folder after --gameDir.
        assertTrue(String.join(" ", command(Settings.load())).contains("--gameDir " + own.toAbsolutePath()));
        // diskUsage counts bytes under the root, so a 5000-byte file raises it by exactly 5000;
        // the file is deleted afterwards so later tests see the old total.
        long before = Installer.diskUsage();
        Files.write(root.resolve("blob.bin"), new byte[5000]);
        assertEquals(before + 5000, Installer.diskUsage());
        Files.delete(root.resolve("blob.bin"));
    }

    /** Narrator and language are patched into options.txt; other lines stay; «keep» leaves the file alone. */
    @Test
    void inGameOptions() throws Exception {
        Path game = Files.createDirectories(root.resolve("opts"));
        Path options = game.resolve("options.txt");
        // fov has to survive untouched while narrator and lang are replaced in place, keeping the
        // original line order.
        Files.writeString(options, "fov:0.5\nnarrator:0\nlang:en_us\n");
        Settings s = new Settings();
        s.narrator = GameOptions.ON;
        s.gameLanguage = true;
        // Launcher language uk becomes lang:uk_ua for this 2024 version.
        s.language = "uk";
        GameOptions.apply(game, s, version("t1", MODERN), Progress.SILENT);
        assertEquals(List.of("fov:0.5", "narrator:1", "lang:uk_ua"), Files.readAllLines(options));
        // With KEEP, gameLanguage off and a null version, the file has to stay byte for byte,
        // trailing newline included.
        s.narrator = GameOptions.KEEP;
        s.gameLanguage = false;
        Files.writeString(options, "narrator:0\n");
        GameOptions.apply(game, s, null, Progress.SILENT);
        assertEquals("narrator:0\n", Files.readString(options));
        // a version older than 1.11 writes the old style
        Files.delete(options);
        // The file was just deleted, so apply creates it holding only the language line.
        s.gameLanguage = true;
        // Only the 2015 release date and the minecraftArguments field tell this version apart from
        // t1; the expected code has an upper-case region, uk_UA.
        GameOptions.apply(game, s, version("old", "{\"id\":\"old\",\"type\":\"release\",\"mainClass\":\"M\","
                + "\"releaseTime\":\"2015-01-01T00:00:00+00:00\",\"minecraftArguments\":\"\"}"), Progress.SILENT);
        assertEquals(List.of("lang:uk_UA"), Files.readAllLines(options));
    }

    /** Theme, accent and language change what the rebuilt window is painted with; premium themes stay locked. */
    @Test
    void themeAccentAndLanguage() {
        // Lang and Theme are global, so both are reset in finally whatever fails.
        String before = Lang.current();
        try {
            Theme.PREMIUM = false;
            Theme.applyTheme("ocean");
            assertEquals(Theme.skin("ocean").bg(), Theme.BG);
            Theme.applyAccent("rose");
            java.awt.Color rose = Theme.ACCENT;
            Theme.applyAccent("blue");
            assertNotEquals(rose, Theme.ACCENT);
            // Premium is off, so neon does not apply; BG becomes the first skin's background
            // rather than staying on ocean.
            Theme.applyTheme("neon");
            assertEquals(Theme.SKINS[0].bg(), Theme.BG);
            Lang.use("uk");
            // Lang.t keys are the Ukrainian texts themselves: returned as they are in uk and
            // translated in en.
            assertEquals("Налаштування", Lang.t("Налаштування"));
            Lang.use("en");
            assertEquals("Settings", Lang.t("Налаштування"));
        } finally {
            Lang.use(before);
            Theme.applyTheme("midnight");
        }
    }

    /** «Місто» + «Знайти» and the weather-driven mood; an unknown city finds nothing; a scene overrides. */
    @Test
    void livingLookFollowsTheWeather() throws Exception {
        // find turns a city name into a Place with coordinates; latitude 50.45 is checked within
        // 0.01.
        Weather.Place kyiv = Weather.find("Київ");
        assertEquals(50.45, kyiv.lat(), 0.01);
        assertNull(Weather.find("Nowhere-at-all"));
        Settings s = new Settings();
        s.dynamicTheme = true;
        s.dynamicMode = "weather";
        s.weatherLat = kyiv.lat();
        s.weatherLon = kyiv.lon();
        Look look = new Look(s);
        assertTrue(look.needsWeather());
        // A one-element array lets the callback lambda store its result.
        Weather.Now[] got = {null};
        look.refreshAsync(now -> got[0] = now);
        // Polls up to 100 times 50 ms, about 5 seconds, for the asynchronous refresh.
        for (int i = 0; i < 100 && got[0] == null; i++) Thread.sleep(50);
        // In weather mode, the accent of mood(12) follows the fetched sky and day flag.
        assertEquals(Mood.byWeather(got[0].sky(), got[0].day()).accent(), look.mood(12).accent());
        // withScene with "off" clears the scene.
        assertEquals(Mood.Scene.NONE, Mood.withScene(look.mood(12), "off").scene());
        // Look reads s on each call, so changing dynamicMode after construction changes what mood
        // returns.
        s.dynamicMode = "time";
        assertEquals(Mood.byTime(3), look.mood(3));
        s.dynamicTheme = false;
        // With the dynamic theme off, only s.accent decides the accent.
        assertEquals(Mood.plain(s.accent).accent(), look.mood(3).accent());
    }

    /** Each cleanup plan lists only what it may remove, and applying it frees those bytes. */
    @Test
    void freeDiskSpace() throws Exception {
        // One candidate per plan: 1000 bytes of cache, a 300-byte .cache leftover beside a kept
        // jar, a 200-byte runtime and two asset objects of 10 and 20 bytes.
        Files.write(Files.createDirectories(Dirs.cache()).resolve("x.bin"), new byte[1000]);
        Path leftover = Files.createDirectories(Dirs.libraries().resolve("net/x/1")).resolve("client.jar.cache");
        Path kept = leftover.resolveSibling("client.jar");
        Files.write(leftover, new byte[300]);
        Files.write(kept, new byte[300]);
        Path runtime = Files.createDirectories(Dirs.runtimes().resolve("jre-legacy"));
        Files.write(runtime.resolve("lib.bin"), new byte[200]);
        // The index names only hash aa11, so aa22 counts as unused.
        Dirs.writeString(Files.createDirectories(Dirs.assetIndexes()).resolve("17.json"),
                "{\"objects\":{\"a\":{\"hash\":\"aa11\",\"size\":1}}}");
        Path used = Files.createDirectories(Dirs.assetObjects().resolve("aa")).resolve("aa11");
        Path unused = used.resolveSibling("aa22");
        Files.write(used, new byte[10]);
        Files.write(unused, new byte[20]);

        Disk.Cleanup cache = Disk.planCache();
        assertEquals(1000, cache.bytes());
        // apply returns the bytes it freed, here equal to the plan's total.
        assertEquals(1000, Disk.apply(cache));
        assertFalse(Files.exists(Dirs.cache().resolve("x.bin")));
        // Only the .cache file goes; client.jar beside it stays.
        assertEquals(300, Disk.apply(Disk.planIntermediates()));
        assertTrue(Files.exists(kept));
        // 20 bytes: only aa22 is removed.
        assertEquals(20, Disk.apply(Disk.planAssets()));
        assertTrue(Files.exists(used));
        // The runtime plan lists the whole runtime folder, not the files inside it.
        assertEquals(List.of(runtime), Disk.planRuntimes().paths());
        assertEquals(200, Disk.apply(Disk.planRuntimes()));
        // After applying, a fresh cache plan finds nothing.
        assertTrue(Disk.planCache().isEmpty());
    }

    /** «Зробити зараз» zips each world into the cloud folder once; unchanged worlds are skipped; the schedule is honoured. */
    @Test
    void cloudFolderBackup() throws Exception {
        Path box = Files.createDirectories(root.resolve("backup-root"));
        // A separate root, so the backup sees only World One.
        Dirs.setRoot(box);
        try {
            Settings s = new Settings();
            Path world = Files.createDirectories(s.resolvedGameDir().resolve("saves").resolve("World One"));
            NbtOut.write(world.resolve("level.dat"), NbtOut.c("Data", NbtOut.c("LevelName", "World One", "LastPlayed", 1L)));
            Path cloud = Files.createDirectories(root.resolve("Drive"));
            // With no cloudDir set, run reports errors instead of copying.
            assertFalse(CloudBackup.run(s, Profiles.load(), Servers.load(), null).errors().isEmpty());
            s.cloudDir = cloud.toString();
            s.cloudEveryHours = 6;
            // Nothing has been backed up yet, so a 6-hour schedule is due at once.
            assertTrue(CloudBackup.due(s, System.currentTimeMillis()));
            CloudBackup.Result first = CloudBackup.run(s, Profiles.load(), Servers.load(), null);
            // The errors are shown as the message if the count is wrong.
            assertEquals(1, first.copied(), first.errors().toString());
            try (var zips = Files.walk(cloud.resolve("RenvoTor"))) {
                assertEquals(1, zips.filter(p -> p.toString().endsWith(".zip")).count());
            }
            // A second run with nothing changed copies nothing.
            assertEquals(0, CloudBackup.run(s, Profiles.load(), Servers.load(), null).copied());
            // Right after a run, the next one is not due for another 6 hours.
            assertFalse(CloudBackup.due(s, System.currentTimeMillis()));
            // s itself was never saved, so cloudLast on disk shows that run stored its time.
            assertTrue(Settings.load().cloudLast > 0);
        } finally {
            // Puts the class root back for the tests that follow.
            Dirs.setRoot(root);
        }
    }

    /** «Застосувати» routes every request through the proxy; «Без проксі» turns it off. */
    @Test
    void proxy() throws Exception {
        // Port 0 picks a free local port; this socket acts as the proxy and captures the first
        // request.
        try (ServerSocket fake = new ServerSocket(0)) {
            Http.configureProxy("http", "127.0.0.1", fake.getLocalPort(), "", "");
            // accept waits at most 5 seconds.
            fake.setSoTimeout(5000);
            // The request runs on another thread because accept blocks this one; an IOException
            // from it is ignored, since the socket never answers.
            Thread asker = new Thread(() -> { try { Http.get("http://renvotor.invalid/"); } catch (IOException ignored) { } });
            asker.start();
            try (var conn = fake.accept()) {
                // 30 bytes are enough for the request line; through an HTTP proxy the full URL
                // follows GET.
                String first = new String(conn.getInputStream().readNBytes(30));
                assertTrue(first.startsWith("GET http://renvotor.invalid/"), first);
            }
            // Waits up to 5 seconds so the request thread ends before the proxy is reset.
            asker.join(5000);
            // the stand-ins on this machine are reached past the proxy
            assertTrue(Http.get(Stubs.cloudUrl() + "/").contains("RenvoTor"));
        } finally {
            // The proxy setting in Http is global, so it is switched off in finally.
            Http.configureProxy("none", "", 0, "", "");
        }
        // A socks proxy with an empty host must not set socksProxyHost.
        Http.configureProxy("socks", "", 1080, "", "");
        assertNull(System.getProperty("socksProxyHost"));
        // the JDK reads this once, before the first connection: a user and password set later need it already off
        assertEquals("", System.getProperty("jdk.http.auth.tunneling.disabledSchemes"));
    }

    /** «Перевірити» says ready for a served model, names a missing one, and fails for a dead server. */
    @Test
    void aiBackend() throws Exception {
        // The current URL and model are kept and restored in finally, since setUrl and setModel
        // persist them.
        String url = AiConfig.url();
        String model = AiConfig.model();
        try {
            AiConfig.setUrl("http://127.0.0.1:11434/v1");
            AiConfig.setModel("qwen3:8b");
            assertEquals("qwen3:8b", AiConfig.model());
            // setModel writes ai.json under the root at once.
            assertTrue(Files.readString(Dirs.root().resolve("ai.json")).contains("qwen3:8b"));
            // models lists what the configured server serves; tclai is expected among them.
            List<String> served = TclAi.models();
            assertTrue(served.contains("tclai"), served.toString());
            AiConfig.setModel("missing-model");
            assertFalse(TclAi.models().contains(AiConfig.model()));
            // A socket opened and then closed leaves a port with nothing listening, so models has
            // to throw IOException.
            try (ServerSocket closed = new ServerSocket(0)) {
                AiConfig.setUrl("http://127.0.0.1:" + closed.getLocalPort() + "/v1");
            }
            assertThrows(IOException.class, TclAi::models);
        } finally {
            AiConfig.setUrl(url);
            AiConfig.setModel(model);
        }
    }

    /** Switching encryption rewrites the accounts file at once, and both forms load back. */
    @Test
    void encryptSavedTokens() throws Exception {
        Accounts accounts = Accounts.load();
        accounts.add(Account.offline("Alex"));
        // setEncrypt rewrites the file at once: in clear text the name shows, after switching on
        // it no longer does.
        accounts.setEncrypt(false);
        assertTrue(Files.readString(Dirs.accountsFile()).contains("Alex"));
        accounts.setEncrypt(true);
        assertFalse(Files.readString(Dirs.accountsFile()).contains("Alex"));
        // A fresh load still reads the encrypted form back.
        assertEquals("Alex", Accounts.load().all().get(0).name);
        Settings s = new Settings();
        s.encryptAccounts = false;
        s.saveGameLogs = true;
        s.measurePerformance = true;
        s.autoLaunch = true;
        s.multipleGames = true;
        s.checkModUpdates = false;
        s.trayNotices = false;
        s.quietMode = true;
        s.save();
        Settings back = Settings.load();
        // All eight flags are expected to survive save and load.
        assertTrue(!back.encryptAccounts && back.saveGameLogs && back.measurePerformance && back.autoLaunch
                && back.multipleGames && !back.checkModUpdates && !back.trayNotices && back.quietMode);
        // a collection's launch follows the game-log switch too (Profile.merge starts from Settings.copy)
        back.saveGameLogs = false;
        assertFalse(new Profile().merge(back).saveGameLogs);
    }

    /** Everything goes into one zip with the tokens, and comes back into an empty launcher folder. */
    @Test
    void exportAndRestore() throws Exception {
        Path from = Files.createDirectories(root.resolve("from"));
        Path to = Files.createDirectories(root.resolve("to"));
        // The archive sits under the class root, outside both from and to.
        Path archive = root.resolve(Transfer.suggestedName());
        try {
            Dirs.setRoot(from);
            Settings s = new Settings();
            s.ramMb = 5120;
            s.save();
            Accounts accounts = Accounts.load();
            accounts.add(Account.offline("Tokens"));
            Files.write(Files.createDirectories(from.resolve("saves/W")).resolve("level.dat"), new byte[]{1, 2});
            // session.lock is written beside level.dat so the test can show restore leaves it out.
            Files.write(Files.createDirectories(from.resolve("saves/W")).resolve("session.lock"), new byte[]{1});
            // The full estimate has to exceed the one with all three flags off.
            assertTrue(Transfer.estimate(Transfer.What.everything()) > Transfer.estimate(new Transfer.What(false, false, false)));
            // export returns the file count, and peek has to report the same count; this selection
            // still includes settings and worlds but not servers.
            int files = Transfer.export(archive, new Transfer.What(true, false, false), null);
            Transfer.Peek peek = Transfer.peek(archive);
            assertEquals(files, peek.files());
            assertTrue(peek.settings() && peek.worlds() && !peek.servers());

            // Restoring into the empty folder shows the archive alone brings back settings,
            // accounts and the world.
            Dirs.setRoot(to);
            List<String> said = new ArrayList<>();
            assertEquals(files, Transfer.restore(archive, said::add));
            // restore's first message ends with the file count.
            assertTrue(said.get(0).endsWith(String.valueOf(files)));
            assertEquals(5120, Settings.load().ramMb);
            assertEquals("Tokens", Accounts.load().all().get(0).name);
            assertTrue(Files.exists(to.resolve("saves/W/level.dat")));
            assertFalse(Files.exists(to.resolve("saves/W/session.lock")));
            // A missing archive makes peek throw IOException.
            assertThrows(IOException.class, () -> Transfer.peek(root.resolve("none.zip")));
        } finally {
            Dirs.setRoot(root);
        }
    }
}
