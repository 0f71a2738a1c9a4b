/*
 * Drives the screenshots panel and the statistics panel against a temporary root that holds two
 * profiles with generated PNGs. The checks cover filtering, ordering, thumbnails, the clipboard,
 * deletion, session statistics, world counters, FPS trends and the sign-in gate. up() points Dirs
 * at the temporary folder and rebuilds the profiles before each test, so every test starts from
 * the same three pictures. UI loads that finish later are awaited by polling, either with the
 * local waitFor or with WindowDriver.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.screens.Screenshots;
import renvotor.core.server.Servers;
import renvotor.core.stats.Perf;
import renvotor.core.stats.PerfTrends;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.core.worlds.PlayerStats;
import renvotor.util.Lang;
import stubs.game.NbtOut;

/** The Screenshots tab and the Statistics tab, as MainWindow builds them. */
class ScreenshotsStatsJobsTest {

    /**
     * Profile number used as the settings' current profile and as the owner of the sessions the
     * statistics panel must show.
     */
    private static final String ME = "#B63309L";

    @TempDir Path root;
    private Profiles profiles;
    private Settings settings;
    /**
     * Receives the panels' log lines through log::add; these tests pass it on but never read it.
     */
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void up() throws Exception {
        // Must run before Settings and Profiles.load, so both read and write under the temporary
        // folder.
        Dirs.setRoot(root);
        settings = new Settings();
        settings.profileId = ME;
        profiles = Profiles.load();
        // Party gets two pictures with modification times 1000 and 1001 ms and Friends world gets
        // one at 5000 ms, so Friends world's picture is the newest.
        profile("Party", 2, 1_000);
        profile("Friends world", 1, 5_000);
    }

    private Profile profile(String name, int shots, long time) throws Exception {
        Profile p = new Profile();
        p.name = name;
        p.versionId = "1.21.1";
        p.gameDir = root.resolve("profiles").resolve(name).toString();
        // The screenshots folder is created up front so the pictures and the text file can be
        // written into it.
        Path dir = Files.createDirectories(Screenshots.folderOf(Path.of(p.gameDir)));
        for (int i = 0; i < shots; i++) {
            // Names differ by the loop index, so two pictures in one profile never overwrite each
            // other.
            Path f = dir.resolve("2026-12-1" + i + "_10.00.00.png");
            ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", f.toFile());
            // Each time is offset by the picture's index, so sorting by time has no ties within a
            // profile.
            Files.setLastModifiedTime(f, FileTime.fromMillis(time + i));
        }
        // A non-image file in the same folder; the counts of three hold only if the scan skips it.
        Files.writeString(dir.resolve("notes.txt"), "not a picture");
        profiles.add(p);
        return p;
    }

    private static String waitFor(java.util.function.Supplier<Boolean> ok, String what) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, then asserts once more so a
        // timeout fails with the given description.
        for (int i = 0; i < 100 && !ok.get(); i++) Thread.sleep(50);
        assertTrue(ok.get(), what);
        return what;
    }

    @Test
    void browseAllThenOneCollection() throws Exception {
        ScreenshotsPanel panel = new ScreenshotsPanel(profiles, settings, log::add);
        // The count text is awaited below because the list fills after reload returns.
        panel.reload();
        waitFor(() -> UiProbe.shows(panel, "3" + Lang.t(" шт.")), "all three");
        List<Ui.Chip> chips = new ArrayList<>();
        for (Component c : UiProbe.all(panel)) if (c instanceof Ui.Chip chip) chips.add(chip);
        assertEquals(3, chips.size());   // «Усі 3» and one per collection
        // Chips 1 and 2 are the two collection chips; pressing each must replace the count of all
        // three.
        for (Ui.Chip chip : chips.subList(1, 3)) {
            // A primary-button press at (5,5) inside the chip selects it.
            chip.dispatchEvent(new MouseEvent(chip, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            waitFor(() -> !UiProbe.shows(panel, "3" + Lang.t(" шт.")), "filtered");
        }
        // newest first, only pictures, and a thumbnail that fits the tile
        List<Screenshots.Shot> shots = Screenshots.scan(profiles, settings);
        assertEquals(3, shots.size());
        assertEquals("Friends world", shots.get(0).buildName());
        // A 320×180 image fitted into 160×160 is limited by its width: a factor of 0.5 gives
        // 160×90 and keeps the aspect ratio.
        BufferedImage thumb = Screenshots.thumbnail(shots.get(0).file(), 160, 160);
        assertEquals(160, thumb.getWidth());
        assertEquals(90, thumb.getHeight());
    }

    @Test
    void viewCopyDeleteAndOpenFolder() throws Exception {
        // The newest shot, the one in Friends world, read back at the size it was written.
        Path file = Screenshots.scan(profiles, settings).get(0).file();
        BufferedImage image = Screenshots.read(file);
        assertEquals(320, image.getWidth());
        Screenshots.copyImageToClipboard(image);
        // Reading the system clipboard as an image shows that the copy placed a real image there.
        BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.imageFlavor);
        assertEquals(180, copied.getHeight());

        Screenshots.delete(file);
        assertFalse(Files.exists(file));
        // Three shots minus the deleted one.
        assertEquals(2, Screenshots.scan(profiles, settings).size());

        // «Тека» creates a missing folder before handing it to the file manager
        Path empty = Screenshots.folderOf(root.resolve("profiles/New"));
        BackupsDialog.open(empty, log::add);
        assertTrue(Files.isDirectory(empty));
    }

    @Test
    void statisticsShowSessionsTrendsAndTheSignInRule() throws Exception {
        Sessions sessions = Sessions.load();
        long day = 86_400_000L;
        // Both sessions of this owner start in the past, one day apart.
        long t = System.currentTimeMillis() - 3 * day;
        // The two Perf records differ only in their first three values; the first value, 60 here
        // and 30 in the slow one, is what the trend reports as the level before the drop.
        Perf fast = new Perf(60, 40, 90, 900, 1200, 4096, 0.5, 10, 30);
        Perf slow = new Perf(30, 20, 45, 900, 1200, 4096, 0.5, 10, 30);
        sessions.append(new Session(ME, "me", "Tester", "b1", "Party", "1.21.1", "FABRIC", t, 600, 0, List.of("sodium"), fast));
        // The second session adds the mod "heavy" and carries the slow record, which the trend
        // links to the drop.
        sessions.append(new Session(ME, "me", "Tester", "b1", "Party", "1.21.1", "FABRIC", t + day, 1200, 1, List.of("sodium", "heavy"), slow));
        // A session of another owner, which forOwner(ME) must leave out.
        sessions.append(new Session("#A11111K", "other", "X", "b2", "Other", "1.20.1", "VANILLA", t, 5000, 0, List.of(), null));
        sessions.append(new Session(ME, "me", "Tester", "b1", "Party", "1.21.1", "FABRIC", t, 0, 0, List.of(), null));   // dropped

        assertEquals(2, sessions.forOwner(ME).size());   // a zero-length run is not kept
        StatsPanel panel = new StatsPanel(sessions, Servers.load(), settings, profiles);
        WindowDriver.edt(() -> {   // on the event thread, where the tab is rebuilt once its files are read
            assertTrue(UiProbe.shows(panel, Lang.t("Загалом")));
            assertTrue(UiProbe.shows(panel, Lang.t("Час по збірках")));
            assertFalse(UiProbe.shows(panel, Lang.t("Поки що порожньо")));
        });

        // the game's counters written after the tab was first read show on the next reload
        WindowDriver.waitFor(() -> !UiProbe.shows(panel, Lang.t("Читаємо світи…")), 5000, "first read");
        assertFalse(WindowDriver.edt(() -> UiProbe.shows(panel, Lang.t("зламано блоків"))));
        Path world = Files.createDirectories(root.resolve("profiles/Party/saves/World/stats"));
        // level.dat with Data.LevelName is written beside the stats folder, so the folder reads as
        // a world named World.
        NbtOut.write(world.resolveSibling("level.dat"), NbtOut.c("Data", NbtOut.c("LevelName", "World")));
        // These counters appear only after the first read; the mined dirt must show after the
        // reload.
        Files.writeString(world.resolve("me.json"), "{\"stats\":{\"minecraft:mined\":{\"minecraft:dirt\":7}}}");
        WindowDriver.edt(panel::reload);
        WindowDriver.waitFor(() -> UiProbe.shows(panel, Lang.t("зламано блоків")), 5000, "the game's counters");
        // play time adds a world from before 1.17 (play_one_minute) to a newer one (play_time)
        Path old = Files.createDirectories(root.resolve("profiles/Party/saves/Old/stats"));
        NbtOut.write(old.resolveSibling("level.dat"), NbtOut.c("Data", NbtOut.c("LevelName", "Old")));
        Files.writeString(old.resolve("me.json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_one_minute\":36000}}}");
        Files.writeString(world.resolve("me.json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":72000}}}");
        // 36000 + 72000 = 108000 ticks; divided by 20 ticks per second this gives the expected
        // 5400 seconds.
        assertEquals(5400, PlayerStats.of(List.of(root.resolve("profiles/Party"))).playSeconds());

        // the FPS trend of the build names the mod added before the drop
        List<PerfTrends.Build> trends = PerfTrends.of(sessions.forOwner(ME));
        // Both kept sessions of ME share build b1, so there is one trend entry.
        assertEquals(1, trends.size());
        assertEquals(List.of("heavy"), trends.get(0).drop().added());
        assertEquals(60, trends.get(0).drop().before());

        // with the cloud on and no profile number, nothing is shown but the sign-in card
        System.setProperty("renvotor.cloud", "http://127.0.0.1:9");
        try {
            // A fresh Settings carries no profile number.
            StatsPanel none = new StatsPanel(sessions, Servers.load(), new Settings(), profiles);
            assertTrue(UiProbe.shows(none, Lang.t("Спершу увійдіть у профіль")));
            assertFalse(UiProbe.shows(none, Lang.t("Загалом")));
        } finally {
            System.clearProperty("renvotor.cloud");
        }
    }
}
